import static org.junit.Assert.*;

import org.junit.Test;

// The story's scripts as a player meets them.
public class StoryTest {

	// "Sleep until tomorrow", taken by a fire press on the bed's dialogue, leaves the "Day 2" card on the screen
	// until the next fire press; then Miley walks in her room again.
	@Test
	public void theDayCardAfterSleepingWaitsForANewPress() throws Exception {
		Phone.newStory();
		try {
			Phone.runScript(c -> c[4] == 6 && c[6] == 1); // the stairs
			Phone.waitFor("Miley's room", () -> GameScreen.stageId == 1 && Device.loadState == 0 && GameScreen.screenState == 1);
			Phone.runScript(c -> c[4] == 1 && c.length > 7 && c[7] == 7); // the bed: its dialogue, then the answer's
			Phone.press(Phone.FIRE); // the answers
			Phone.press(Phone.FIRE); // "Sleep until tomorrow"
			Thread.sleep(1000);
			assertEquals(9, GameScreen.screenState);
			assertEquals(1, GameScreen.spareCounter);
			Phone.press(Phone.FIRE);
			Phone.waitFor("Miley to walk", () -> GameScreen.screenState == 1 && GameScreen.currentLevel == -1);
			assertEquals(1, GameScreen.stageId);
		} finally {
			Phone.toMainMenu();
		}
	}
}
