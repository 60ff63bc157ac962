package solrafen.clouds.limelight.client.model;

/**
 * Server side status of a multipart upload.
 *
 */
public class MultipartStatus {

   /**
    * Multipart upload state.
    */
   public static enum State {
      /**
       * The first nine constants match the piece states in name and order, so codes 0 to 8 decode
       * to the same names in both enums.
       */
      UNKOWN(false),
      NEW(false),
      READY(false),
      COMPLETE(false),
      MERGE(false),
      JOIN(false),
      SUCCESS(true),
      CLEANUP(false),
      DELETED(true),
      ERROR(true),
      ABORT(false),
      EXPIRED(true),
      FAILED(true)
      ;

      /**
       * True only for SUCCESS, DELETED, ERROR, EXPIRED and FAILED; ABORT and CLEANUP are not
       * final.
       */
      private final boolean mFinal;

      State(boolean pFinal) {
         mFinal = pFinal;
      }

      /**
       * Check if this is final state.
       *
       * @return {@code true} if this is final state.
       */
      public boolean isFinal() {
         return mFinal;
      }

      /**
       * Convert numeric state code to enum by its position.
       *
       * @param pState  Limelight numeric multipart state.
       * @return Enum multipart state.
       */
      public static State from(int pState) {
         // Codes map by declaration order: 0 is UNKOWN, 6 SUCCESS, 12 FAILED. Adding or reordering
         // constants shifts every decoded code.
         if (pState < 0 || pState >= values().length) {
            // Out of range codes map to UNKOWN
            return UNKOWN;
         }
         return values()[pState];
      }
   }

   private final int mCode;
   private final String mMpid;
   private final String mPath;
   private final long mCreated;
   private final State mState;
   private final String mError;
   private final int mNumpieces;
   /**
    * Stored unscaled; getMtime multiplies by 1000, so a stored 5 is returned as 5000.
    */
   private final long mMtime;


   /**
    * Create new status instance.
    *
    * @param pCode           Response error code.
    * @param pMpid           Multipart Id.
    * @param pPath           Multipart path.
    * @param pCreated        Multipart creation timestamp.
    * @param pMtime          Multipart modified timestamp.
    * @param pState          Multipart state, see {@link State}.
    * @param pError          Multipart error message.
    * @param pNumpieces      Number of pieces originally expected.
    */
   public MultipartStatus(int pCode, String pMpid, String pPath, long pCreated, long pMtime, 
                          State pState, String pError, int pNumpieces) {
      // Nothing is checked here; when the code is non-zero, mpid and path may not be meaningful.
      mCode = pCode;
      mMpid = pMpid;
      mPath = pPath;
      mCreated = pCreated;
      mMtime = pMtime;
      mState = pState;
      mError = pError;
      mNumpieces = pNumpieces;
   }

   /**
    * Get error code from response.
    *
    * @return Error code in response.
    */
   public int getCode() {
      return mCode;
   }

   /**
    * Get found multipart Id.
    * Note: Do NOT trust this if {@link #getCode()} is not 0!
    *
    * @return Multipart Id.
    */
   public String getMpid() {
      return mMpid;
   }

   /**
    * Get multipart path.
    * Note: Do NOT trust this if {@link #getCode()} is not 0!
    *
    * @return Path.
    */
   public String getPath() {
      return mPath;
   }

   /**
    * Get creation timestamp.
    *
    * @return Timestamp.
    */
   public long getCreated() {
      return mCreated;
   }

   /**
    * Get state.
    *
    * @return State.
    */
   public State getState() {
      return mState;
   }

   /**
    * Get error.
    *
    * @return Error.
    */
   public String getError() {
      return mError;
   }

   /**
    * Get number of pieces originally expected.
    *
    * @return  Number of pieces expected.
    */
   public int getNumpieces() {
      return mNumpieces;
   }

   /**
    * Get modfied timestamp.
    *
    * @return Timestamp.
    */
   public long getMtime() {
      // Scale the stored value by 1000 to milliseconds
      return mMtime * 1000;
   }


   @Override
   public String toString() {
      // created is formatted as a timestamp, but mtime is printed as stored, without the scaling
      // getMtime applies.
      return "mpid [" + mMpid + "] path [" + mPath + "] state [" + mState + "] numpieces [" + mNumpieces 
             + "] created [" + ModelHelper.formatTs(mCreated) + "] mtime [" + mMtime + "] code [" + mCode 
             + "] error [" + mError + "]";
   }
}
