import static org.junit.Assert.*;

import org.junit.Test;

// The story's scripts as a player meets them.
public class StoryTest {

	// "Sleep until tomorrow", taken by a fire press on the bed's dialogue, leaves the "Day 2" card on the screen
	// until the next fire press; then Miley walks in her room again. So it does when the script waits for the
	// key with no frames between its checks.
	@Test
	public void theDayCardAfterSleepingWaitsForANewPress() throws Exception {
		Phone.newStory();
		try {
			Phone.runScript(c -> c[4] == 6 && c[6] == 1); // the stairs
			Phone.waitFor("Miley's room", () -> GameScreen.stageId == 1 && Device.loadState == 0 && GameScreen.screenState == 1);
			// Runs twice, with the wait's argument at 1 and then 0; the card must wait for the
			// press either way.
			for (int wait = 1; wait >= 0; wait--) {
				for (short[] c : ((GameScreen2) Device.app.game).frameA.scripts) {
					// Starting at 4 and stopping three short of the end keeps c[i + 3] inside the
					// script.
					for (int i = 4; i + 3 < c.length; i++) {
						if (c[i] == 29 && c[i + 2] == 1 && c[i + 3] == 23) c[i + 1] = (short) wait; // WAIT_KEY before BARS_OFF
					}
				}
				Phone.runScript(c -> c[4] == 1 && c.length > 7 && c[7] == 7); // the bed: its dialogue, then the answer's
				Phone.press(Phone.FIRE); // the answers
				Phone.press(Phone.FIRE); // "Sleep until tomorrow"
				// Gives the script time to reach the card and shows that it stays there with no
				// press.
				Thread.sleep(1000);
				assertEquals(9, GameScreen.screenState);
				assertEquals(1, GameScreen.spareCounter);
				Phone.press(Phone.FIRE);
				Phone.waitFor("Miley to walk", () -> GameScreen.screenState == 1 && GameScreen.currentLevel == -1);
				assertEquals(1, GameScreen.stageId);
			}
		} finally {
			Phone.toMainMenu();
		}
	}

	// The TV's minigame made Sneak away at levelSettings row 2, as a story script can start it (variant 0):
	// it starts with that row's time.
	@Test
	public void sneakAwayStartsInTheStoryAtALaterRow() throws Exception {
		Phone.newStory();
		try {
			for (short[] c : ((GameScreen2) Device.app.game).frameA.scripts) {
				if (c.length > 12 && c[7] == 5 && c[9] == 15) { // the TV's GAME: state, player, variant, row
					// Rewritten before the search below, which finds the TV's script by this new
					// 22.
					c[9] = 22;
					c[11] = 0;
					c[12] = 2;
				}
			}
			Phone.runScript(c -> c.length > 12 && c[7] == 5 && c[9] == 22);
			Phone.press(Phone.FIRE); // her line, then the minigame
			Phone.waitFor("Sneak away", () -> GameScreen.currentScene instanceof GameScene && Device.loadState == 0);
			assertEquals(1691 + 30, Phone.field(GameScreen.currentScene, "initialTimer"));
		} finally {
			Phone.toMainMenu();
		}
	}
}
