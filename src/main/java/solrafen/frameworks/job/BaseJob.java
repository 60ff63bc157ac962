package solrafen.frameworks.job;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job whose failed attempts run again while its retry handler agrees. Attempts are counted from
 * 1; the error of the last attempt is kept.
 */
public abstract class BaseJob<T> implements AsJob<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseJob.class);

    private final CountDownLatch mEnded = new CountDownLatch(1);
    private volatile JobRetryHandler mRetryHandler;
    private volatile int mAttemptCount;
    private volatile boolean mCancelled;
    private volatile boolean mCompleted;
    private volatile Throwable mError;

    /**
     * One attempt of the job.
     */
    protected abstract void runImpl() throws Throwable;

    /**
     * Runs once, before the first attempt; a failure ends the job with that error.
     */
    protected void prepare() throws Exception {
    }

    public final void run() {
        try {
            if (mCancelled) {
                return;
            }
            prepare();
            while (true) {
                mAttemptCount++;
                try {
                    runImpl();
                    mCompleted = true;
                    return;
                } catch (Throwable t) {
                    JobRetryHandler handler = mRetryHandler;
                    if (mCancelled || handler == null || !handler.retryRequest(t, mAttemptCount)) {
                        throw t;
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Attempt [" + mAttemptCount + "] of [" + this + "] failed, retrying: " + t);
                    }
                }
            }
        } catch (Throwable t) {
            setError(t);
        } finally {
            mEnded.countDown();
        }
    }

    public void waitFor() throws InterruptedException {
        mEnded.await();
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean hasCompleted() {
        return mCompleted;
    }

    public Throwable getError() {
        return mError;
    }

    protected void setError(Throwable pError) {
        mError = pError;
    }

    protected void setRetryHandler(JobRetryHandler pRetryHandler) {
        mRetryHandler = pRetryHandler;
    }

    protected int getAttemptCount() {
        return mAttemptCount;
    }

    /**
     * The same retry loop round a callable: the exception of the last attempt is thrown as it is.
     */
    public static <V> Callable<V> asCallable(final Callable<V> pTask, final JobRetryHandler pRetryHandler) {
        return new Callable<V>() {
            @Override
            public V call() throws Exception {
                for (int count = 1;; count++) {
                    try {
                        return pTask.call();
                    } catch (Exception ex) {
                        if (pRetryHandler == null || !pRetryHandler.retryRequest(ex, count)) {
                            throw ex;
                        }
                    }
                }
            }
        };
    }
}
