/**
 * Default screen dimensions in pixels, held in mutable static fields.
 */
public final class ScreenSize {
	public static short width = 176;
	public static short height = 208;
}
