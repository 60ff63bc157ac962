/*
 * Decides whether a failed job may run again. Attempts beyond the configured maximum are refused,
 * and otherwise the throwable must be classed recoverable by LimelightErrors. Each decision is
 * logged. A static shared instance is reused while callers ask for the same maximum.
 */
package solrafen.clouds.limelight.job;

import solrafen.clouds.limelight.LimelightErrors;
import solrafen.frameworks.job.JobRetryHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limelight retry handler
 *
 */
public class LimelightRetryHandler implements JobRetryHandler {

   private static final Logger LOG = LoggerFactory.getLogger(LimelightRetryHandler.class);

   private static LimelightRetryHandler sDefault;

   private final int mMaxRetryCount;

   /**
    * Constructor.
    *
    * @param pMaxRetryCount Retry count.
    */
   public LimelightRetryHandler(int pMaxRetryCount) {
      mMaxRetryCount = pMaxRetryCount;
   }

   @Override
   public boolean retryRequest(Throwable pThrowable, int pExecCount) {
      // With a maximum of 3, exec count 3 may still retry if the error is recoverable, while exec
      // count 4 is refused whatever the error.
      if (pExecCount > mMaxRetryCount) {
         LOG.warn("Won't retry (exec count: " + pExecCount + ") after " + pThrowable);
         return false;
      }
      String msg = "exec count [" + pExecCount + "] error [" + pThrowable.getClass() + "]";
      if (pThrowable.getCause() != null) {
         msg += " cause [" + pThrowable.getCause().getClass().getName() + "]";
      }
      if (LimelightErrors.isRecoverable(pThrowable)) {
         if (LOG.isInfoEnabled()) {
            LOG.info("Will retry: " + msg);
         }
         return true;
      }
      LOG.warn("Won't retry: " + msg);
      return false;
   }


   /**
    * Get instance.
    *
    * @param pMaxRetryCount Retry count.
    * @return instance.
    */
   public static LimelightRetryHandler getInstance(int pMaxRetryCount) {
      // The field is read once into a local. A request with a different count replaces the shared
      // instance, so alternating counts build a new handler each time.
      LimelightRetryHandler def = sDefault;
      if (def != null && def.mMaxRetryCount == pMaxRetryCount) {
         return def;
      }
      def = new LimelightRetryHandler(pMaxRetryCount);
      sDefault = def;
      return def;
   }
}
