/*
 * Job that prepares an upload to a destination URI by calling the session's prepareStartUpload
 * with the configured checks, delete option and chunk size. It uses the session's retry handler,
 * and every error it stores goes through LimelightErrors.translateToTrap. Its fields are protected
 * so MultipartUploadStart can reuse them with its own runImpl.
 */
package solrafen.clouds.limelight.job;

import solrafen.clouds.limelight.LimelightACL;
import solrafen.clouds.limelight.LimelightErrors;
import solrafen.clouds.limelight.LimelightSession;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadStart extends BaseTransferJob<Object> {

   static final Logger SLOG = LoggerFactory.getLogger(UploadStart.class);

   protected final LimelightSession mSession;
   protected final boolean mAllowResume;
   protected final boolean mUploadStartChecks;
   protected final boolean mDeleteBeforeUpload;
   protected final URI mDestURI;
   protected final LimelightACL mAcl;
   protected final int mChunkSize;

   public UploadStart(LimelightSession pSession, URI pURI, LimelightACL pAcl, boolean pResume,
                      boolean pUploadStartChecks, boolean pDeleteBeforeUpload, int pChunkSize) {
      super(-1);
      if (pSession == null) {
         throw new IllegalArgumentException("Null session not allowed.");
      }
      if (pURI == null) {
         throw new IllegalArgumentException("Null URI not allowed.");
      }

      mSession = pSession;
      mAllowResume = pResume;
      mUploadStartChecks = pUploadStartChecks;
      mDeleteBeforeUpload = pDeleteBeforeUpload;
      mChunkSize = pChunkSize;
      mDestURI = pURI;
      mAcl = pAcl;
   }

   @Override
   protected void initializeTransfer() throws Exception {
      super.initializeTransfer();
      setRetryHandler(mSession.getRetryHandler());
   }

   @Override
   protected void runImpl() throws Exception {
      // Resume is always passed as false here, unlike MultipartUploadStart, which passes
      // mAllowResume. The returned value is ignored, so getResult stays null.
      mSession.prepareStartUpload(mDestURI.getPath(), false, mUploadStartChecks, mDeleteBeforeUpload, mChunkSize);
   }

   @Override
   public Object getResult() {
      return null;
   }

   @Override
   protected void setError(Throwable pT) {
      // Each error recorded for this job, including one raised by a subclass's runImpl, is
      // translated before the base class stores it.
      super.setError(LimelightErrors.translateToTrap(pT));
   }

   @Override
   protected String getDescription() {
      return super.getDescription() + " for [" + mDestURI.getPath() + "]";
   }
}
