import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// The jobs of Device and MainScreen as GameView runs them, then the rules they rest on.
public class EngineTest {

	// Down moves the highlight to About, fire opens its panel, the right soft key goes back.
	@Test
	public void theMenuReachesAPanelByKeys() throws Exception {
		Phone.toMainMenu();
		TextWrapper main = Device.app.mainPanel;
		// Four downs reach About, whose label is strings[3].
		for (int i = 0; i < 4; i++) Phone.press(Phone.DOWN);
		assertEquals(Device.strings[3], main.selectedItem.label());
		Phone.press(Phone.FIRE);
		// The panel's first line starts in font 1, so wrap gives it the "#1" prefix.
		assertTrue(((Item) Phone.shown().items.elementAt(0)).label().startsWith("#1" + Device.strings[0]));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(main, Phone.shown());
	}

	// The sound level changed in Options and saved by Back is what a new MainScreen reads from the store.
	@Test
	public void aSavedOptionSurvivesANewMainScreen() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Item sound = Phone.shown().selectedItem;
		assertEquals(42, sound.headingId);
		int before = sound.value;
		Phone.press(Phone.RIGHT);
		// The level cycles through four values, 0..3, and wraps to 0 after 3.
		assertEquals((before + 1) % 4, sound.value);
		// Setting 1 is stored as soon as it changes, before Back.
		assertEquals(sound.value, Device.saveData[1]);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Device.app.mainPanel, Phone.shown());
		// The new MainScreen replaces these statics; they are kept here and restored in finally.
		byte[] saved = Device.saveData.clone();
		Device app = Device.app;
		Sprite[] images = Device.images;
		byte[] offsets = Device.imageCounts;
		int[][] levels = MainScreen.levelData;
		Phone.hide();
		try {
			new MainScreen();
			assertArrayEquals(saved, Device.saveData);
		} finally {
			Device.app = app;
			Device.images = images;
			Device.imageCounts = offsets;
			Device.saveData = saved;
			MainScreen.levelData = levels;
			GameView.instance.showNotify();
		}
	}

	// A minigame started from the menu's list runs, and leaving its result screen (right soft key)
	// goes back to the list.
	@Test
	public void aMinigameLeavesBackToTheList() throws Exception {
		Phone.openMinigame();
		assertNull(Phone.shown());
		assertEquals(MainScreen.levelData[MainScreen.selectedLevel][0], GameScreen.screenState);
		Phone.cheat(84);
		Phone.press(Phone.RIGHT_SOFT);
		// Flag 4 marks the pick list.
		Phone.waitFor("the list", () -> Device.app.game == null && Phone.shown() != null && (Phone.shown().flags & 4) != 0);
	}

	// The left soft key and the phone hiding the app pause a game under the pause menu; Resume runs it
	// on; Main menu with its confirm leaves it.
	@Test
	public void aGamePausesAndResumes() throws Exception {
		Phone.openMinigame();
		try {
			Phone.press(Phone.LEFT_SOFT);
			assertSame(Device.app.settingsPanel, Phone.shown());
			assertTrue(GameScreen.paused);
			Phone.press(Phone.RIGHT_SOFT);
			assertNull(Phone.shown());
			assertFalse(GameScreen.paused);
			Phone.hide();
			GameView.instance.showNotify();
			assertSame(Device.app.settingsPanel, Phone.shown());
			assertTrue(GameScreen.paused);
			// Three downs reach Main menu (strings[4]); fire asks, and the left soft key confirms.
			for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
			assertEquals(Device.strings[4], Device.app.settingsPanel.selectedItem.label());
			Phone.press(Phone.FIRE);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor("the main menu", () -> Device.app.game == null && Phone.shown() == Device.app.mainPanel);
		} finally {
			Phone.toMainMenu();
		}
	}

	// The story's go-to the beach's layer 2, after Miley's line on arriving by the travel map, enters the beach
	// in the full game; in the demo build it ends the game and shows the JAD's Buy-Text.
	@Test
	public void theDemoEndsWhereTheStoryGoesToTheBeach() throws Exception {
		Phone.start();
		String buyText = Device.subtitles[Device.selected];
		try {
			for (int demo = 0; demo < 2; demo++) {
				Phone.newStory();
				Device.demoMode = demo == 1;
				Device.subtitles[Device.selected] = "Buy the whole week!";
				Phone.runScript(c -> c[4] == 25); // the front door's travel map
				Phone.keys(Phone.DOWN, Phone.FIRE); // home, beach
				Phone.waitFor("her line", () -> GameScreen.stageId == 2 && GameScreen.currentLevel != -1);
				assertEquals(0, GameScreen.stageIndex);
				Phone.press(Phone.FIRE);
				// loadState 0 waits until loading has finished in both builds.
				Phone.waitFor("the beach or the Buy-Text", () -> Device.loadState == 0 && (Device.app.game == null || GameScreen.screenState == 1));
				if (demo == 0) {
					assertEquals(2, GameScreen.stageIndex);
					assertNull(Phone.shown());
				} else {
					assertEquals("Buy the whole week!", ((Item) Phone.shown().items.elementAt(0)).label());
				}
			}
		} finally {
			Device.demoMode = false;
			Device.subtitles[Device.selected] = buyText;
			Phone.toMainMenu();
		}
	}

	// Lines fit the width counting no "#n"; they break at the last space, else inside a word, and at
	// every "\n"; a line that starts in another font than the given one begins with its "#n".
	@Test
	public void textWrapsAtTheWidthWithLineBreaksAndFontSwitches() throws Exception {
		Phone.start();
		// Font 0 is given, so all three lines carry "#1". The width fits "abcd abcd" plus its
		// space, the third word moves down, and "\n" starts "x".
		assertArrayEquals(new String[] {"#1abcd abcd", "#1abcd", "#1x"},
				TextWrapper.wrap("#1abcd abcd abcd\nx", Text.stringWidth(1, "abcd abcd "), 0));
		// "#1" takes no width, and the second line starts in font 0, so it has no prefix.
		assertArrayEquals(new String[] {"abcd", "a#1bc"}, TextWrapper.wrap("abcd a#1bc", Text.stringWidth(0, "abcd a") + Text.stringWidth(1, "b"), 0));
		// Without a space the break falls inside the word, after 8 characters.
		assertArrayEquals(new String[] {"abcdabcd", "abcd"}, TextWrapper.wrap("abcdabcdabcd", Text.stringWidth(0, "abcdabcd"), 0));
	}

	// Blocks 1 (scores, locks) and 3 (a story slot) read back through the record store what was written; the
	// ByteBuffer under them reads and writes a region at the offsets it is given.
	@Test
	public void saveBlocksReadBackWhatWasWritten() throws Exception {
		ByteBuffer region = new ByteBuffer();
		byte[] data = {9, 9, 9, 9, 9, 9}, read = {7, 7, 7};
		region.attach(data, 2, 4);
		// The region starts at data[2], so source bytes 1..2 land at data[2..3].
		region.writeBytes(new byte[] {1, 2, 3}, 1, 2);
		assertArrayEquals(new byte[] {9, 9, 2, 3, 9, 9}, data);
		region.attach(data, 2, 4);
		// Fills read[1..2] from data[2..3].
		region.readBytes(read, 1, 2);
		assertArrayEquals(new byte[] {7, 2, 3}, read);
		Phone.toMainMenu();
		int[][] levels = MainScreen.levelData;
		// Kept so the store can be put back after the test.
		byte[] scores = bytes(1), story = bytes(2);
		levels[4][3] = 5 << 23 | 1234;
		levels[7][2] = 127;
		// A negative amount checks that the sign survives the round trip.
		GameScreen.money = -123456;
		GameScreen.stageIndex = 3;
		GameScreen.shortSaveIds[4] = 2;
		GameScreen.moneyBonusFlag = true;
		GameScreen.spriteGroups[12][2] = 9;
		byte[][] written = {bytes(1), bytes(3)};
		try {
			Device.app.writeSaveBlock(1);
			Device.app.writeSaveBlock(3);
			// The state is wiped so that only the reads can restore it.
			MainScreen.levelData = new int[12][5];
			MainScreen.resetGameState();
			GameScreen.moneyBonusFlag = false;
			Device.app.readSaveBlock(1);
			Device.app.readSaveBlock(3);
			assertArrayEquals(written, new byte[][] {bytes(1), bytes(3)});
		} finally {
			MainScreen.levelData = levels;
			load(1, scores);
			load(2, story);
			// Only block 1 is written back to the store; block 2 is restored in memory.
			Device.app.writeSaveBlock(1);
		}
	}

	private static byte[] bytes(int block) {
		ByteBuffer buffer = new ByteBuffer();
		byte[] bytes = new byte[512];
		buffer.attach(bytes, 0, bytes.length);
		Device.app.writeSaveData(block, buffer);
		// The 512-byte buffer is trimmed to what was written.
		return Arrays.copyOf(bytes, buffer.getPosition());
	}

	private static void load(int block, byte[] bytes) {
		ByteBuffer buffer = new ByteBuffer();
		buffer.attach(bytes, 0, bytes.length);
		Device.app.loadSaveData(block, buffer);
	}
}
