import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	// The MIDlet, started as the emulator starts it, has the labels its splash reads (Phone.start waits for them
	// in the splash), passes the splash and the loading and reaches the menus.
	@Test
	public void theMidletReachesTheMainMenu() throws Exception {
		Phone.start();
		assertTrue(GameView.instance.isShown());
		assertNotNull(Device.app.mainPanel);
		assertTrue(Device.app instanceof MainScreen);
		// Phase 2 is the state Phone.start waits for once loading ends.
		assertEquals(2, Device.app.phase);
	}
}
