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
}
