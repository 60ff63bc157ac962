/*
 * Starts or resumes a multipart upload. The session first checks the destination path for an
 * upload to continue, and only when it returns none is a new multipart started with the ACL and
 * last-modified time.
 */
package solrafen.clouds.limelight.job;

import solrafen.clouds.limelight.LimelightACL;
import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.model.Multipart;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartUploadStart extends UploadStart {

   private static final Logger LOG = LoggerFactory.getLogger(MultipartUploadStart.class);

   private final long mLastModified;
   /**
    * Volatile so a thread calling getResult sees the multipart written by runImpl. It is null
    * until runImpl sets it.
    */
   private volatile Multipart mResult;

   public MultipartUploadStart(LimelightSession pSession, URI pURI, LimelightACL pACL,
                               boolean pResume, boolean pUploadStartChecks, boolean pDeleteBeforeUpload,
                               int pChunkSize, long pLastModified) {
      super(pSession, pURI, pACL, pResume, pUploadStartChecks, pDeleteBeforeUpload, pChunkSize);
      mLastModified = pLastModified;
   }

   @Override
   protected void runImpl() throws Exception {
      String path = mDestURI.getPath();
      // Passes mAllowResume here; a non-null result is an existing upload to continue.
      mResult = mSession.prepareStartUpload(path, mAllowResume, mUploadStartChecks, mDeleteBeforeUpload, mChunkSize);
      if (mResult == null) {
         mResult = mSession.multipartStartUpload(path, mAcl, mLastModified);
      } else {
         LOG.info("Resuming multipart upload " + mResult);
      }
   }

   @Override
   public Multipart getResult() {
      return mResult;
   }

}
