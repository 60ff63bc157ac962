package solrafen.clouds.limelight.client.model;

/**
 * Server side status of a multipart upload piece.
 *
 */
public class MultipartPartStatus {

   /**
    * Piece state.
    */
   public static enum State {
      /**
       * Codes decode by position, so code 0 maps here.
       */
      UNKOWN,
      NEW,
      READY,
      COMPLETE,
      MERGE,
      JOIN,
      SUCCESS,
      CLEANUP,
      DELETED;

      /**
       * Get enum from number.
       *
       * @param pState  Numeric state.
       * @return Enum state.
       */
      public static State from(int pState) {
         // Codes past the last constant map to UNKOWN. Decoding follows declaration order, so
         // adding or reordering constants changes every decoded state.
         if (pState >= values().length) {
            return UNKOWN;
         }
         return values()[pState];
      }
   }

   private final int mNumber;
   private final State mState;
   private final String mError;

   /**
    * Create new piece status instance.
    *
    * @param pNumber        Piece number.
    * @param pState         Piece state.
    * @param pError         Error message to include if available.
    */
   public MultipartPartStatus(int pNumber, State pState, String pError) {
      mNumber = pNumber;
      mState = pState;
      mError = pError;
   }

   /**
    * Get the piece index/number.
    *
    * @return Piece numner.
    */
   public int getNumber() {
      return mNumber;
   }

   /**
    * Get piece state
    *
    * @return Piece state.
    */
   public State getState() {
      return mState;
   }

   /**
    * Get attached error message.
    *
    * @return Error message.
    */
   public String getError() {
      return mError;
   }

   @Override
   public String toString() {
      return "part [" + mNumber + "] state [" + mState + "] error [" + mError + "]";
   }
}
