/**
 * Plain data holder with no behaviour.
 */
public final class ResourceHeader
{
  public short type;
  public short size;
  public short count;
  public long timestamp;
}
