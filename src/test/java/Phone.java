import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the game once per test run in MicroEmulator's headless phone, as the emulator starts it. */
final class Phone {

	/**
	 * Stays null until the first start. Every later start returns at once, so one emulator serves
	 * the whole run.
	 */
	static EmulatorContext context;

	static synchronized void start() throws Exception {
		if (context != null) return;
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(headless);
		f = Headless.class.getDeclaredField("context");
		f.setAccessible(true);
		context = (EmulatorContext) f.get(headless);
		// The system class loader lets the tests read the same static fields the game writes. The
		// screen is 240x320, and record stores are kept in memory only.
		List args = new ArrayList();
		args.add("--usesystemclassloader");
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		args.add("--rms");
		args.add("memory");
		args.add("PlatformMIDlet");
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// the splash reads labels (the demo's notice, 131): they are there while it shows
		waitFor("the splash with its labels", () -> Device.app != null && Device.app.phase == 0 && MainScreen.labels != null);
		waitFor("the loading to end", () -> Device.app != null && Device.app.phase == 2);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// The condition is checked before any sleep, so one that already holds returns at once.
		// Otherwise it polls every 20 ms and gives up after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Presses and releases a key by its MIDP key code, as the phone does, then lets the game run a few ticks. */
	static void press(int keyCode) throws Exception {
		GameView.instance.keyPressed(keyCode);
		Thread.sleep(80);
		GameView.instance.keyReleased(keyCode);
		// pendingKey returns to 0 once the game thread has taken the key.
		waitFor("the key to be handled", () -> Device.pendingKey == 0);
		Thread.sleep(250);
	}

	/** Sends a key code as GameView hands it to the game thread, also codes no phone key maps to (the game's cheats). */
	static void cheat(int code) throws Exception {
		Device.app.onKeyPressed(code);
		waitFor("the key to be handled", () -> Device.pendingKey == 0);
		Thread.sleep(250);
	}

	/** The panel Device shows (null while a game runs). */
	static TextWrapper shown() throws Exception {
		Field f = Device.class.getDeclaredField("shown");
		f.setAccessible(true);
		return (TextWrapper) f.get(Device.app);
	}

	/** Leaves any game and panel for the main menu, past the first-run prompts, with its first entry highlighted. */
	static void toMainMenu() throws Exception {
		start();
		// Each pass either ends the running game or presses one key. Twenty passes without
		// reaching the menu fail.
		for (int i = 0;; i++) {
			TextWrapper panel = shown(), main = Device.app.mainPanel;
			if (panel == main && main.selectedItem == main.items.elementAt(0)) return;
			if (i == 20) throw new AssertionError("the main menu is not reached");
			if (panel == null) {
				waitFor("the game to end", () -> {
					// Set again on every poll, so the game sees the exit request however it reacts
					// to it.
					GameScreen.exitRequested = 3;
					return Device.app.game == null && shown() != null;
				});
			} else {
				// On the main panel, UP moves towards the first entry. A panel with either flag
				// bit of 12288 takes FIRE, and any other panel is left with RIGHT_SOFT.
				press(panel == main ? UP : (panel.flags & 12288) != 0 ? FIRE : RIGHT_SOFT);
			}
		}
	}

	/** Unlocks the minigames by the game's cheat and opens the first one from the menu's list. */
	static void openMinigame() throws Exception {
		openMinigame(0);
	}

	/** Unlocks the minigames by the game's cheat, clears the high score of MainScreen.levelData row {@code row}
	 *  and opens that row from the menu's list, whose order is that of the rows (the concert at its first
	 *  level); gives the minigame's scene. */
	static MenuScreen openMinigame(int row) throws Exception {
		toMainMenu();
		cheat(87);
		MainScreen.levelData[row][3] = 0;
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < row; i++) press(DOWN);
		press(FIRE);
		if (shown() != null) press(FIRE);
		// The owner check keeps a scene left over from an earlier game from counting as started.
		waitFor("the minigame to start", () -> GameScreen.currentScene != null
				&& GameScreen.currentScene.owner == Device.app.game && Device.loadState == 0);
		return (MenuScreen) GameScreen.currentScene;
	}

	/** Lets the running minigame's time run out, leaves its result for the list (right soft key) and gives the
	 *  high score its levelData row then holds. */
	static int scoreAfterTimeOut() throws Exception {
		MenuScreen scene = (MenuScreen) GameScreen.currentScene;
		waitFor("the result", () -> {
			scene.timer = 0;
			return scene.state == 2;
		});
		press(RIGHT_SOFT);
		waitFor("the list", () -> Device.app.game == null && shown() != null && (shown().flags & 4) != 0);
		return MainScreen.levelData[MainScreen.selectedLevel][3];
	}

	/** Presses keys one after another, each as soon as the game has taken the one before, then lets the game
	 *  run a few ticks. */
	static void keys(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			GameView.instance.keyPressed(keyCode);
			// Releasing only after the game has taken the key keeps a quick sequence from losing
			// or merging keys.
			waitFor("the key to be taken", () -> Device.pendingKey == 0);
			GameView.instance.keyReleased(keyCode);
		}
		Thread.sleep(250);
	}

	/** Starts a new story from the main menu and plays its opening (the "Day 1" card, a line, the phone) until Miley walks. */
	static void newStory() throws Exception {
		toMainMenu();
		press(FIRE);
		press(UP);
		press(UP);
		if (!shown().selectedItem.label().equals(Device.strings[28])) press(DOWN);
		press(FIRE);
		if (shown() != null) press(LEFT_SOFT);
		waitFor("the day card", () -> GameScreen.screenState == 9);
		// The opening may take at most five FIRE presses to reach the phone, state 6.
		for (int i = 0; GameScreen.screenState != 6; i++) {
			if (i == 5) throw new AssertionError("the opening does not open the phone");
			press(FIRE);
		}
		press(RIGHT_SOFT);
		waitFor("Miley to walk", () -> GameScreen.screenState == 1 && GameScreen.currentLevel == -1 && GameScreen.scrollOffset == 0);
	}

	/** Hides the app as the phone does and waits until the game thread has stopped for it. */
	static void hide() throws Exception {
		// the game thread looks for a showNotify every 100 ms: a hide sooner would keep it paused unseen
		Thread.sleep(200);
		GameView.instance.hideNotify();
		Field f = GameView.class.getDeclaredField("pauseRequested");
		f.setAccessible(true);
		waitFor("the game thread to stop", () -> !f.getBoolean(GameView.instance));
	}

	// runs the current room's first script that `which` picks, as its zone would, then resumes the game
	static void runScript(Predicate<short[]> which) throws Exception {
		GameScreen2 game = (GameScreen2) Device.app.game;
		// The game thread is stopped first, so the script starts from this thread without racing
		// it.
		hide();
		int script = 0;
		while (!which.test(game.frameA.scripts[script])) script++;
		game.triggerScript(script);
		GameView.instance.showNotify();
		press(RIGHT_SOFT);
	}

	/** The value of a field, private ones too, of `owner` (null: of GameScreen's static ones). */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class, not on its
		// superclasses.
		Field f = (owner == null ? GameScreen.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
