/**
 * Holds global mutable settings as static fields, with a default 240 by 320 screen.
 */
public final class GameConfig {
    public static long frameMillis = 60;
    public static boolean skipLateFrames;
    public static boolean showDebugLog, mapDigitKeys = true;
    public static int screenWidth = 240, screenHeight = 320;
}
