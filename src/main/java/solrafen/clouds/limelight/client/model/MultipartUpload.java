/*
 * Holds the multipart id and destination path of an upload, plus a part count that, unlike the id
 * and path, can change after construction and stays 0 until setNumParts is called.
 */
package solrafen.clouds.limelight.client.model;

public class MultipartUpload {
   private final String mMultipartId;
   private final String mPath;
   private int mNumParts;

   public MultipartUpload(String pMultipartId, String pPath) {
      mMultipartId = pMultipartId;
      mPath = pPath;
   }

   public String getMultipartId() {
      return mMultipartId;
   }

   public String getPath() {
      return mPath;
   }
   
   public void setNumParts(int pNumParts) {
      mNumParts = pNumParts;
   }

   public int getNumParts() {
      return mNumParts;
   }

   @Override
   public String toString() {
      return "mpid [" + mMultipartId + "] path [" + mPath + "] numparts [" + mNumParts + "]";
   }

}
