/*
 * Draws uniform integers in [0, bound) from Random's bit source.
 */
import java.util.Random;

public final class SafeRandom
  extends Random
{
  public final int nextBounded(int bound)
  {
    if (bound <= 0) {
      throw new IllegalArgumentException("n must be positive");
    }
    // Powers of two take the high bits; other bounds reject draws from the uneven top range.
    if ((bound & -bound) == bound) {
      return (int)((long)bound * next(31) >> 31);
    }
    int bits;
    int value;
    do
    {
      bits = next(31);
      value = bits % bound;
    } while (bits - value + (bound - 1) < 0);
    return value;
  }
}
