/*
 * Debug logging that, when enabled, prints each message and keeps the latest 100 in memory,
 * dropping the oldest first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class DebugLog {
	public static boolean enabled = false;
	public static Vector logBuffer = new Vector();

	public static final void log(String message) {
		if (enabled) {
			System.out.println(message);
			logBuffer.addElement(message);
			if (logBuffer.size() > 100) {
				logBuffer.removeElementAt(0);
			}
		}
	}

	static {
		System.currentTimeMillis();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}
