/*
 * Thin wrapper over a MIDP Graphics that forwards each drawing call unchanged. The graphics field
 * must be set before use, either from a Sprite's image so calls draw off-screen, or by
 * GameView.paint, which assigns it on every frame.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenPainter {


	/**
	 * Leaves graphics null until a caller assigns it.
	 */
	protected ScreenPainter() { }

	protected ScreenPainter(Sprite img) {
		graphics = img.image.getGraphics();
	}
	
	Graphics graphics;


	public final void drawImage(Sprite img, int x, int y, int anchor) {
		graphics.drawImage(img.image, x, y, anchor);
	}

	public final void drawRegion(Sprite img, 
			int src_x, int src_y, int width, int height, 
			int transform, 
			int x_dest, int y_dest, int anchor) {
		graphics.drawRegion(img.image, src_x, src_y,
	            width, height, transform, x_dest, y_dest, anchor);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}
	
	public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {

		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}
	public final void drawLine(int x1, int y1, int x2, int y2) {

		graphics.drawLine(x1, y1, x2, y2);
	}
	public final void drawRect(int x, int y, int width, int height) {

		graphics.drawRect(x, y, width, height);
	}
	public final void fillRect(int x, int y, int width, int height) {

		graphics.fillRect(x, y, width, height);
	}
	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {

		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}
	public final void setClip(int x, int y, int width, int height) {

		graphics.setClip(x, y, width, height);
	}
	/**
	 * Translations add up on the underlying Graphics, so callers undo their own shifts, as
	 * PlayScene does with +10 and -10.
	 */
	public final void translate(int x, int y) {

		graphics.translate(x, y);
	}
}
