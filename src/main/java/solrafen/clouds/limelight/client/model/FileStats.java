package solrafen.clouds.limelight.client.model;

/**
 * Stats of a file.
 *
 */
public class FileStats {

   /**
    * Storage error code; read it before relying on the directory flag or the other fields, as the
    * accessor docs say.
    */
   private final int mCode;
   private final boolean mIsDir;
   private final long mUID;
   private final long mGID;
   private final long mCtime;
   private final long mMtime;
   private final long mSize;
   private final int mState;


   /**
    * Create new {@link FileStats} with the supplied fields.
    *
    * @param pCode    Storage error code.
    * @param pIsDir   Flag if directory or not.
    * @param pUID     File UID.
    * @param pGID     File GID.
    * @param pCtime   File creation timestamp.
    * @param pMtime   File modified timestamp.
    * @param pSize    File size.
    * @param pState   File state
    */
   public FileStats(int pCode, boolean pIsDir, long pUID, long pGID,
                    long pCtime, long pMtime, long pSize, int pState) {
      mCode = pCode;
      mIsDir = pIsDir;
      mUID = pUID;
      mGID = pGID;
      mCtime = pCtime;
      mMtime = pMtime;
      mSize = pSize;
      mState = pState;
   }

   /**
    * Get response code.
    *
    * @return  Response code.
    */
   public int getCode() {
      return mCode;
   }

   /**
    * Is this a directory.
    * See {@link #isFile()} and {@link #getCode()} to check success status.
    *
    * @return {@code true} if this is a directory.
    */
   public boolean isDirectory() {
      return mIsDir;
   }

   /**
    * Is this a file.
    * See {@link #isDirectory()} and {@link #getCode()} to check success status.
    *
    * @return {@code true} if this is a file.
    */
   public boolean isFile() {
      // Always the opposite of isDirectory, so even a failed lookup reports one of the two.
      return !mIsDir;
   }

   /**
    * Get file UID.
    *
    * @return File UID.
    */
   public long getUID() {
      return mUID;
   }

   /**
    * Get file GID.
    *
    * @return GID.
    */
   public long getGID() {
      return mGID;
   }

   /**
    * Get file creation time.
    *
    * @return ctime.
    */
   public long getCtime() {
      return mCtime;
   }

   /**
    * Get file modification time.
    *
    * @return mtime.
    */
   public long getMtime() {
      return mMtime;
   }

   /**
    * Get file size.
    *
    * @return size.
    */
   public long getSize() {
      return mSize;
   }

   /**
    * Get file state
    *
    * @return state.
    */
   public int getState() {
      return mState;
   }

   @Override
   public String toString() {
      // Both timestamps go through ModelHelper.formatTs, which shows Long.MIN_VALUE as "n/a" and
      // otherwise reads the value as milliseconds since the epoch.
      return " code [" + mCode + "] UID [" + mUID + "] GID [" + mGID + "] ctime [" + ModelHelper.formatTs(mCtime)
             + "] mtime [" + ModelHelper.formatTs(mMtime) + "] size [" + mSize + "] state [" + mState + "]";
   }
}
