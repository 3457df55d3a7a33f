/**
 * One record of AttackTable: an attack effect with its chance in percent, amount and duration in ms.
 */
public final class ResourceHeader
{
  public short type;
  public short chance;
  public short amount;
  public long duration;
}
