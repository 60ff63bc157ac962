package solrafen.frameworks.job;

/**
 * Runs jobs.
 */
public interface JobExecutor {

    void execute(AsJob<?> pJob);

    /**
     * Runs the jobs already handed in and takes no more.
     */
    void shutdown();
}
