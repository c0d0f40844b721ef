import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {

	public static Graphics graphics;
	public static ScreenPainter painter;

	public static void init() {
		painter = new ScreenPainter();
	}

	// the painter on the screen being drawn (GameView.paint sets its graphics)
	public static ScreenPainter getPainter() {
		return painter;
	}

	// repaints the screen and waits until GameView.paint has drawn it
	public static void nextFrame() {
		GameView.repaintAndWait();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static void exit() {
		GameView.stopGame();
	}

	public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	// loads the PNG path+".png"; null if it is absent
	public static Sprite loadSprite(String path) {
		try {
			return new Sprite(Image.createImage(path + ".png"));
		} catch (Exception e) {
			return null;
		}
	}

	public static Sprite createImage(int width, int height) {
		return new Sprite(Image.createImage(width, height));
	}

	public static Sprite createImage(int[] argb, int width, int height) {
		return new Sprite(Image.createRGBImage(argb, width, height, true));
	}

	// opens a resource for reading; null if it is absent
	public static DataReader openData(String path) {
		InputStream in = Resources.class.getResourceAsStream(path);
		return in == null ? null : new DataReader(in);
	}
}
