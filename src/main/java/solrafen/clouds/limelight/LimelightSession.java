/*
 * Connects to a remote object store over HTTP and moves files to and from it, including resumable
 * multipart uploads. The two create factories build a per-session copy of the service
 * configuration. connect() then builds the HTTP client and the LimelightClient and logs in, and
 * every transfer method goes through that client. Most I/O methods call checkConnected first, so
 * connect() must run before them, and disconnect() clears the client again. Multipart upload state
 * is saved as a separate partial object beside the target path. prepareStartUpload and
 * multipartGetUpload read that object back to resume an upload, and completing or deleting the
 * upload removes it.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.limelight.client.LimelightClient;
import solrafen.clouds.limelight.client.LimelightClientConfig;
import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.LimelightPaths;
import solrafen.clouds.limelight.client.impl.LimelightClientImpl;
import solrafen.clouds.limelight.client.model.FileStats;
import solrafen.clouds.limelight.client.model.MultipartStatus;
import solrafen.clouds.limelight.client.model.MultipartUpload;
import solrafen.clouds.limelight.job.LimelightRetryHandler;
import solrafen.clouds.limelight.model.Multipart;
import solrafen.clouds.limelight.model.MultipartPart;
import solrafen.clouds.limelight.model.MultipartState;
import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.httpclient.entity.RepeatableRequestEntity;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own RemoteSession.Capabilities, since getCapabilities returns this; the Void type
 * argument is why download by URI always returns null.
 */
