/*
 * Wraps a stream and reports each read to a shared ISProgressWatcher: byte counts go to
 * transferred, and end of stream or close goes to ended. Mark and reset keep the watcher's total
 * in step with the stream position.
 */
package solrafen.frameworks.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts what is read from it into its watcher.
 */
public class ProgressMonitoredIS extends FilterInputStream {

    private final ISProgressWatcher mWatcher;
    private long mMarkedCount;

    public ProgressMonitoredIS(InputStream pIn, ISProgressWatcher pWatcher) {
        super(pIn);
        mWatcher = pWatcher;
    }

    public long getBytesTransferred() {
        return mWatcher.getBytesTransferred();
    }

    public InputStream getWrappedInputStream() {
        return in;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A single-byte read counts as 1, and a result of -1 is passed on as end of stream instead
        // of a count.
        count(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
        int count = super.read(pBuf, pOff, pLen);
        // A count of -1 triggers ended, and 0 adds nothing.
        count(count);
        return count;
    }

    @Override
    public synchronized void mark(int pReadLimit) {
        super.mark(pReadLimit);
        // Remembers the watcher's total at the mark, so that reset can take off the bytes that are
        // read again.
        mMarkedCount = getBytesTransferred();
    }

    /**
     * Bytes read again after a reset are not counted twice.
     */
    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // For example, marked at 100 and read on to 150: transferred(-50) brings the total back to
        // 100.
        mWatcher.transferred(mMarkedCount - getBytesTransferred());
    }

    @Override
    public void close() throws IOException {
        // ended logs at most once, so closing after the end of the stream writes no second log
        // line.
        mWatcher.ended();
        super.close();
    }

    private void count(long pCount) {
        if (pCount < 0) {
            mWatcher.ended();
        } else {
            mWatcher.transferred(pCount);
        }
    }
}
