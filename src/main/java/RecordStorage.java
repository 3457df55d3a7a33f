/*
 * Wraps one record store for numbered reads and writes, padding it with empty records so any
 * record number can be set.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	private RecordStore store = null;

	public final boolean open(String name) {
		try {
			// Returns false when the store cannot be opened, such as when it does not exist.
			this.store = RecordStore.openRecordStore(name, false);
			return true;

		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	public final void create(String name) {
		try {
			this.store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public final void close() {
		try {
			if (this.store != null) {
				this.store.closeRecordStore();
				this.store = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void writeRecord(int num, byte[] data) {
		try {
			// Record ids start at 1; on an empty store, writing record 3 adds empty records 1, 2
			// and 3, then sets 3.
			if (this.store.getNumRecords() == 0)
				this.store.addRecord(EMPTY_RECORD, 0, EMPTY_RECORD.length);

			if (num > this.store.getNumRecords()) {
				while (this.store.getNumRecords() < num)
					this.store.addRecord(EMPTY_RECORD, 0, EMPTY_RECORD.length);

				this.store.setRecord(num, data, 0, data.length);
			} else {
				this.store.setRecord(num, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final byte[] readRecord(int num) {
		byte[] record = null;
		try {
			// Null when the number is past the record count or the read fails.
			if (num <= this.store.getNumRecords()) {
				record = this.store.getRecord(num);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}

	public final void clearRecord(int num) {
		// Overwrites with zero bytes rather than deleting, so later numbers keep their place.
		writeRecord(num, EMPTY_RECORD);
	}

	public static final byte[] EMPTY_RECORD = new byte[0];
}
