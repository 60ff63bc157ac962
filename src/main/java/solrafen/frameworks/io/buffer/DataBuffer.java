/*
 * Keeps bytes in one growing in-memory array. Writers append through the shared output stream, and
 * each openInputStream call reads what had been written by then.
 */
package solrafen.frameworks.io.buffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes held in memory: written through openOutputStream (appending), read through
 * openInputStream.
 */
public class DataBuffer {

    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public synchronized void clear() {
        mBytes.reset();
    }

    public OutputStream openOutputStream() {
        return mBytes;
    }

    public synchronized InputStream openInputStream() {
        // toByteArray copies the bytes, so later writes or a clear do not change a stream that is
        // already open.
        return new ByteArrayInputStream(mBytes.toByteArray());
    }

    public synchronized long getLength() {
        return mBytes.size();
    }
}
