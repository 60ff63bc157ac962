/*
 * Waits for a MultipartUploadStart job and returns its multipart. A null result becomes a
 * WaitForException whose message includes getResult().
 */
package solrafen.clouds.limelight.job;

import solrafen.clouds.limelight.model.Multipart;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.job.WaitForJob;

public class WaitForMultipartUpload extends WaitForJob {

   WaitForMultipartUpload(MultipartUploadStart pUploadStart) {
      super(pUploadStart);
   }

   Multipart waitFor() throws Exception {
      Multipart result = (Multipart) waitForResult();
      // Null means the start job produced no multipart, for example because it did not run.
      if (result == null) {
         throw new WaitForAll.WaitForException("Upload start not executed: " + getResult());
      }
      return result;
   }

}
