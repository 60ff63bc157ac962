package solrafen.transfer.proxy.session;

import java.net.URI;

/**
 * What names a proxy session: the storage URI, with the credentials in its user info
 * ("access-id:secret").
 */
public class SessionKey {

    private final URI mURI;

    public SessionKey(URI pURI) {
        mURI = pURI;
    }

    public URI getURI() {
        return mURI;
    }

    /**
     * @return the decoded user info of the URI, or null
     */
    public String getCredentials() {
        return mURI.getUserInfo();
    }

    @Override
    public String toString() {
        return mURI.getScheme() + "://" + mURI.getHost() + mURI.getPath();
    }
}
