import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text in the game's eight fonts (MIDP system fonts, each with a colour).
// "#<digit>" in a string switches the font; it is neither drawn nor measured.
public final class Text {

	// 0 small, 1 large highlight, 2 dialogue, 3 menu/body, 4 unselected option, 5 heading, 6 button, 7 small list
	private static final Font[] FONTS = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};
	private static final int[] COLORS = { 0xFFFFFF, 0xFFE040, 0x000000, 0xFFFFFF, 0x9090A0, 0xB0006A, 0xFFFFFF, 0x000000 };

	// the font in effect at the end of the last string drawn
	public static int lastFont;

	public static void drawText(int font, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Offsets use the width without the "#n" marks, and walk always draws top-left from
			// the adjusted point.
			x -= stringWidth(font, s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(font, s);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= FONTS[font].getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= FONTS[font].getHeight() / 2;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= FONTS[font].getBaselinePosition();
		}
		walk(Resources.getPainter().graphics, font, s, x, y);
	}

	public static int fontHeight(int font) {
		return FONTS[font].getHeight();
	}

	public static int stringWidth(int font, String s) {
		return walk(null, font, s, 0, 0);
	}

	// Measures s and, when g is not null, draws it from (x, y) top-left and sets lastFont.
	private static int walk(Graphics g, int font, String s, int x, int y) {
		int width = 0;
		int start = 0;
		int n = s.length();
		for (int i = 0; i <= n; i++) {
			// A "#" counts as a switch only before a digit below FONTS.length; "#8" or a trailing
			// "#" is drawn as text. When i == n, the last run is flushed.
			if (i == n || s.charAt(i) == '#' && i + 1 < n && s.charAt(i + 1) >= '0' && s.charAt(i + 1) < '0' + FONTS.length) {
				Font f = FONTS[font];
				// Empty runs are skipped, such as the one before a leading "#1".
				if (g != null && i > start) {
					g.setFont(f);
					g.setColor(COLORS[font]);
					g.drawSubstring(s, start, i - start, x + width, y, Graphics.TOP | Graphics.LEFT);
				}
				// Each run is measured even when nothing is drawn, so drawing and stringWidth
				// agree and the next run starts after it.
				width += f.substringWidth(s, start, i - start);
				if (i < n) {
					// The ++i steps over the digit, and the next run starts after it.
					font = s.charAt(++i) - '0';
					start = i + 1;
				}
			}
		}
		// Only drawing changes lastFont; measuring leaves it alone.
		if (g != null) {
			lastFont = font;
		}
		return width;
	}
}
