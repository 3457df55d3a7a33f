/**
 * One record of the tool table, filled field by field by ToolTable.
 */
public final class RecordInfo {
	public short id;
	public String name;
	public short effectType;
	public short iconId;
	public String label;
	public short amount;
	public short durationSeconds;
	public short offsetX;
	public short selector;
}
