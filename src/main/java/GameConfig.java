public final class GameConfig {
    /**
     * Global settings shared across the game.
     */
    public static long timeoutSeconds = 60;
    public static boolean paused;
    public static boolean muted, soundEnabled = true;
    public static int screenWidth = 240, screenHeight = 320;
}
