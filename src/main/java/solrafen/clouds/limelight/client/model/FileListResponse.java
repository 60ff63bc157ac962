package solrafen.clouds.limelight.client.model;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * List/glob response data
 *
 */
public class FileListResponse {

   /**
    * Starts empty and getList returns this list itself, so callers fill or change it in place.
    */
   private ArrayList<FileObject> mList = new ArrayList<>();
   private int mCode;
   /**
    * Stored as given; a null cookie prints as "null" in toString.
    */
   private BigInteger mCookie;

   /**
    * Create new {@link FileListResponse} with the given code and cookie.
    *
    * @param pCode             Response code.
    * @param pCookie           Response cookie.
    */
   public FileListResponse(int pCode, BigInteger pCookie) {
      mCode = pCode;
      mCookie = pCookie;
   }

   /**
    * Get list of file objects.
    *
    * @return   List of files.
    */
   public ArrayList<FileObject> getList() {
      return mList;
   }

   @Override
   public String toString() {
      return "code [" + mCode + "] cookie [" + mCookie + "] files " + mList;
   }

   /**
    * Get response code.
    *
    * @return   Response code.
    */
   public int getCode() {
      return mCode;
   }

   /**
    * Get response cookie.
    *
    * @return   Cookie.
    */
   public BigInteger getCookie() {
      return mCookie;
   }
}
