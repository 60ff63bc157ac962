package solrafen.frameworks.job;

/**
 * Decides whether a failed attempt of a job runs again.
 */
public interface JobRetryHandler {

    /**
     * @param pThrowable the error of the attempt
     * @param pExecCount the number of attempts made so far, from 1
     * @return true to run another attempt
     */
    boolean retryRequest(Throwable pThrowable, int pExecCount);
}
