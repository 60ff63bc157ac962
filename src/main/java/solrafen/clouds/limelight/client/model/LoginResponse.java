package solrafen.clouds.limelight.client.model;

/**
 * Holds login/register responses.
 *
 */
public class LoginResponse {

   private final String mToken;
   /**
    * The constructor takes token, GID, UID in that order; passing UID before GID swaps them
    * silently.
    */
   private final long mGID;
   private final long mUID;


   /**
    * CTOR
    *
    * @param pToken       Login token.
    * @param pGID         User GID.
    * @param pUID         User UID.
    */
   public LoginResponse(String pToken, long pGID, long pUID) {
      mToken = pToken;
      mGID = pGID;
      mUID = pUID;
   }

   /**
    * Get login token.
    *
    * @return token.
    */
   public String getToken() {
      return mToken;
   }

   /**
    * Get response GID
    *
    * @return  GID
    */
   public long getGID() {
      return mGID;
   }

   /**
    * Get response UID
    *
    * @return  UID
    */
   public long getUID() {
      return mUID;
   }

   @Override
   public String toString() {
      // The token is printed in full here.
      return "token [" + mToken + "] GID [" + mGID + "] UID [" + mUID + "]";
   }
}
