import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Geometry {

	private static final Random RANDOM = new Random();

	// a random number from min to max, both included
	public static int random(int min, int max) {
		// max must be at least min, because nextInt throws for a bound of 0 or less. For example,
		// random(2, 4) gives 2, 3 or 4.
		return min + RANDOM.nextInt(max - min + 1);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// The sum of squares must fit in an int: deltas up to 32767 on each axis are fine.
		return sqrt(dx * dx + dy * dy);
	}

	public static int sqrt(int n) {
		// The result is truncated: sqrt(8) is 2.
		return (int) Math.sqrt(n);
	}

	// a + (b - a) * t / d
	public static int lerp(int a, int b, int t, int d) {
		// t normally runs from 0 to d, and the division truncates. For example, lerp(10, 20, 1, 4)
		// gives 12. d = 0 returns a.
		return d == 0 ? a : a + (b - a) * t / d;
	}

	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		// The right and bottom edges are exclusive.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	// whether the rectangles (ax1, ay1)-(ax2, ay2) and (bx1, by1)-(bx2, by2) overlap
	public static boolean intersects(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		// Rectangles that only touch at an edge do not overlap.
		return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
	}

	public static void drawSpriteRegion(Sprite sprite, int sx, int sy, int w, int h, int x, int y, int anchor) {
		Resources.getPainter().drawRegion(sprite, sx, sy, w, h, 0, x, y, anchor);
	}

	// fills the rectangle with copies of one cell of the sprite (MIDP cannot scale)
	public static void drawScaledRegion(int x, int y, int w, int h, Sprite sprite, int sx, int sy, int sw, int sh) {
		if (sw <= 0 || sh <= 0) {
			return;
		}
		Graphics g = Resources.getPainter().graphics;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the current clip. The tiles in the last row and column are cut
		// at the rectangle's edge.
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += sh) {
			for (int tx = x; tx < x + w; tx += sw) {
				g.drawRegion(sprite.image, sx, sy, sw, sh, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The caller's clip is restored.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// draws frame number 'frame' of a sprite cut into cols x rows frames, top-left at (x, y)
	public static void drawSpriteFrame(Sprite sprite, int x, int y, int cols, int rows, int frame, int transform) {
		// Frames run row by row. For example, frame 5 with cols 4 is column 1 of row 1.
		int w = sprite.image.getWidth() / cols;
		int h = sprite.image.getHeight() / rows;
		Resources.getPainter().drawRegion(sprite, frame % cols * w, frame / cols * h, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// the soft-key labels Device.strings[left] and [right] in the bottom corners; -1 = none
	public static void drawSoftKeys(int left, int right) {
		if (left >= 0) {
			Text.drawText(0, Device.strings[left], 2, Device.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right >= 0) {
			Text.drawText(0, Device.strings[right], Device.screenWidth - 2, Device.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	// the left soft-key icon in the bottom-left corner of the screen, whatever the translation
	public static void drawSprite(Sprite icon, Object unused) {
		if (icon != null) {
			Graphics g = Resources.getPainter().graphics;
			// Subtracting the translation puts the icon in the screen corner.
			g.drawImage(icon.image, -g.getTranslateX(), Device.screenHeight - g.getTranslateY(), Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	// shakes what is drawn next: moves the origin by a random amount from min to max on each axis
	public static void shake(int min, int max) {
		Resources.getPainter().translate(random(min, max), random(min, max));
	}

	// a loading bar: a border and a fill value/max of the width
	public static void drawBar(int x, int y, int w, int h, int borderColor, int fillColor, int value, int max) {
		ScreenPainter painter = Resources.getPainter();
		painter.setColor(fillColor);
		// max must not be 0. A value above max fills the whole bar. For example, w 100, value 3,
		// max 8 gives a fill of 37.
		painter.fillRect(x, y, w * Math.min(value, max) / max, h);
		painter.setColor(borderColor);
		painter.drawRect(x, y, w, h);
	}

	// an image pack: u8 count; count x { s32 length; PNG bytes }. Variant k goes to dst[slot + k]
	// and counts[slot] = count. Every variant is loaded, whichever one the caller will draw.
	public static void loadImages(DataReader reader, Sprite[] dst, byte[] counts, int slot, int variant) {
		// variant is unused. slot + count must stay within dst, and only counts[slot] is set.
		int count = reader.readUnsignedByte();
		for (int k = 0; k < count; k++) {
			byte[] png = new byte[reader.readInt()];
			reader.readBytes(png);
			dst[slot + k] = new Sprite(Image.createImage(png, 0, png.length));
		}
		counts[slot] = (byte) count;
	}

	// a 32-bit flag word
	public static int readPacked(DataReader reader) {
		return reader.readPackedInt();
	}

	// u16 length + bytes
	public static byte[] readByteArray(DataReader reader) {
		// The length comes from reader.length().
		byte[] bytes = new byte[reader.length()];
		reader.readBytes(bytes);
		return bytes;
	}
}
