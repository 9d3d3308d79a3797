import javax.microedition.rms.RecordStore;

/**
 * One record store per name. Records are numbered from 1, as RecordStore numbers them.
 */
public final class SaveStore {
    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    /**
     * Returns null when the record was never written or the store can't be read.
     */
    public byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return id <= store.getNumRecords() ? store.getRecord(id) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the record, adding records until id exists.
     */
    public void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                while (store.getNumRecords() < id) {
                    store.addRecord(data, 0, data.length);
                }
                store.setRecord(id, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
