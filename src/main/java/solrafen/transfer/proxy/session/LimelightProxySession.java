/*
 * Connects this proxy session to a Limelight remote session and supplies an upload strategy that
 * runs either single-put or multipart writes. The remote session is built from the session key's
 * URI and credentials. createUploadStrategy wraps the transfer, that session, the transfer's
 * executor and any gathering upload in the inner strategy. Part writes, the multipart finalizer,
 * abort and cancel all take the strategy's resume info cast to Multipart.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.limelight.LimelightErrors;
import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.job.MultipartUploadFinish;
import solrafen.clouds.limelight.job.MultipartUploadStart;
import solrafen.clouds.limelight.job.UploadStart;
import solrafen.clouds.limelight.model.Multipart;
import solrafen.clouds.limelight.proc.UploadFile;
import solrafen.clouds.limelight.proc.UploadMultipartPart;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimelightProxySession extends BaseProxySession {
    private final static Logger LOG = LoggerFactory.getLogger(LimelightProxySession.class);
    private static final String SESSION_NAME = "limelight";

    public LimelightProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties)
    throws InvalidRequestException {
        super(pTrapServices, pKey, pConfig, pProperties);
        // The level check means the config string is only concatenated when debug output is
        // enabled.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Initialized limelight proxy session with config [" + pConfig + "]");
        }
    }

    protected String getSessionName() {
        return SESSION_NAME;
    }

    @Override
    protected LimelightSession createRemoteSession(SessionKey pKey)
    throws InvalidRequestException {
        // The access id and secret key both come from the session key, and the key's URI becomes
        // the endpoint.
        UserNfo usrnfo = new UserNfo(pKey);
        return LimelightSession.create(pKey.getURI(), usrnfo.getAccessId(), usrnfo.getSecretKey());
    }

    @Override
    protected LimelightSession getRemoteSession() {
        // Narrows the base session type so the Limelight-specific calls below need no cast of
        // their own.
        return (LimelightSession)super.getRemoteSession();
    }

    protected ErrorTranslator getErrorTranslator() {
        // The write calls built in the inner strategy receive this same translator.
        return LimelightErrors.TRANSLATOR;
    }

    private static URI toUri(TrapTransfer pTransfer) {
        return pTransfer.getURI();
    }

    @Override
    protected void verifyConfiguredUpload(TrapTransfer pTransfer) {
        // Base checks run first. Then any transfer carrying a section is refused, so only
        // whole-object uploads get through.
        super.verifyConfiguredUpload(pTransfer);
        if (pTransfer.getTransferSection() != null) {
            throw new IllegalArgumentException("Parallel transfers not supported for Limelight.");
        }
    }

    protected UploadStrategy createUploadStrategy(ConfiguredUpload pUpload) {
        TrapTransfer transfer = pUpload.getTransfer();
        return new LimelightUploadStrategy(transfer, getRemoteSession(),
            getTransferExecutor(transfer), pUpload.getGatheringUpload());
    }

    /**
     * It is an inner, non-static class so its methods can call the enclosing session's
     * getErrorTranslator.
     */
    class LimelightUploadStrategy extends UploadStrategy {
        LimelightUploadStrategy(TrapTransfer pTransfer, LimelightSession pSession, JobExecutor pExecutor,
                                GatheringUpload pGathering) {
            super(pTransfer, pSession, pExecutor, pGathering);
        }

        @Override
        protected LimelightSession getRemoteSession() {
            return (LimelightSession)super.getRemoteSession();
        }

        @Override
        protected UploadStart createUploadStarter() {
            TrapTransfer transfer = getTransfer();
            // A transfer with a section fails here, before any start job is created.
            if (transfer.getTransferSection() != null) {
                throw new IllegalArgumentException("Parallel upload not [yet] supported");
            }

            // MULTIPART and DYNAMIC build the same multipart starter. Any other policy value
            // throws.
            switch(transfer.getUploadPolicy()) {
            case SINGLE_PUT:
                return new UploadStart(getRemoteSession(), toUri(getTransfer()), null, getTransfer().isAllowResume(),
                    getTransfer().isUploadStartChecksEnabled(), getTransfer().isDeleteBeforeUploadEnabled(),
                    getTransfer().getChunkSize());
            case MULTIPART:
                // fall through is OK here.
            case DYNAMIC:
                return new MultipartUploadStart(getRemoteSession(), toUri(transfer), null,
                    transfer.isAllowResume(), getTransfer().isUploadStartChecksEnabled(),
                    getTransfer().isDeleteBeforeUploadEnabled(),
                    (getGatheringUpload() == null ? transfer.getChunkSize() : -1),
                    (transfer.getTimeStamps() == null ? 0L : transfer.getTimeStamps().getLastModifiedTime()));
            default:
                    throw new IllegalArgumentException("Unknown upload policy [" + getTransfer().getUploadPolicy() +"]");
            }
        }

        protected WriteCall<?> createWriteFileCall(long pLength) {
            // Missing timestamps give null here, not the 0L the multipart starter uses.
            Long lastMod = getTransfer().getTimeStamps() == null ? null : getTransfer().getTimeStamps().getLastModifiedTime();
            return new UploadFile(getRemoteSession(), getErrorTranslator(), toUri(getTransfer()), pLength, null, lastMod);
        }

        protected WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength) {
            // The part offset is not passed on. Only the part index, the part length and the
            // multipart resume info reach the call.
            return new UploadMultipartPart(getRemoteSession(), getErrorTranslator(),
                (Multipart)getResumeInfo(), pPartIndex, pPartLength);
        }

        protected AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs) {
            // The finish job receives every part write job together with the multipart resume
            // info.
            return new MultipartUploadFinish(getRemoteSession(), (Multipart)getResumeInfo(), pJobs);
        }

        protected void abortMultipartUpload() throws Exception {
            Multipart mp = (Multipart)getResumeInfo();
            // Without resume info there is nothing to delete. Otherwise the file at the multipart
            // path, suffixed with the service's partial extension, is removed.
            if (mp != null) {
                getRemoteSession().deleteFile(mp.getPath() +
                    getRemoteSession().getServiceConfig().getPartialExtension());
            }
        }

        protected void cancelUpload() throws Exception {
            // The resume info is handed to the remote cancel as it is, with no null check here.
            getRemoteSession().multipartCancelUpload((Multipart)getResumeInfo());
        }
    }

}
