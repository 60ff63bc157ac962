package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.job.WaitForJob;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.UploadResume;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The upload engine: runs the start job of a back end, then one write job for the whole file
 * (SINGLE_PUT) or a write job a part from the resume point and the finish job (MULTIPART,
 * DYNAMIC), all on the transfer executor. On a failure the upload is kept for a resume when the
 * transfer allows it, else aborted.
 */
public abstract class UploadStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(UploadStrategy.class);

    private final TrapTransfer mTransfer;
    private final AbstractConnector<?, ?> mSession;
    private final JobExecutor mExecutor;
    private final GatheringUpload mGatheringUpload;
    private volatile Object mResumeInfo;

    protected UploadStrategy(TrapTransfer pTransfer, AbstractConnector<?, ?> pSession, JobExecutor pExecutor,
                             GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mSession = pSession;
        mExecutor = pExecutor;
        mGatheringUpload = pGatheringUpload;
    }

    protected AbstractConnector<?, ?> getRemoteSession() {
        return mSession;
    }

    protected TrapTransfer getTransfer() {
        return mTransfer;
    }

    protected GatheringUpload getGatheringUpload() {
        return mGatheringUpload;
    }

    /**
     * @return the result of the start job: for a multipart upload, where it resumes
     */
    protected Object getResumeInfo() {
        return mResumeInfo;
    }

    protected abstract BaseTransferJob<?> createUploadStarter();

    protected abstract WriteCall<?> createWriteFileCall(long pLength);

    protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    protected abstract void abortMultipartUpload() throws Exception;

    protected abstract void cancelUpload() throws Exception;

    /**
     * Uploads the file to the transfer's URI.
     */
    public void upload(File pSource) throws Exception {
        long size = pSource.length();
        try {
            mResumeInfo = runAndWait(createUploadStarter());
            if (mTransfer.getUploadPolicy() == TrapTransfer.UploadPolicy.SINGLE_PUT) {
                runAndWait(writeJob(0, createWriteFileCall(size), pSource, 0, size));
            } else {
                uploadParts(pSource, size);
            }
        } catch (Exception ex) {
            LOG.warn("Upload to [" + mTransfer.getURI().getPath() + "] failed: " + ex);
            try {
                if (mTransfer.isAllowResume()) {
                    cancelUpload();
                } else {
                    abortMultipartUpload();
                }
            } catch (Exception cleanup) {
                ex.addSuppressed(cleanup);
            }
            throw ex;
        }
    }

    private void uploadParts(File pSource, long pSize) throws Exception {
        UploadResume<?> resume = (UploadResume<?>) mResumeInfo;
        long chunk = getPartSize(pSize);
        int index = resume.getLowestPartId();
        long offset = resume.getLowestContiguousByte();
        List<BaseWriteJob<?>> jobs = new ArrayList<BaseWriteJob<?>>();
        // An empty file still gets its one (empty) part.
        while (offset < pSize || (offset == 0 && jobs.isEmpty())) {
            long length = Math.min(chunk, pSize - offset);
            jobs.add(writeJob(index, createWritePartCall(index, offset, length), pSource, offset, length));
            index++;
            offset += length;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Uploading [" + jobs.size() + "] parts of [" + chunk + "] bytes from part index ["
                + resume.getLowestPartId() + "] to [" + resume.getPath() + "]");
        }
        BaseWriteJob<?>[] parts = jobs.toArray(new BaseWriteJob<?>[jobs.size()]);
        for (BaseWriteJob<?> part : parts) {
            mExecutor.execute(part);
        }
        runAndWait(createMultipartFinalizer(parts));
        for (BaseWriteJob<?> part : parts) {
            if (!part.hasCompleted()) {
                throw new WaitForAll.WaitForException("Part not transferred: " + part);
            }
        }
    }

    /**
     * The chunk size, or the whole file when there is none; DYNAMIC makes the parts larger, in
     * whole chunks, when more than the storage's part count would be needed.
     */
    private long getPartSize(long pSize) {
        long chunk = mTransfer.getChunkSize() > 0 ? mTransfer.getChunkSize() : Math.max(pSize, 1);
        StorageSpec spec = mSession.getStorageSpec();
        long parts = (pSize + chunk - 1) / chunk;
        if (mTransfer.getUploadPolicy() == TrapTransfer.UploadPolicy.DYNAMIC && spec.isDynamicPartAllowed()
            && parts > spec.getMaximumPartCount()) {
            chunk *= (parts + spec.getMaximumPartCount() - 1) / spec.getMaximumPartCount();
        }
        return chunk;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private BaseWriteJob<?> writeJob(int pIndex, WriteCall<?> pCall, File pSource, long pOffset, long pLength) {
        return new BaseWriteJob(pIndex, pCall, mSession.getJobRetryHandler(), pSource, pOffset, pLength);
    }

    private Object runAndWait(AsJob<?> pJob) throws Exception {
        mExecutor.execute(pJob);
        return new WaitForJob(pJob).waitForResult();
    }
}
