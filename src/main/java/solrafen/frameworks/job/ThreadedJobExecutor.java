package solrafen.frameworks.job;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on at most a given number of named threads, in the order they come in.
 */
public class ThreadedJobExecutor implements JobExecutor {

    private final ThreadPoolExecutor mExecutor;

    /**
     * @param pIdleSeconds seconds after which an idle thread ends; negative: threads stay until shutdown
     * @param pName the prefix of the thread names
     * @param pMaxThreads the most threads that run jobs at once
     */
    public ThreadedJobExecutor(int pIdleSeconds, final String pName, int pMaxThreads) {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable pRunnable) {
                Thread thread = new Thread(pRunnable, pName + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        mExecutor = new ThreadPoolExecutor(pMaxThreads, pMaxThreads, Math.max(1, pIdleSeconds), TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), factory);
        mExecutor.allowCoreThreadTimeOut(pIdleSeconds >= 0);
    }

    public void execute(AsJob<?> pJob) {
        mExecutor.execute(pJob);
    }

    public void shutdown() {
        mExecutor.shutdown();
    }
}
