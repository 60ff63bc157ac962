/*
 * Job that completes a multipart upload once its part jobs are done. It blocks on a WaitForAll
 * over the part jobs, then asks the session to complete the upload, with the session's retry
 * handler installed at initialization. A failed part's error is rethrown unless the job was
 * cancelled. A retried attempt that gets 'already completed' from the session counts as success.
 */
package solrafen.clouds.limelight.job;

import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.client.LimelightError;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.model.Multipart;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartUploadFinish extends BaseTransferJob<Void> {

   private static final Logger LOG = LoggerFactory.getLogger(MultipartUploadFinish.class);

   private final LimelightSession mSession;
   private final Multipart mUpload;
   private final WaitForAll mWaitForParts;

   public MultipartUploadFinish(LimelightSession pSession, Multipart pUpload, AsJob<?>[] pJobs) {
      super(-2);
      if (pSession == null) {
         throw new IllegalArgumentException("Null session not allowed.");
      }
      if (pUpload == null) {
         throw new IllegalArgumentException("Null multipart upload not allowed.");
      }
      if (pJobs == null) {
         throw new IllegalArgumentException("Null job list not allowed.");
      }
      mSession = pSession;
      mUpload = pUpload;
      mWaitForParts = new WaitForAll(pJobs, true);
   }

   @Override
   protected void initializeTransfer() throws Exception {
      super.initializeTransfer();
      setRetryHandler(mSession.getRetryHandler());
   }


   @Override
   protected void runImpl() throws Throwable {
      // Blocks until the part jobs finish. hasCompleted then decides between completing the upload
      // and reporting a part error.
      mWaitForParts.run();
      if (mWaitForParts.hasCompleted()) {
         try {
            mSession.multipartCompleteUpload(mUpload.getMultipartUpload());
         } catch (LimelightException e) {
            // Only attempts after the first qualify; on the first attempt the same error is
            // rethrown.
            if (getAttemptCount() > 1 && e.getError() == LimelightError.MULTIPART_ALREADY_COMPLETED) {
               // On a retry the storage may already have processed an earlier attempt,
               // so 'already completed' is treated as success.
               LOG.warn("Assuming completed: storage reports 'already completed' for [" + mUpload + "]");
               return;
            }
            // Rethrow for caller/framework to deal with.
            throw e;
         }
      } else if (!isCancelled() && mWaitForParts.getError() != null) {
         // Reached only when the job is not cancelled. When it is cancelled, or no error is
         // recorded, runImpl returns without completing the upload.
         throw mWaitForParts.getError();
      }
   }

   @Override
   public Void getResult() {
      return null;
   }
   
   @Override
   protected String getDescription() {
      return super.getDescription() + " for [" + mUpload.getPath() + "]";
   }
}
