import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's device, set up once as org.microemu.app.Headless.main does, without a MIDlet. */
public final class Host {
	private static boolean ready;

	public static synchronized void init() throws Exception {
		if (ready) return;
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		((Common) f.get(new Headless())).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		ready = true;
	}

	/** Starts MainMIDlet as the host does (Headless, on the system class loader) and returns its GameScreen. */
	public static synchronized GameScreen game() throws Exception {
		if (!(Scene.currentScene() instanceof GameScreen)) {
			Headless.main(new String[] {"--usesystemclassloader", "MainMIDlet"});
			await(() -> Scene.currentScene() instanceof GameScreen);
		}
		return (GameScreen) Scene.currentScene();
	}

	/** Waits up to 20 s for the condition; fails when it doesn't hold by then. */
	public static void await(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
	}

	/** Presses and releases a key on the game's canvas, as the phone's keypad does. */
	public static void key(int keyCode) {
		GameCanvas.getInstance().keyPressed(keyCode);
		GameCanvas.getInstance().keyReleased(keyCode);
	}
}