public class LimelightSession extends AbstractConnector<Void, LimelightException> implements
        RemoteSession.Capabilities, LimelightConstants {

    private static final Logger LOG = LoggerFactory.getLogger(LimelightSession.class);
    /**
     * Prefix for the performance tags given to upload progress watchers by prepareDataInputStream.
     */
    static final String PERF_PUT_LOG_PREFIX = "perf-put";
    /**
     * Prefix for the performance tags given to download progress watchers that
     * getObjectInputStream creates itself.
     */
    static final String PERF_GET_LOG_PREFIX = "perf-get";
    /**
     * Lowest part number multipartUploadPart accepts; part numbering starts at 1, not 0.
     */
    public final static long MINIMUM_PART_NUMBER = 1;
    /**
     * Counter shared by every session in the process; it is only read and incremented inside the
     * synchronized nextPerfId.
     */
    private static int sPerfInitId = 0;

    /**
     * Single shared limits object returned by getStorageSpec. Multipart is supported with dynamic
     * part sizes from 1 byte up to 100 GiB (100 × 1024³ = 107,374,182,400 bytes) and at most 1000
     * parts, while a single put and the whole file are capped only by Long.MAX_VALUE.
     */
    private static StorageSpec sLLNW_STORAGE_SPEC = new StorageSpec() {

        @Override
        public boolean hasMultipartSupport() {
            return true;
        }

        @Override
        public boolean isDynamicPartAllowed() {
            return true;
        }

        @Override
        public long getMinimumPartSize() {
            return 1;
        }

        @Override
        public long getMaximumPutSize() {
           return Long.MAX_VALUE;
        }

        @Override
        public long getMaximumPartSize() {
            // 100 GB
           return 100L * 1024L * 1024L * 1024L;
        }

        @Override
        public int getMaximumPartCount() {
           return 1000;
        }

        @Override
        public long getMaximumFileSize() {
           return Long.MAX_VALUE;
        }
        
    };
    /**
     * Built in connect(); disconnect() shuts down its connection manager.
     */
    private HttpClient mHttpClient;
    /**
     * Null before connect() and after disconnect(); checkConnected uses this null test alone to
     * decide whether the session is logged in.
     */
    private LimelightClient mLimelightClient;
    private final String mUsername;
    private final String mPassword;
    /**
     * Session-private clone of the service configuration, so the API and egress URIs set by the
     * factories never change the shared service config.
     */
    private final LimelightServiceConfig mSessionConfig;

    /**
     * Rejects null and the empty string only; a whitespace-only value such as " " passes.
     */
    private static void notNullOrEmpty(String pValue, String pMessage) {
        if (pValue == null || pValue.length() == 0) {
            throw new IllegalArgumentException(pMessage);
        }
    }

    /**
     * Create a new LimeLight session.
     *
     * @param pApiHost API host.
     * @param pAccount Account name.
     * @param pUsername User name.
     * @param pPassword User password.
     * @throws IllegalArgumentException
     */
    public static LimelightSession create(
            String pApiHost,
            String pAccount,
            String pUsername,
            String pPassword) throws IllegalArgumentException {

        // The API host is not checked here; a null host simply keeps the default API URI.
        notNullOrEmpty(pAccount, "No Account.");
        notNullOrEmpty(pUsername, "No User name.");
        notNullOrEmpty(pPassword, "No Password.");
        // The egress URI is the default egress prefix with the account name appended directly,
        // with no separator added.
        final String egressUri = LIMELIGHT_DEFAULT_EGRESS_URI + pAccount;

        LimelightServiceConfig sessionConfig = LimelightService.getService().getConfig().clone();
        String apiUri = LIMELIGHT_DEFAULT_API_URI;
        // A null host or the one fixed host string compared here keeps the default API URI; any
        // other host is converted with Util.toApiUri.
        if (pApiHost != null && !"storage-gateway.cdn.example".equals(pApiHost)) {
            apiUri = Util.toApiUri(pApiHost);
        }
        sessionConfig.setApiUri(apiUri);
        sessionConfig.setEgressUri(egressUri);
        return new LimelightSession(sessionConfig, pUsername, pPassword);
    }

    /**
     * Create a new LimeLight session.
     *
     * @param pUri Limelight URI.
     * @param pUsername User name.
     * @param pPassword User password.
     * @throws InvalidRequestException if no account can be determined.
     */
    public static LimelightSession create(URI pUri, String pUsername, String pPassword) throws InvalidRequestException {
        // The URI's query options become properties, and the account, egress URI and API URI are
        // looked up among them.
        Properties uriProps = QueryOptions.withURI(pUri);
        LimelightServiceConfig cfg = LimelightService.getService().getConfig();

        String account = uriProps.getProperty(LIMELIGHT_URI_PARAM_ACCOUNT);
        // An egress URI given in the URI wins over the service config's egress URI; the account is
        // used only when neither supplies one.
        String egressUri = uriProps.getProperty(LIMELIGHT_URI_PARAM_EGRESS_URI, cfg.getEgressUri());
        String apiUri = uriProps.getProperty(LIMELIGHT_URI_PARAM_API_URI, cfg.getApiUri());

        // Fallback order: explicit egress parameter, then the configured egress URI, then default
        // prefix plus account. With all three missing, the login is rejected as
        // INVALID_LOGIN_PASSWORD.
        if (egressUri == null) {
            if (account == null) {
                throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD, "No Account.");
            }
            egressUri = LIMELIGHT_DEFAULT_EGRESS_URI + account;
        }

        LimelightServiceConfig sessionConfig = cfg.clone();
        sessionConfig.setApiUri(apiUri);
        sessionConfig.setEgressUri(egressUri);
        return new LimelightSession(sessionConfig, pUsername, pPassword);
    }

    /**
     * Only stores the settings and credentials; nothing touches the network until connect().
     */
    private LimelightSession(LimelightServiceConfig pSessionConfig, String pUsername, String pPassword) {
        LOG.info("Constructing Limelight Session...");
        mSessionConfig = pSessionConfig;
        mUsername = pUsername;
        mPassword = pPassword;
    }

    @Deprecated
    public LimelightServiceConfig getSessionConfig() {
        return getServiceConfig();
    }
    
    @Override
    public LimelightServiceConfig getServiceConfig() {
        return mSessionConfig;
    }
    
    public StorageSpec getStorageSpec() {
        return sLLNW_STORAGE_SPEC;
        
    }
    
    /**
     * Returns the same kind of handler as getRetryHandler, which is built anew from the session
     * config on each call.
     */
    @Override
    public LimelightRetryHandler getJobRetryHandler() {
        return getRetryHandler();
    }
    
    /**
     * Wraps the task with BaseJob.asCallable so the handler governs retries. A null task returns
     * null without running anything. A LimelightException is rethrown unchanged, and any other
     * Throwable, checked or not, becomes an UNKOWN LimelightException that keeps the failure as
     * its cause.
     */
    static <V> V executeWithRetry(final Callable<V> pTask, final LimelightRetryHandler pRetryHandler) throws LimelightException {
        if (pTask == null) {
            return null;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Execute with retry with: " +  pTask);
        }
        Callable<V> task = BaseJob.asCallable(pTask, pRetryHandler);
        try {
            return task.call();
        } catch (LimelightException e) {
            throw e;
        } catch (Throwable e) {
            // Unwraps one level so the cause points at the task's own failure rather than the
            // wrapping ExecutionException.
            if (e instanceof ExecutionException) {
                e = e.getCause();
            }
            throw new LimelightException(LimelightError.UNKOWN, "Error in executingWithRetry", e);
        }
    }

    public <V> V executeWithRetry(Callable<V> pTask) throws LimelightException {
        return executeWithRetry(pTask, getRetryHandler());
    }

    /**
     * Get the Limelight client.
     *
     * @return the Limelight client.
     */
    public LimelightClient getLimelightClient() {
        return mLimelightClient;
    }

    /**
     * Check if the Limelight client is connected.
     *
     * @throws LimelightException if not connected.
     */
    private void checkConnected() throws LimelightException {
        if (mLimelightClient == null) {
            throw new LimelightException(LimelightError.NOT_LOGGED_IN, "Limelight client is not connected.");
        }
    }
    private void httpRequestFinished(Long pTransferredSize) {
    }

    /**
     * The order matters. super.connect() runs first, then the client config is built, then the
     * user agent is set on the HTTP config before the factory creates the HttpClient, and only
     * then is the client created and login() called. A malformed URI surfaces as
     * INVALID_URI_SYNTAX.
     */
    @Override
    public void connect() throws Exception {
        super.connect(); 
        LimelightClientConfig clientConfig = null;
        try {
            clientConfig = mSessionConfig.buildClientConfig();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Connecting , api-uri: " + mSessionConfig.getApiUri()
                        + ", egress-uri: " + mSessionConfig.getEgressUri()
                        + ", client-api-uri: " + clientConfig.getApiUri()
                        + ", client-egress-uri: " + clientConfig.getEgressUri());
            }
        } catch (URISyntaxException ex) {
            LOG.warn("Cannot create limelight client config!", ex);
            throw new InvalidRequestException(TrapError.INVALID_URI_SYNTAX, "Cannot create limelight client config", ex);
        }
        HttpClientConfig httpConfig = mSessionConfig.getHttpConfig();
        httpConfig.setUserAgent(SOLRAFEN_HTTP_USER_AGENT);
        HttpClientFactory hcf = new HttpClientFactory(httpConfig);
        mHttpClient = hcf.createHttpClient(null, null);
        mLimelightClient = new LimelightClientImpl(mUsername, mPassword, clientConfig, mHttpClient);
        mLimelightClient.login();
    }

    /**
     * Returns true at once when there is no client, so repeated calls are harmless. Otherwise it
     * logs out, shuts down the pooled connections and clears the client so later checkConnected
     * calls fail, then returns the superclass result.
     */
    public boolean disconnect() {
        if (mLimelightClient == null) {
            return true;
        }
        LOG.info("Disconnecting.");
        mLimelightClient.logout();
        mHttpClient.getConnectionManager().shutdown();
        mLimelightClient = null;
        return super.disconnect();
    }

    /**
     * Any Throwable from checkConnected, not only the not-logged-in error, is reported as false.
     */
    public boolean isConnected() {
        try {
            checkConnected();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only the URI's path is used. A missing path gives null rather than an error, while any other
     * client error, including not being connected, is rethrown as an IOException carrying the
     * original as its cause.
     */
    public FileInfo getFileInfo(URI pUri) throws IOException {
        FileStats stats;
        try {
            checkConnected();
            stats = mLimelightClient.stat(pUri.getPath());
        } catch (LimelightException ex) {
            if (ex.getError() == LimelightError.PATH_NOT_FOUND) {
                return null;
            }
            IOException io = new IOException(ex.getMessage());
            io.initCause(ex);
            throw io;
        }
        return LimelightModelMapper.toFileInfo(stats);
    }
    
    /**
     * Browse tasks run on a thread pool whose size comes from the session config's maximum browse
     * thread count.
     */
    protected JobExecutor createBrowseExecutor() {
        return new ThreadedJobExecutor(-1, "limelight-browse-exe", mSessionConfig.getMaxBrowseThreadCount());
    }

    /**
     * Makes sure the browse executor exists before the browse session is built; the session
     * receives the current client, which is null when not connected.
     */
    public BrowseSession createBrowseSession() {
        getOrCreateBrowseExecutor(); 
        return new LimelightBrowseSession(mLimelightClient, getServiceConfig());
    }

    public RemoteSession.Capabilities getCapabilities() {
        return this;
    }

    public boolean hasMultipartUploadSupport() {
        return true;
    }

    /**
     * Synchronized on the class, so threads in different sessions still get distinct, increasing
     * ids.
     */
    private static synchronized int nextPerfId () { return sPerfInitId++; }
    /**
     * For example, with prefix "perf-put", thread "worker-1" and id 7 the tag is
     * "perf-put-worker-1-7".
     */
    String createPerformanceLogs(String pPrefix) {
        return pPrefix + "-" + Thread.currentThread().getName() + "-" + nextPerfId();
    }
    
    /**
     * A stream that is already a ProgressMonitoredIS is reused, so progress is not counted twice.
     * Any other stream is wrapped with a watcher expecting pSize bytes. The result of
     * prepareStreamMonitoring is cast back, so it must remain a ProgressMonitoredIS.
     */
    protected ProgressMonitoredIS prepareDataInputStream(long pSize, InputStream pInputStream) {
        ProgressMonitoredIS is = (pInputStream instanceof ProgressMonitoredIS)
                ? (ProgressMonitoredIS) pInputStream
                : new ProgressMonitoredIS(pInputStream, new ISProgressWatcher(pSize, createPerformanceLogs(PERF_PUT_LOG_PREFIX)));

        is =  (ProgressMonitoredIS)prepareStreamMonitoring(is, pSize);
        return is;
    }
    
    /**
     * Returns the earlier multipart upload to resume, or null when the caller must start a new
     * one. With checks on, it first rejects a directory at the path. A previous upload is deleted
     * when resume is not allowed, or else its state is reset for the given chunk size. Finally it
     * optionally deletes an existing file.
     */
    public Multipart prepareStartUpload(String pPath, boolean pAllowResume, boolean pUploadStartChecks,
            boolean pDeleteBeforeUpload, int pChunkSize)
            throws LimelightException, InvalidRequestException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("prepareStartUpload for [" + pPath + "] resume [" + pAllowResume + "]");
        }

        // Stat to check that the path does not point to a folder.
        FileStats stats = null;

        // With checks off, stats stays null, so the delete-before-upload step further down can
        // never run.
        if (pUploadStartChecks) {

            try {
                stats = mLimelightClient.stat(pPath);
                // An existing plain file passes; only a directory at the same path stops the
                // upload.
                if (stats.isDirectory()) {
                    throw new InvalidRequestException(
                            TrapError.PATH_ALREADY_EXISTS, "A directory exists with this path: " + pPath);
                }
            } catch (LimelightException ex) {
                // A missing path or missing parent just means nothing exists there yet, so the
                // upload can go ahead.
                if (ex.getError() == LimelightError.PATH_NOT_FOUND || ex.getError() == LimelightError.PARENT_PATH_NOT_FOUND) {
                    // Ignore
                } else {
                    throw ex;
                }
            }
        }

        // Checks previous upload (for that path) exists.
        Multipart partial = multipartGetUpload(pPath);
        if (partial != null) {
            LOG.info("Found previous upload " + partial);
            if (!pAllowResume) {
                LOG.info("Resume not allowed. Deleting previous upload " + partial);
                multipartDeleteUpload(partial);
                partial = null;
            } else {

                // resume.
                final ArrayList<MultipartPart> toBeReplaced = partial.getState().initUploadResume(pChunkSize);
                if (!toBeReplaced.isEmpty() && LOG.isDebugEnabled()) {
                    LOG.debug("Replaced parts: " + toBeReplaced);
                }
            }
        }

        // Deletes only when the stat above found a file and the caller asked for it; a failed
        // delete is ignored and the returned upload is unchanged.
        try {
            // Delete the existing file if requested.
            if (stats != null && pDeleteBeforeUpload) {
                deleteFile(pPath);
            }
        } catch (Exception e) {
            // ignored.
        }
        return partial;
    }

    /**
     * Serializes the state and stores it as an ordinary small object at pPath through the
     * byte-array upload, with no ACL and no last-modified time.
     */
    public void storePartialFile(String pPath, MultipartState pMultipartState) throws LimelightException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Storing multipart state [" + pMultipartState + "] in partial file [" + pPath + "]");
        }

        byte[] bytes = pMultipartState.asBytes();
        upload(pPath, bytes , null, null);
    }

    //
    // R/W.
    //

    public void upload(URI pUri, InputStream pInputStream, long pSize, Acl pAcl, Long pLastModified)
            throws LimelightException {
        // Only the path part of the URI is used as the object path.
        if (pUri == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }
        upload(pUri.getPath(), pInputStream, pSize, pAcl, pLastModified);
    }

    /**
     * Sends the whole byte array in one store request, without any progress monitoring. The
     * SHA-256 value the client returns is only logged.
     */
    public void upload(String pPath, byte[] pBytes, Acl pAcl, Long pLastModified) throws LimelightException {
        if (pPath == null || pPath.length() == 0) {
            throw new IllegalArgumentException("Null or empty path not allowed.");
        }

        if (pBytes == null) {
            throw new IllegalArgumentException("Null input stream not allowed.");
        }

        checkConnected();

        if (LOG.isInfoEnabled()) {
            LOG.info("Starting upload to [" + pPath + "] size [" + pBytes.length + "]");
        }

        // Ensure path exists parents
        mLimelightClient.createParentDir(pPath);
        // Checked again after the parent-folder request and before the store request.
        checkConnected();

        try {
            Chrono chrono = new Chrono();

            String sha256 = mLimelightClient.storeRawObject(
                    pPath,
                    pBytes,
                    null,
                    pLastModified);

            long duration = chrono.elapsedMillis();

            if (LOG.isInfoEnabled()) {
                LOG.info("Sent [" + pBytes.length + "] bytes to [" + pPath + "] in [" + duration + "ms] sha256 [" + sha256 + "]");
            }
        } finally {
            httpRequestFinished((long)pBytes.length);
        }
    }

    /**
     * Streams one object in a single request. The content type comes from the path's extension,
     * and the monitored stream is wrapped in a RepeatableRequestEntity of pSize bytes. Both the
     * caller's stream and the wrapper are closed in the finally block whether or not the store
     * succeeds, and errors from those closes are ignored.
     */
    public void upload(String pPath, InputStream pInputStream, long pSize, Acl pAcl, Long pLastModified)
            throws LimelightException {
        if (pPath == null || pPath.length() == 0) {
            throw new IllegalArgumentException("Null or empty path not allowed.");
        }

        if (pInputStream == null) {
            throw new IllegalArgumentException("Null input stream not allowed.");
        }

        checkConnected();

        if (LOG.isInfoEnabled()) {
            LOG.info("Starting upload to [" + pPath + "] size [" + pSize + "]");
        }

        // Ensure path exists parents
        mLimelightClient.createParentDir(pPath);
        ProgressMonitoredIS is = prepareDataInputStream(pSize, pInputStream);

        String contentType = MimeTypes.getInstance().getMimetype(pPath);
        checkConnected();
        
        try {
            Chrono chrono = new Chrono();

            String sha256 = mLimelightClient.storeRawObject(
                    pPath,
                    new RepeatableRequestEntity(pPath, is, contentType, pSize, mSessionConfig.getHttpConfig(), false),
                    null,
                    pLastModified);
            long duration = chrono.elapsedMillis();
            // A negative size means the length was unknown; for example, pSize -1 with 5,000 bytes
            // read makes the log and the finish call report 5000.
            if (pSize < 0l) {
                pSize = is.getBytesTransferred();
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Sent [" + pSize + "] bytes to [" + pPath + "] in [" + duration + "ms] sha256 [" + sha256 + "]");
            }
        } finally {
            try {
                pInputStream.close();
            } catch (Exception ignored) {
            }
            try {
                is.close();
            } catch (Exception ignored) {
            }
            httpRequestFinished(pSize);
        }
    }

    @Override
    public Void download(URI pUri, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws LimelightException {
        if (pUri == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }
        download(pUri.getPath(), null, pSrcOffset, pLength, pOutputStream);
        return null;
    }

    /**
     * Copies the object, or the requested range, into pOutputStream. Each pass opens a fresh
     * ranged stream and copies it fully. The loop ends when no length was requested, the requested
     * count is reached, or a pass reads nothing. Otherwise it asks for the rest: offset 100 and
     * length 1000 with 600 bytes read give a second pass at offset 700 with length 400.
     */
    public void download(String pPath, ISProgressWatcher pWatcher, Long pSrcOffset, Long pLength,
            OutputStream pOutputStream) throws LimelightException {
        checkConnected();

        long bytesRead = 0;

        try {
            Chrono chrono = new Chrono();
            boolean fullyRead = false;
            try {
                Long offset = pSrcOffset;
                Long length = pLength;
                ProgressMonitoredIS is = null;
                while (!fullyRead) {
                    long oldRead = bytesRead;
                    try {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("download  [" + pPath + "] offset [" + offset + "] len [" + length + "] os ["
                                + pOutputStream.hashCode() + "] read [" + bytesRead + "]");
                        }
                        is = getObjectInputStream(pPath, pWatcher, offset, length);
                        // A new 128 KiB (131,072-byte) copy buffer is allocated on each pass.
                        byte[] tmp = new byte[128 * 1024];
                        int count = 0;
                        while ((count = is.read(tmp)) >= 0) {
                            bytesRead += count;
                            pOutputStream.write(tmp, 0, count);
                        }
                    } catch (IOException ex) {
                        throw new LimelightException(
                            LimelightError.HTTP_TRANSPORT_ERROR, 
                            "Unable to read result of download [" + pPath + "] offset [" + offset + "]" 
                                + " len [" + length + "]", ex);
                    } finally {
                        // The wrapper and the stream it wraps are closed in separate try blocks,
                        // so a failure closing one does not skip the other.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception ignored) { }
                            try { 
                                is.getWrappedInputStream().close();
                            } catch (Exception ignored) { }
                        }
                    }
                    
                    // The oldRead == bytesRead test stops the loop when a pass makes no progress,
                    // so an empty response cannot make it loop forever.
                    fullyRead =  pLength == null ||  bytesRead == pLength || (oldRead == bytesRead);
                
                    if (!fullyRead)  {
                        // The recovery offset is based on the original start offset, not the last
                        // pass's offset, because bytesRead counts bytes from every pass.
                        offset = (pSrcOffset != null) ? pSrcOffset : 0;
                        LOG.warn("Incomplete read: path [" + pPath + "] offset [" + offset + "] len [" + length + "] read [" + bytesRead + "]");
                        try {
                               httpRequestFinished(bytesRead);
                        } catch (Throwable ignored) {}
                                 
                        // Try to recover
                        offset = offset + bytesRead;
                        length = pLength - bytesRead;
                    }
                }
            } finally {

                // The output stream is closed only after a complete read; when an exception
                // escapes, it is left open for the caller.
                if (fullyRead && pOutputStream != null) {
                    try {
                        pOutputStream.close();
                    } catch (Exception ex) {
                    }
                }                          
            }

            long duration = chrono.elapsedMillis();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Retrieved [" + pPath + "] with size [" + bytesRead + "] in [" + duration + " ms].");
            }
        } finally {
            httpRequestFinished(bytesRead);
        }
    }

    /**
     * Opens a ranged read and wraps it for progress monitoring. A zero length makes no server
     * request and yields an empty stream, and so does a null response. The watcher is sized from
     * the response's content length, which HttpEntity reports as negative when unknown.
     */
    protected ProgressMonitoredIS getObjectInputStream(String pPath, ISProgressWatcher pWatcher, Long pSrcOffset,
            Long pLength)
            throws LimelightException {
        if (pPath == null) {
            throw new IllegalArgumentException("Null path not allowed.");
        }

        if (pSrcOffset != null && pSrcOffset < 0L) {
            throw new IllegalArgumentException("Negative offset not allowed.");
        }

        if (pLength != null && pLength < 0L) {
            throw new IllegalArgumentException("Negative length not allowed.");
        }

        // Offset 0 with no length is the same as reading the whole object, so it is sent as a
        // plain, unranged request.
        if (pSrcOffset != null && pSrcOffset == 0L && pLength == null) {
            pSrcOffset = null;
        }

        HttpEntity response = null;
        // Only a null or positive length reaches the server.
        if (pLength == null || pLength > 0L) {
            response = mLimelightClient.getObjectRange(
                    pPath,
                    pSrcOffset,
                    pLength);
            if (response == null) {
                LOG.warn("No response received for object [" + pPath + "] off [" + pSrcOffset + "] len [" + pLength + "]");
            }
        }

        long length = (response == null) ? 0 : response.getContentLength();

        // A caller-supplied watcher is reused with its expected byte count updated; otherwise a
        // new one is created with a get-prefixed tag.
        if (pWatcher == null) {
            pWatcher = new ISProgressWatcher(length, createPerformanceLogs(PERF_GET_LOG_PREFIX));
        } else {
            pWatcher.setBytesToTransfer(length);
        }
        InputStream is = null;
        if (response == null) {
            is = new ByteArrayInputStream(new byte[0]);
        } else {
            try {
                is = response.getContent();
            } catch (Exception ex) {
                // Failure to obtain the response body is reported as a transport error carrying
                // the path.
                throw new LimelightException(LimelightError.HTTP_TRANSPORT_ERROR, pPath, ex);
            }
        }
        ProgressMonitoredIS pmis = new ProgressMonitoredIS(is, pWatcher);
        pmis = (ProgressMonitoredIS)prepareStreamMonitoring(pmis, length);

        return pmis;
    }

    // Multipart upload
    public boolean isMultipartUploadEnabled() {
        return mSessionConfig.isMultipartUploadEnabled();
    }

    /**
     * Creates the multipart upload on the server. If the parent folder is missing, it creates the
     * parent folders and tries exactly once more, and any other error is thrown as is. The new
     * state is then saved at once to the partial object (path plus the partial extension) so a
     * later multipartGetUpload can find and resume it.
     */
    public Multipart multipartStartUpload(String pPath, LimelightACL pAcl, long pLastModified)
            throws LimelightException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting multi-part upload to [" + pPath + "]");
        }

        checkConnected();

        MultipartUpload mp = null;
        try {
            mp = mLimelightClient.createMultipart(pPath, pLastModified);
        } catch (LimelightException e) {
            // handle special state (no parent)
            if (e.getError() != LimelightError.PARENT_PATH_NOT_FOUND) {
                throw e;
            }
            mLimelightClient.mkdirs(LimelightPaths.getParent(pPath));
            mp = mLimelightClient.createMultipart(pPath, pLastModified);
        }

        Multipart result = new Multipart(this, pPath, pPath + mSessionConfig.getPartialExtension(), mp);
        result.storePartialFile();
        if (LOG.isInfoEnabled()) {
            LOG.info("Multi-part upload successfully started to: " + result);
        }
        return result;
    }

    /**
     * Does not abort anything on the server. It only saves the current state to the partial
     * object, under the retry handler, so the upload can be resumed later. A null upload is
     * ignored.
     */
    public void multipartCancelUpload(final Multipart pUpload) throws LimelightException {
        if (pUpload == null) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Canceling multi-part upload " + pUpload);
        }

        executeWithRetry(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Checked inside the task, so each retry attempt fails while the session is
                // disconnected.
                checkConnected();
                pUpload.storePartialFile();
                return null;
            }
        });
    }

    /**
     * Aborts the upload on the server, then deletes its partial object, which deleteFile tolerates
     * being already gone. A null upload is ignored.
     */
    public void multipartDeleteUpload(Multipart pUpload) throws LimelightException {
        if (pUpload == null) {
            return;
        }

        checkConnected();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Deleting multi-part upload: " + pUpload);
        }
        try {
            mLimelightClient.abortMultipart(pUpload.getMultipartUpload());
        } catch (LimelightException ex) {
            // An upload the server no longer holds as open has nothing left to abort.
            if (ex.getError() != LimelightError.MULTIPART_ID_INVALID && ex.getError() != LimelightError.MULTIPART_STATE_INVALID) {
                throw ex;
            }
        }
        deleteFile(pUpload.getPath() + mSessionConfig.getPartialExtension());
    }

    /**
     * Retrieve a pending upload for the given path from its partial file.
     *
     * @param pPath path
     * @return the Multipart instance, or null if none can be read.
     */
    public Multipart multipartGetUpload(String pPath) throws LimelightException {
        checkConnected();
        String partial =  pPath + mSessionConfig.getPartialExtension();
        try {
            HttpEntity entity = mLimelightClient.getObjectRange(
                partial, 0L, mSessionConfig.getMaxPartialFileSize());

            byte[] bytes = EntityUtils.toByteArray(entity);
            MultipartState state =  MultipartState.readFrom(bytes);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Read multipart state [" + state + "] from partial file [" + partial + "]");
            }
            return new Multipart(this, pPath, partial, state);

        } catch (Exception ex) {
            // No readable multipart state file.
            LOG.info("Can't read pending multipart info for [" + partial + "]: " + ex);
        } 
        return null;
    }

    /**
     * Asks the server to complete the upload, then polls its status through the retry handler
     * until the state is final or the configured maximum wait has passed. A final state with a
     * non-zero code, or a non-successful state after the deadline, throws an ApiError. Only after
     * that is the partial object deleted, so a failed completion leaves the saved state in place.
     */
    public void multipartCompleteUpload(final MultipartUpload pUpload) throws LimelightException {
        checkConnected();
        
        mLimelightClient.completeMultipart(pUpload);
        // Wait for complete...
        if (LOG.isInfoEnabled()) {
            LOG.info("Waiting for status after multipart completed [" + pUpload + "]");
        }
        Chrono chrono = new Chrono();
        MultipartStatus status = null;
        int count = 0;

        Callable<MultipartStatus> call = new Callable<MultipartStatus>() {
            @Override
            public MultipartStatus call() throws LimelightException {
                return mLimelightClient.getMultipartStatus(pUpload);
            }
        };
        
        while (chrono.elapsedMillis() <=  mSessionConfig.getMultipartCompletionMaxWait()) {
            
            count++;

            status = executeWithRetry(call);
            if (!status.getState().isFinal()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Waiting for multipart completion... status is [" + status + "] for [" + pUpload + "] (count ["+ count +"]).");
                }
                    try {
                        // Backoff between polls: 200 ms after the first poll, 500 ms after polls 2
                        // to 4, then 1000 ms after each later poll.
                        long wait = count < 2 ? 200L : count < 5 ? 500L : 1000L;
                        Thread.sleep(wait);
                    } catch (Exception ignored) {
                    }
            } else {
                // A final state with a non-zero code means the server gave up; the message carries
                // the state, the code and any error text.
                if (status.getCode() != 0) {
                    String err = " with status [" + status.getState() + "], code [" + status.getCode() + "]";
                    if (status.getError() != null) {
                        err += " with error [" + status.getError() + "]";
                    }
                    throw new LimelightException.ApiError("Server failed to complete multipart upload [" + pUpload + "]" + err, "getMultipartStatus", status.getCode(), LimelightError.UNKOWN);  
                } 
                if (LOG.isInfoEnabled()) {                   
                    LOG.info("Success for multipartCompletion with state [" + status.getState() + "] for [" + pUpload + "], count [" + count + "]");
                }
                
                break;
            }
        }
        
        // Applies only once the deadline has passed without a SUCCESS state; the ordinal of the
        // last state is passed as the error code.
        if (chrono.elapsedMillis() > mSessionConfig.getMultipartCompletionMaxWait() && status.getState() != MultipartStatus.State.SUCCESS) {
            throw new LimelightException.ApiError("Timeout occurred after [" + chrono.elapsedTime(TimeUnit.MINUTES) + "] minutes, server failed to complete multipart [" + pUpload + "] status [" + status + "]", "getMultipartStatus", status.getState().ordinal(), LimelightError.UNKOWN);  
        }

        // Delete partial file.
        Callable<Void> del = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteFile(pUpload.getPath() +  mSessionConfig.getPartialExtension());
                return null;
            }
        };
        executeWithRetry(del);
    }

    /**
     * Uploads one part as application/octet-stream, using the upload's toString as the entity
     * name. The part number is checked before the null checks. It returns the part number with the
     * actual size, taken from the stream monitor when pSize is negative, and the finally block
     * closes both streams.
     */
    public MultipartPart multipartUploadPart(
            MultipartUpload pMultipartUpload,
            int pPartNumber,
            InputStream pInputStream,
            long pSize)
            throws LimelightException {
        if (pPartNumber < MINIMUM_PART_NUMBER) {
            throw new IllegalArgumentException("Part number must be >= 1");
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Starting upload of part ["+ pPartNumber + "] size [" + pSize + "] for " + pMultipartUpload);
        }

        if (pMultipartUpload == null) {
            throw new IllegalArgumentException("Null or empty multipart object not allowed.");
        }

        if (pInputStream == null) {
            throw new IllegalArgumentException("Null input stream not allowed.");
        }

        ProgressMonitoredIS is = prepareDataInputStream(pSize, pInputStream);
        checkConnected();
        try {
            Chrono chrono = new Chrono();
            String sha256 = mLimelightClient.storePart(
                pMultipartUpload,
                new RepeatableRequestEntity(pMultipartUpload.toString(), is, "application/octet-stream", pSize, mSessionConfig.getHttpConfig(), false),
                pPartNumber);

            long duration = chrono.elapsedMillis();

            if (pSize < 0l) {
                pSize = is.getBytesTransferred();
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Sent [" + pSize + "] bytes to [" + pMultipartUpload + "] in [" + duration + "ms] sha256 [" + sha256 + "]");
            }
            // This part record is built only after storePart returns; a failed store throws before
            // any record is made.
            return new MultipartPart(pPartNumber, pSize);
        } finally {
            try {
                pInputStream.close();
            } catch (Exception ignored) {
            }
            try {
                is.close();
            } catch (Exception ignored) {
            }
            checkConnected();
            httpRequestFinished(pSize);
        }
    }

    /**
     * Builds the handler from the session config's maximum job retry count each time it is called.
     */
    public LimelightRetryHandler getRetryHandler() {
        return LimelightRetryHandler.getInstance(mSessionConfig.getMaxJobsRetryCount());
    }

    /**
     * A file that is already missing counts as deleted and is only logged at debug level; any
     * other client error is logged as a warning and rethrown.
     */
    public void deleteFile(String pPath) throws LimelightException {
        checkConnected();
        LOG.info("Deleting file [" + pPath + "]...");

        try {
            mLimelightClient.deleteFile(pPath);
            if (LOG.isDebugEnabled()) {
                LOG.debug("File [" + pPath + "] deleted.");
            }
        } catch (LimelightException ex) {
            if (ex.getError() == LimelightError.PATH_NOT_FOUND) {
                LOG.debug("File [" + pPath + "] not deleted: does not exist.");
            } else {
                LOG.warn("Unable to delete [" + pPath + "]: " + ex);
                throw ex;
            }
        }
    }

}
