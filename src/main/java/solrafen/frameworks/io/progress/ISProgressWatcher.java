package solrafen.frameworks.io.progress;

import solrafen.frameworks.util.clock.Chrono;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the bytes read from a monitored stream and logs the transfer when the stream ends.
 */
public class ISProgressWatcher {

    private static final Logger LOG = LoggerFactory.getLogger(ISProgressWatcher.class);

    private final String mName;
    private final Chrono mChrono = new Chrono();
    private long mBytesToTransfer;
    private long mBytesTransferred;
    private boolean mEnded;

    public ISProgressWatcher(long pBytesToTransfer, String pName) {
        mBytesToTransfer = pBytesToTransfer;
        mName = pName;
    }

    public synchronized void setBytesToTransfer(long pBytesToTransfer) {
        mBytesToTransfer = pBytesToTransfer;
    }

    synchronized void transferred(long pCount) {
        mBytesTransferred += pCount;
    }

    public synchronized long getBytesTransferred() {
        return mBytesTransferred;
    }

    /**
     * Logs once, at the end of the stream or when it is closed.
     */
    synchronized void ended() {
        if (mEnded) {
            return;
        }
        mEnded = true;
        if (LOG.isDebugEnabled()) {
            LOG.debug(mName + ": [" + mBytesTransferred + "] of [" + mBytesToTransfer + "] bytes in ["
                + mChrono.elapsedMillis() + " ms]");
        }
    }
}
