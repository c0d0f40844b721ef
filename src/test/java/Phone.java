import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the game once per test run in MicroEmulator's headless phone, as the emulator starts it. */
final class Phone {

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
		List args = new ArrayList();
		args.add("--usesystemclassloader");
		args.add("--rms");
		args.add("memory");
		args.add("PlatformMIDlet");
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor("the loading to end", () -> Device.app != null && Device.app.phase == 2);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Presses and releases a key by its MIDP key code, as the phone does, then lets the game run a few ticks. */
	static void press(int keyCode) throws Exception {
		GameView.instance.keyPressed(keyCode);
		Thread.sleep(80);
		GameView.instance.keyReleased(keyCode);
		waitFor("the key to be handled", () -> Device.pendingKey == 0);
		Thread.sleep(250);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
