import java.util.Random;

public final class SafeRandom
  extends Random
{
  /**
   * Returns a value from 0 up to but not including the bound; a bound of zero or less throws.
   */
  public final int nextBounded(int paramInt)
  {
    if (paramInt <= 0) {
      throw new IllegalArgumentException("n must be positive");
    }
    // For powers of two the high bits are scaled without rejection; otherwise values that would
    // bias the modulo are drawn again.
    if ((paramInt & -paramInt) == paramInt) {
      return (int)((long)paramInt * next(31) >> 31);
    }
    int i;
    int j;
    do
    {
      i = next(31);
      j = i % paramInt;
    } while (i - j + (paramInt - 1) < 0);
    return j;
  }
}
