package solrafen.transfer.proxy.session;

/**
 * The access id and secret key of a session key's credentials.
 */
public class UserNfo {

    private final String mAccessId;
    private final String mSecretKey;

    public UserNfo(SessionKey pKey) {
        String credentials = pKey.getCredentials();
        int colon = credentials == null ? -1 : credentials.indexOf(':');
        mAccessId = colon < 0 ? credentials : credentials.substring(0, colon);
        mSecretKey = colon < 0 ? null : credentials.substring(colon + 1);
    }

    public String getAccessId() {
        return mAccessId;
    }

    public String getSecretKey() {
        return mSecretKey;
    }
}
