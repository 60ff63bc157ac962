package solrafen.transfer.proxy;

import solrafen.frameworks.job.JobExecutor;

/**
 * What the proxy sessions share: the executor of the transfer jobs.
 */
public class TrapServices {

    private final JobExecutor mTransferExecutor;

    public TrapServices(JobExecutor pTransferExecutor) {
        mTransferExecutor = pTransferExecutor;
    }

    public JobExecutor getTransferExecutor() {
        return mTransferExecutor;
    }

    public void shutdown() {
        mTransferExecutor.shutdown();
    }
}
