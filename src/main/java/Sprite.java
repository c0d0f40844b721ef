import javax.microedition.lcdui.Image;

public final class Sprite {

	public Image image;

	Sprite(Image image) {
		this.image = image;
	}

	// a painter that draws into this (mutable) image
	public final ScreenPainter getGraphics() {
		return new ScreenPainter(this);
	}
}
