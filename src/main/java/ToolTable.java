/*
 * Reads the /tool table once, at construction, and indexes its records by id in a Hashtable keyed
 * by Short. readTable reads a record count, then each record's fixed fields into a RecordInfo,
 * then a count of sections whose entries are read and thrown away. A read error is printed and
 * stops loading; records read before it are kept. The stream is closed either way.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ToolTable {
	public RecordInfo currentRecord;
	public Hashtable records;
	public InputStream resourceStream = this.getClass().getResourceAsStream("/tool");
	public DataInputStream dataStream;

	public ToolTable() {
		this.dataStream = new DataInputStream(this.resourceStream);
		this.records = new Hashtable();
		this.load();
	}

	public final void load() {
		this.readTable(this.dataStream);
	}

	private void readTable(DataInputStream in) {
		try {
			short recordCount = in.readShort();
			for (int index = 0; index < recordCount; ++index) {
				this.currentRecord = new RecordInfo();
				RecordInfo record = this.currentRecord;
				record.id = in.readShort();
				record.name = in.readUTF();
				in.readShort();
				record.iconId = in.readShort();
				record.label = in.readUTF();
				record.effectType = in.readByte();
				record.durationSeconds = in.readByte();
				record.amount = in.readShort();
				record.offsetX = in.readByte();
				record.selector = in.readByte();
				in.readByte();
				// The record is stored before its sections are read, so it stays even if reading a
				// section fails.
				this.records.put(new Short(record.id), record);
				int sectionCount = in.readByte();
				int section = 0;
				while (section < sectionCount) {
					byte sectionType = in.readByte();
					switch (sectionType) {
						// Section types 0 and 1 both hold three-byte entries; any other section
						// type reads no further bytes.
						case 0: {
							byte entryCount = in.readByte();
							int i = 0;
							while (i < entryCount) {
								in.readByte();
								in.readByte();
								in.readByte();
								++i;
							}
							break;
						}
						case 1: {
							byte entryCount = in.readByte();
							int i = 0;
							while (i < entryCount) {
								in.readByte();
								in.readByte();
								in.readByte();
								++i;
							}
							break;
						}
					}
					++section;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			in.close();
		} catch (Exception ex) {
		}
	}
}
