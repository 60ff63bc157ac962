package solrafen.frameworks.job;

/**
 * Waits for one job and hands on its result or its error.
 */
public class WaitForJob {

    private final AsJob<?> mJob;

    public WaitForJob(AsJob<?> pJob) {
        mJob = pJob;
    }

    /**
     * @return the job's result once it has ended
     * @throws Exception the job's error
     */
    public Object waitForResult() throws Exception {
        mJob.waitFor();
        Throwable error = mJob.getError();
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        return mJob.getResult();
    }

    public Object getResult() {
        return mJob.getResult();
    }
}
