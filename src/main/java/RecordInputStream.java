/*
 * Exposes record 2 of a save file's existing record store as a byte stream. The constructor reads
 * the whole record into memory and closes the store before any read.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordInputStream extends InputStream {
    private ByteArrayInputStream buffer;

    public RecordInputStream(SaveFile saveFile) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(saveFile.storeName, false);
            try {
                buffer = new ByteArrayInputStream(store.getRecord(2));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a missing store or record, becomes a plain IOException.
            throw new IOException();
        }
    }

    public final int read() throws IOException {
        return buffer.read();
    }

    public final void close() throws IOException {
        buffer.close();
    }
}
