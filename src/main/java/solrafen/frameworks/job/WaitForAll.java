package solrafen.frameworks.job;

/**
 * Waits until every job of a list has ended.
 */
public class WaitForAll implements Runnable {

    private final AsJob<?>[] mJobs;
    private final boolean mCancelOnError;
    private volatile Throwable mWaitError;

    /**
     * @param pJobs the jobs to wait for
     * @param pCancelOnError cancel all the jobs when the wait, which goes through them in list order,
     *        reaches one that failed; a failure is seen only once every job before it has ended
     */
    public WaitForAll(AsJob<?>[] pJobs, boolean pCancelOnError) {
        mJobs = pJobs;
        mCancelOnError = pCancelOnError;
    }

    public void run() {
        try {
            for (AsJob<?> job : mJobs) {
                job.waitFor();
                if (mCancelOnError && job.getError() != null) {
                    for (AsJob<?> other : mJobs) {
                        other.cancel();
                    }
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            mWaitError = new WaitForException("Interrupted while waiting for jobs");
        }
    }

    /**
     * @return true when every job completed
     */
    public boolean hasCompleted() {
        if (mWaitError != null) {
            return false;
        }
        for (AsJob<?> job : mJobs) {
            if (!job.hasCompleted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the error of the first failed job in list order, or null
     */
    public Throwable getError() {
        for (AsJob<?> job : mJobs) {
            if (job.getError() != null) {
                return job.getError();
            }
        }
        return mWaitError;
    }

    /**
     * A wait that did not end with the expected result.
     */
    public static class WaitForException extends Exception {
        private static final long serialVersionUID = 1L;

        public WaitForException(String pMessage) {
            super(pMessage);
        }
    }
}
