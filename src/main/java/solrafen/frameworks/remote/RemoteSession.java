package solrafen.frameworks.remote;

/**
 * A session with a remote storage.
 */
public interface RemoteSession {

    void connect() throws Exception;

    boolean disconnect();

    /**
     * What a remote session can do.
     */
    interface Capabilities {

        boolean hasMultipartUploadSupport();
    }
}
