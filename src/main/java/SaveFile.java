/*
 * A store counts as existing only when it opens without being created and holds two or more
 * records; create opens or makes it and pads it to two records.
 */
import javax.microedition.rms.RecordStore;

/**
 * A named record store holding record 1 (data length as text) and record 2 (the data).
 */
public final class SaveFile {

    public final String storeName;

    public SaveFile(String name) {
        storeName = name;
    }

    public boolean exists() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                return store.getNumRecords() >= 2;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a store that was never created, reads as absent.
            return false;
        }
    }

    public void create() throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // Only empty records are added, so existing data stays and a store that already has
            // two records is left unchanged.
            while (store.getNumRecords() < 2) {
                store.addRecord(null, 0, 0);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
