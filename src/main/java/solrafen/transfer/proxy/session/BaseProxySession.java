package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy session: it creates and connects the connector of its back end, runs uploads through
 * the back end's upload strategy on the transfer executor, and gives access to browsing and
 * downloads. Errors are reported through the back end's error translator.
 */
public abstract class BaseProxySession {

    private static final Logger LOG = LoggerFactory.getLogger(BaseProxySession.class);

    private final TrapServices mTrapServices;
    private final AbstractConnector<?, ?> mRemoteSession;

    /**
     * @param pProperties service settings for this session in properties text form, over those of
     *        the session config; may be null
     */
    protected BaseProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties)
    throws InvalidRequestException {
        mTrapServices = pTrapServices;
        mRemoteSession = createRemoteSession(pKey);
        applySettings(pConfig, pProperties);
        try {
            mRemoteSession.connect();
        } catch (Exception ex) {
            mRemoteSession.disconnect();
            if (ex instanceof InvalidRequestException) {
                throw (InvalidRequestException) ex;
            }
            TrapException trap = translate(ex);
            throw new InvalidRequestException(trap.getError(), trap.getMessage(), trap.getCause());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Session [" + getSessionName() + "] connected to [" + pKey + "]");
        }
    }

    private void applySettings(SessionConfig pConfig, String pProperties) throws InvalidRequestException {
        Properties settings = new Properties();
        if (pConfig != null && pConfig.getSettings() != null) {
            settings.putAll(pConfig.getSettings());
        }
        try {
            if (pProperties != null) {
                settings.load(new StringReader(pProperties));
            }
        } catch (IOException ex) {
            throw new InvalidRequestException(TrapError.TRANSFER_ERROR, "Invalid session properties", ex);
        }
        if (!settings.isEmpty() && mRemoteSession.getServiceConfig() instanceof BaseConfig) {
            ((BaseConfig) mRemoteSession.getServiceConfig()).updateFrom(new ConfigProps(settings));
        }
    }

    protected abstract AbstractConnector<?, ?> createRemoteSession(SessionKey pKey) throws InvalidRequestException;

    protected AbstractConnector<?, ?> getRemoteSession() {
        return mRemoteSession;
    }

    protected abstract ErrorTranslator getErrorTranslator();

    protected abstract String getSessionName();

    /**
     * Refuses a multipart upload to a back end without multipart support.
     */
    protected void verifyConfiguredUpload(TrapTransfer pTransfer) {
        if (pTransfer.getUploadPolicy() != TrapTransfer.UploadPolicy.SINGLE_PUT
            && !mRemoteSession.getStorageSpec().hasMultipartSupport()) {
            throw new IllegalArgumentException("Multipart uploads not supported by [" + getSessionName() + "]");
        }
    }

    protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

    protected JobExecutor getTransferExecutor(TrapTransfer pTransfer) {
        return mTrapServices.getTransferExecutor();
    }

    /**
     * Uploads a local file as the transfer asks.
     */
    public void upload(TrapTransfer pTransfer, File pSource) throws TrapException {
        verifyConfiguredUpload(pTransfer);
        UploadStrategy strategy = createUploadStrategy(new ConfiguredUpload(pTransfer, null));
        try {
            strategy.upload(pSource);
        } catch (Exception ex) {
            throw translate(ex);
        }
    }

    /**
     * Writes the bytes of the remote file from the offset, or all of them, to the stream.
     */
    public void download(URI pUri, Long pOffset, Long pLength, OutputStream pOut) throws TrapException {
        try {
            mRemoteSession.download(pUri, pOffset, pLength, pOut);
        } catch (Exception ex) {
            throw translate(ex);
        }
    }

    public BrowseSession createBrowseSession() {
        return mRemoteSession.createBrowseSession();
    }

    /**
     * @return the executor that the browse operations run on
     */
    public JobExecutor getBrowseExecutor() {
        return mRemoteSession.getOrCreateBrowseExecutor();
    }

    public void close() {
        mRemoteSession.disconnect();
    }

    private TrapException translate(Exception pException) {
        Throwable translated = getErrorTranslator().translate(pException);
        if (translated instanceof TrapException) {
            return (TrapException) translated;
        }
        return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(translated.getMessage()), translated);
    }
}
