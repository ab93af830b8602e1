/*
 * Collects written bytes in memory and, on flush, writes them to an existing record store,
 * replacing its first two records. The flushed flag turns a repeat flush with no new writes into a
 * no-op.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordOutputStream extends OutputStream {
   private SaveFile storeInfo;

   private ByteArrayOutputStream buffer;

   private boolean flushed;

   public RecordOutputStream(SaveFile storeInfo) {
      this.storeInfo = storeInfo;
      this.buffer = new ByteArrayOutputStream();
   }

   public final void write(int value) throws IOException {
      this.buffer.write(value);
      this.flushed = false;
   }

   // Record 1 holds the data length as text, record 2 the data itself
   public final void flush() throws IOException {
      if (!this.flushed) {
         try {
            // false means the store is not created, so it and records 1 and 2 must already exist
            // or setRecord throws.
            RecordStore store = RecordStore.openRecordStore(this.storeInfo.storeName, false);

            try {
               this.buffer.flush();
               byte[] data;
               // Example: 300 buffered bytes put the text 300 in record 1.
               byte[] lengthBytes = String.valueOf((data = this.buffer.toByteArray()).length).getBytes();
               store.setRecord(1, lengthBytes, 0, lengthBytes.length);
               store.setRecord(2, data, 0, data.length);
               this.flushed = true;
            } finally {
               store.closeRecordStore();
            }

         } catch (Exception e) {
            // Any failure becomes a plain IOException and flushed stays false, so a later flush
            // retries.
            throw new IOException();
         }
      }
   }

   public final void close() throws IOException {
      this.flush();
      this.buffer.close();
   }
}
