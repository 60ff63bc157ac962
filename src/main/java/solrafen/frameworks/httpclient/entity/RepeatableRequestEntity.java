package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.httpclient.HttpClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request entity streaming an input stream; it can be sent again (e.g. on a retry after a
 * re-login) when the stream supports mark/reset.
 */
public class RepeatableRequestEntity extends AbstractHttpEntity {

    private static final Logger LOG = LoggerFactory.getLogger(RepeatableRequestEntity.class);
    private static final int BUFFER_SIZE = 8192;

    private final String mName;
    private final InputStream mInput;
    private final long mSize;
    private final boolean mCloseAfterWrite;
    private final boolean mRepeatable;
    private boolean mWritten;

    /**
     * Constructor. When the stream supports mark/reset it is marked here, so that a later write
     * can start over from this position.
     * @param pName Name of the entity for messages, e.g. the target path.
     * @param pInput Stream with the content.
     * @param pContentType Content type or null.
     * @param pSize Number of bytes to send, or negative for unknown (sent chunked).
     * @param pConfig HTTP configuration of the session; it holds no entity settings.
     * @param pCloseAfterWrite Whether to close the stream after the content was written; a closed
     *        stream cannot be written again.
     */
    public RepeatableRequestEntity(String pName, InputStream pInput, String pContentType, long pSize,
                                   HttpClientConfig pConfig, boolean pCloseAfterWrite) {
        mName = pName;
        mInput = Args.notNull(pInput, "Input stream");
        mSize = pSize;
        mCloseAfterWrite = pCloseAfterWrite;
        setContentType(pContentType);
        setChunked(pSize < 0);
        mRepeatable = !pCloseAfterWrite && pInput.markSupported();
        if (mRepeatable) {
            pInput.mark(pSize >= 0 && pSize <= Integer.MAX_VALUE ? (int) pSize : Integer.MAX_VALUE);
        }
    }

    @Override
    public boolean isRepeatable() {
        return mRepeatable;
    }

    @Override
    public long getContentLength() {
        return mSize >= 0 ? mSize : -1;
    }

    @Override
    public InputStream getContent() {
        return mInput;
    }

    @Override
    public boolean isStreaming() {
        return !mWritten;
    }

    @Override
    public void writeTo(OutputStream pOut) throws IOException {
        Args.notNull(pOut, "Output stream");
        if (mWritten) {
            if (!mRepeatable) {
                throw new IOException("Entity [" + mName + "] was already sent and its stream cannot be reset");
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Resetting entity [" + mName + "] to send it again");
            }
            mInput.reset();
        }
        mWritten = true;
        long copied = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (mSize < 0 || copied < mSize) {
                int len = mSize < 0 ? buffer.length : (int) Math.min(buffer.length, mSize - copied);
                int read = mInput.read(buffer, 0, len);
                if (read < 0) {
                    break;
                }
                pOut.write(buffer, 0, read);
                copied += read;
            }
            pOut.flush();
        } finally {
            if (mCloseAfterWrite) {
                mInput.close();
            }
        }
        if (mSize >= 0 && copied < mSize) {
            // The announced Content-Length cannot be met, so the request must not look complete.
            throw new IOException("Entity [" + mName + "] ended after [" + copied + "] of [" + mSize + "] bytes");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Wrote [" + copied + "] bytes of entity [" + mName + "]");
        }
    }
}
