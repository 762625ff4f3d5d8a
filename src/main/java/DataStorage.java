/*
 * Saves and restores one byte, SystemData.flagBits, in the first record of a record store, and on
 * load sets SystemData.level to 0 when a record was read or to -1 when none could be.
 */
import javax.microedition.rms.RecordStore;

/**
 * Keeps the chosen game mode (SystemData.flagBits) in record 1 of the store "MAZEDEMO".
 */
public class DataStorage {
	private static final String STORE = "MAZEDEMO";

	public DataStorage() {
	} // constructor()

	/**
	 * A saved record sets flagBits and level 0; without one level is -1 (first run).
	 */
	public void load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			// Any failure here, including a missing store since it is opened without create, takes
			// the catch and marks a first run.
			byte[] data = store.getRecord(1);
			// Only the first byte of the record is read.
			SystemData.flagBits = data[0];
			SystemData.level = 0;
		} catch (Exception e) {
			SystemData.level = -1;
		}
		close(store);
	} // load()

	public void save() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			byte[] data = {SystemData.flagBits};
			// In a new store the first added record gets id 1, which later saves overwrite.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		}
		close(store);
	} // save()

	private void close(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	} // close()
} // class DataStorage()
