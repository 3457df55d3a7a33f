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
		// The device is set up once per JVM; later calls do nothing.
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
		// The running game is reused across test classes; a MIDlet starts only when none is on
		// screen.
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

	/** Pauses the game's loop (GameCanvas.paused) and waits until it spins in that pause, touching nothing. */
	public static void holdLoop() throws InterruptedException {
		GameCanvas.getInstance().paused = true;
		// The top frame must be GameCanvas.run itself, not a call made from it, so the loop is
		// spinning in its pause and touches no state.
		await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> {
			StackTraceElement[] s = t.getStackTrace();
			return s.length > 0 && s[0].getClassName().equals("GameCanvas") && s[0].getMethodName().equals("run");
		}));
	}

	/** Presses and releases a key on the game's canvas, as the phone's keypad does. */
	public static void key(int keyCode) {
		GameCanvas.getInstance().keyPressed(keyCode);
		GameCanvas.getInstance().keyReleased(keyCode);
	}

	/**
	 * Quits the running game as its exit does (record store closed, loop stopped, MIDlet destroyed)
	 * and starts MainMIDlet again on the same emulator, whose memory record store is kept, as a user
	 * who restarts the game. Returns the new GameScreen (at its sound prompt).
	 */
	public static GameScreen restart() throws Exception {
		GameScreen old = game();
		boolean closed = destroyed();
		if (!closed) old.exitGame();
		// The loop's thread ends once it has destroyed the MIDlet. After a MIDlet has destroyed itself
		// (AdScreen), its loop waits for good on a repaint that the closed display never serves.
		await(() -> loops().allMatch(t -> stuck.contains(t) || closed && has(t.getStackTrace(), "EventDispatcher.serviceRepaints")));
		// The threads stuck on the repaint are kept, so later restarts skip them instead of
		// waiting for them to end.
		if (closed) loops().forEach(stuck::add);
		((Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The old screen may still be current for a while, so this waits for a different
		// GameScreen.
		await(() -> Scene.currentScene() != old && Scene.currentScene() instanceof GameScreen);
		return (GameScreen) Scene.currentScene();
	}

	private static final java.util.Set<Thread> stuck = new java.util.HashSet<>();

	private static java.util.stream.Stream<Thread> loops() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> has(t.getStackTrace(), "GameCanvas.run"));
	}

	private static boolean has(StackTraceElement[] stack, String method) {
		// endsWith matches class names with or without a package.
		return Arrays.stream(stack).anyMatch(e -> (e.getClassName() + "." + e.getMethodName()).endsWith(method));
	}

	/** Whether the game's MIDlet has told the host that it is destroyed. */
	public static boolean destroyed() {
		try {
			Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
			f.setAccessible(true);
			return f.getBoolean(GameCanvas.getInstance().midlet);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Presses the key again every 400 ms until the condition holds (a press that lands just before the
	 * game clears its keys at the end of a tick is lost); fails after 20 s.
	 */
	public static void pressUntil(int keyCode, java.util.function.BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			key(keyCode);
			// Checks every 10 ms within the 400 ms before pressing again.
			for (long t = System.currentTimeMillis() + 400; !c.getAsBoolean() && System.currentTimeMillis() < t; ) Thread.sleep(10);
		}
	}
}
