import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules under DataReader, Text and Geometry that the jobs rest on.
public class HelperClassesTest {

	// The string file read as Device.reloadStrings and MainScreen.loadLocalizedStrings read it: a header
	// block skipped by its length, a count, Device's two sections, labels, descriptions, then the
	// dialogue texts, which end the file. Both readers agree with this layout.
	@Test
	public void theStringFileReadsSectionBySectionToItsEnd() throws Exception {
		Phone.start();
		DataReader reader = Resources.openData("/l18n__" + Device.localeCodes[Device.selected]);
		reader.skip(reader.length());
		reader.readShort();
		assertArrayEquals(Device.strings, Device.mergeStrings(null, reader));
		// Device's second section is read past and not compared.
		Device.mergeStrings(null, reader);
		assertArrayEquals(MainScreen.labels, Device.mergeStrings(null, reader));
		assertArrayEquals(MainScreen.descriptions, Device.mergeStrings(null, reader));
		String[] dialogue = Device.mergeStrings(null, reader);
		try {
			reader.readByte();
			fail("data after the last section");
		} catch (RuntimeException end) {
		}
		short last = (short) (dialogue.length - 1);
		// Only the asked ids are filled in; the others stay null.
		String[] wanted = MainScreen.loadLocalizedStrings(new short[][] {{last}}, null);
		assertEquals(dialogue[last], wanted[last]);
		assertNull(wanted[0]);
	}

	// "#n" switches the font for the rest of a line: it takes no width, and the font it sets is the
	// one in effect after the line is drawn (GameScreen draws a dialogue's next line in it).
	@Test
	public void aFontSwitchInADrawnLineHoldsForTheRestOfIt() throws Exception {
		Phone.start();
		assertEquals(Text.stringWidth(0, "ab") + Text.stringWidth(1, "cd"), Text.stringWidth(0, "ab#1cd"));
		Phone.hide();
		try {
			// While hidden, drawing goes to an offscreen image.
			Resources.painter.graphics = Image.createImage(100, 20).getGraphics();
			// An anchor of 20 is Graphics.TOP | Graphics.LEFT.
			Text.drawText(0, "ab#1cd", 0, 0, 20);
			assertEquals(1, Text.lastFont);
			// A line with no switch leaves lastFont at its starting font.
			Text.drawText(2, "ab", 0, 0, 20);
			assertEquals(2, Text.lastFont);
		} finally {
			GameView.instance.showNotify();
		}
	}

	// random(min, max) gives both ends and nothing outside them.
	@Test
	public void randomIncludesBothBounds() {
		boolean low = false, high = false;
		// With 300 draws of three values, missing an end is very unlikely.
		for (int i = 0; i < 300; i++) {
			int value = Geometry.random(3, 5);
			assertTrue(value >= 3 && value <= 5);
			low |= value == 3;
			high |= value == 5;
		}
		assertTrue(low && high);
	}
}
