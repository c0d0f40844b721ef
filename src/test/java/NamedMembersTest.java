import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

// Where the member a call names decides what the player gets.
public class NamedMembersTest {

	// On a 240x320 screen the concert's notes sit at the centre (120, 160) plus each note's offset
	// from the note file.
	@Test
	public void concertNotesAreCentredOnTheScreen() throws Exception {
		// Row 11 of the minigame list is the concert, opened at its first level.
		BattleScreen concert = (BattleScreen) Phone.openMinigame(11);
		try {
			int[][] notes = (int[][]) Phone.field(concert, "enemies");
			int[] dx = (int[]) Phone.field(concert, "spawnXOffsets"), dy = (int[]) Phone.field(concert, "spawnYOffsets");
			for (int i = 0; i < 3; i++) {
				// Column 1 of a note holds its x and column 2 its y: minus the offset, each must
				// be the 240x320 screen's centre.
				assertEquals(120, notes[i][1] - dx[i]);
				assertEquals(160, notes[i][2] - dy[i]);
			}
		} finally {
			Phone.toMainMenu();
		}
	}

	// Travelling from home to the beach, the dialogue texts held are the beach's own.
	@Test
	public void aRoomEnteredHoldsItsOwnDialogueTexts() throws Exception {
		Phone.newStory();
		try {
			Phone.press(Phone.RIGHT_SOFT);
			// At most four DOWN presses, so a selection that never reaches 2 fails on the next
			// assertion rather than looping forever.
			for (int i = 0; i < 4 && (Integer) Phone.field(null, "menuSelection") != 2; i++) Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(4, GameScreen.screenState);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.waitFor("the beach", () -> GameScreen.stageId == 2 && Device.loadState == 0 && GameScreen.screenState == 1);
			assertArrayEquals(MainScreen.loadLocalizedStrings(GameScreen.stageTextIds, GameScreen.choiceTextIds), MainScreen.briefings);
		} finally {
			Phone.toMainMenu();
		}
	}

	// Closing the phone slides its bar (image 24) down a quarter of its height a step, to 0.
	@Test
	public void thePhoneBarSlidesBackToZero() throws Exception {
		Phone.newStory();
		try {
			int height = Device.getImageHeight(24);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor("the bar to be up", () -> GameScreen.scrollOffset == height);
			Set<Integer> seen = new TreeSet<>();
			GameView.instance.keyPressed(Phone.RIGHT_SOFT);
			// Polls every 2 ms for up to 5 s while the key is still held, recording each offset
			// the bar passes through.
			for (long end = System.currentTimeMillis() + 5000; GameScreen.scrollOffset > 0 && System.currentTimeMillis() < end; Thread.sleep(2)) {
				seen.add(GameScreen.scrollOffset);
			}
			GameView.instance.keyReleased(Phone.RIGHT_SOFT);
			assertEquals(0, GameScreen.scrollOffset);
			// Every offset seen must be a whole number of quarter steps below the top. For
			// example, a 40 px bar may only show 40, 30, 20, 10 and 0.
			for (int y : seen) assertEquals("bar at " + y, 0, (height - y) % (height / 4));
		} finally {
			Phone.toMainMenu();
		}
	}

	// A cheat code sent from the pause menu reaches the game: 88 unlocks every minigame.
	@Test
	public void aCheatFromThePauseMenuReachesTheGame() throws Exception {
		Phone.openMinigame();
		int[][] levels = MainScreen.levelData;
		int[] locks = new int[levels.length];
		try {
			Phone.press(Phone.LEFT_SOFT);
			assertSame(Device.app.settingsPanel, Phone.shown());
			for (int i = 0; i < levels.length; i++) {
				locks[i] = levels[i][2];
				// 127 is a lock that the cheat must clear, so a 0 afterwards can only come from
				// the cheat. The originals go back in the finally block.
				levels[i][2] = 127;
			}
			Phone.cheat(88);
			for (int[] level : levels) assertEquals(0, level[2]);
		} finally {
			for (int i = 0; i < levels.length; i++) levels[i][2] = locks[i];
			Phone.toMainMenu();
		}
	}

	// Beating a best of round 1 with round 2 and retrying (left soft key) keeps round 2 as the best.
	@Test
	public void aRetriedBestKeepsItsRound() throws Exception {
		MenuScreen game = Phone.openMinigame(0);
		int[] level = MainScreen.levelData[0];
		int best = level[3];
		try {
			Phone.press(Phone.FIRE);
			// The round sits from bit 23 upward and the score in the low bits: this best is round
			// 1 with 5000.
			level[3] = 1 << 23 | 5000;
			((SlideScreen) game).round = 1;
			Phone.waitFor("the time to run out", () -> {
				// The timer is zeroed on every poll, so the time runs out however often the game
				// refills it.
				game.timer = 0;
				return game.state == 2;
			});
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(0, game.state);
			// The best must now hold round 2, whatever its score.
			assertEquals(2, level[3] >> 23);
		} finally {
			level[3] = best;
			Phone.toMainMenu();
			// Rewrites save block 1 only after level[3] holds its old best again.
			Device.app.writeSaveBlock(1);
		}
	}

	// In Sneak away a circle centred on Miley's 30 px tall sprite catches her (its box is the Tile's drawn bounds, not the
	// frame's foot box): it follows her, shrinks a step every 4 ticks (levelSettings row 0) and at 21 counts a photo.
	@Test
	public void aCircleOnMileyFollowsHerAndCountsAPhoto() throws Exception {
		MenuScreen scene = Phone.openMinigame(10);
		try {
			Phone.press(Phone.FIRE);
			int[][] targets = (int[][]) Phone.field(scene, "targets");
			Hud miley = ((GameScreen2) Phone.field(scene, "world")).hud;
			Phone.waitFor("the circles", () -> targets[0][1] != 0);
			// Position is 16.16 fixed point, so >> 16 gives pixels. The 15 is half of Miley's 30
			// px height, which centres the circle on her.
			targets[0][2] = (miley.fixedY >> 16) - 15;
			targets[0][1] = miley.fixedX >> 16;
			Phone.waitFor("the circle to catch her", () -> targets[0][4] == 1);
			int size = targets[0][3], timer = scene.timer;
			Phone.press(Phone.RIGHT);
			assertEquals(miley.fixedX >> 16, targets[0][1]);
			assertEquals((miley.fixedY >> 16) - 15, targets[0][2]);
			// Catching her does not count a photo yet.
			assertEquals(0, Phone.field(scene, "hits"));
			Phone.waitFor("the photo", () -> (Integer) Phone.field(scene, "hits") == 1);
			// Each size step takes 4 ticks, with 5 ticks of slack. A catch at size 30 gives about
			// 36 ticks.
			assertEquals((size - 21) * 4, timer - scene.timer, 5);
		} finally {
			Phone.toMainMenu();
		}
	}
}
