/**
 * One record from the tool table. The unread bytes in the record are skipped rather than stored.
 */
public final class RecordInfo {
	public short id;
	public String nameKey;
	public short groupId;
	public short width;
	public String label;
	public short flagsA;
	public short flagsB;
	public short offsetX;
	public short offsetY;
}
