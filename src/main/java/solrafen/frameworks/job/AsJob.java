package solrafen.frameworks.job;

/**
 * A job that runs once and can be waited for.
 */
public interface AsJob<T> extends Runnable {

    /**
     * Blocks until the job has ended: completed, failed, or cancelled before it ran.
     */
    void waitFor() throws InterruptedException;

    /**
     * A job not yet started will not run; a running one makes no further attempt.
     */
    void cancel();

    boolean isCancelled();

    /**
     * @return true when the job ran to its end without an error
     */
    boolean hasCompleted();

    Throwable getError();

    T getResult();
}
