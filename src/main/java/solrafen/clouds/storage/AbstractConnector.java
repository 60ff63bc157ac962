package solrafen.clouds.storage;

import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.StorageSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connector to a storage back end.
 *
 * @param <R> the result of a download
 * @param <E> the exception of the back end
 */
public abstract class AbstractConnector<R, E extends Exception> implements RemoteSession {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnector.class);

    private JobExecutor mBrowseExecutor;

    public void connect() throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Connecting " + getClass().getSimpleName() + "...");
        }
    }

    /**
     * Ends the browse executor.
     */
    public boolean disconnect() {
        synchronized (this) {
            if (mBrowseExecutor != null) {
                mBrowseExecutor.shutdown();
                mBrowseExecutor = null;
            }
        }
        return true;
    }

    public abstract StorageConfig getServiceConfig();

    public abstract JobRetryHandler getJobRetryHandler();

    public abstract StorageSpec getStorageSpec();

    public abstract R download(URI pUri, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws E;

    public abstract BrowseSession createBrowseSession();

    protected abstract JobExecutor createBrowseExecutor();

    /**
     * @return the executor that runs the browse operations, made on the first call
     */
    public synchronized JobExecutor getOrCreateBrowseExecutor() {
        if (mBrowseExecutor == null) {
            mBrowseExecutor = createBrowseExecutor();
        }
        return mBrowseExecutor;
    }

    /**
     * Hook for the monitoring of the streams sent; it returns the stream to send, here the stream
     * itself.
     */
    protected InputStream prepareStreamMonitoring(InputStream pStream, long pSize) {
        return pStream;
    }
}
