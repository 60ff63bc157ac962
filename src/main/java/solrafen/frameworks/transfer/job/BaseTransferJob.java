package solrafen.frameworks.transfer.job;

import solrafen.frameworks.job.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job of a transfer: the upload start, a part, or the upload finish.
 */
public abstract class BaseTransferJob<T> extends BaseJob<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseTransferJob.class);

    public static final int UPLOAD_START = -1;
    public static final int UPLOAD_FINISH = -2;

    private final int mIndex;

    /**
     * @param pIndex -1 for the upload start, -2 for the finish, else the part index
     */
    protected BaseTransferJob(int pIndex) {
        mIndex = pIndex;
    }

    /**
     * Runs once, before the first attempt.
     */
    protected void initializeTransfer() throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Initializing " + getDescription());
        }
    }

    @Override
    protected final void prepare() throws Exception {
        initializeTransfer();
    }

    @Override
    protected abstract void runImpl() throws Throwable;

    public abstract T getResult();

    protected String getDescription() {
        switch (mIndex) {
        case UPLOAD_START:
            return "Upload start";
        case UPLOAD_FINISH:
            return "Upload finish";
        default:
            return "Transfer part [" + mIndex + "]";
        }
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
