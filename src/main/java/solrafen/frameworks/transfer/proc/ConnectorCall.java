/*
 * Base of a connector's write calls. It holds the connector, the error translator and the declared
 * size, all fixed at construction, and a stream that is replaced before each attempt through
 * setStream.
 */
package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;

import java.io.InputStream;

/**
 * What the write calls of a connector share: the connector, the error translator, the size and
 * the stream to write.
 */
abstract class ConnectorCall<R, E extends Exception> {

    private final AbstractConnector<R, E> mConnector;
    private final ErrorTranslator mTranslator;
    private final long mSize;
    /**
     * Volatile, so a stream set by one thread is visible to the thread that runs the call.
     */
    private volatile InputStream mStream;

    ConnectorCall(AbstractConnector<R, E> pConnector, ErrorTranslator pTranslator, long pSize) {
        mConnector = pConnector;
        mTranslator = pTranslator;
        mSize = pSize;
    }

    protected AbstractConnector<R, E> getConnector() {
        return mConnector;
    }

    public ErrorTranslator getErrorTranslator() {
        return mTranslator;
    }

    public void setStream(InputStream pStream) {
        mStream = pStream;
    }

    protected InputStream getStream() {
        return mStream;
    }

    protected long getSize() {
        return mSize;
    }
}
