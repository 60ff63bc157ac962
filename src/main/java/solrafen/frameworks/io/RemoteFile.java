package solrafen.frameworks.io;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A remote entry: its URI and what is known of it.
 */
public class RemoteFile {

    private final URI mURI;
    private final FileInfo mFileInfo;

    public RemoteFile(URI pURI, FileInfo pFileInfo) {
        mURI = pURI;
        mFileInfo = pFileInfo;
    }

    public URI getURI() {
        return mURI;
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }

    /**
     * The last segment of the path, without trailing separators.
     */
    public String getBaseName() {
        String path = mURI.getPath();
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The reference URI with another path; the query and fragment are kept or dropped as asked.
     */
    public static URI replacePath(URI pReference, String pPath, boolean pDropQuery, boolean pDropFragment)
    throws IllegalArgumentException {
        try {
            return new URI(pReference.getScheme(), pReference.getAuthority(), pPath,
                pDropQuery ? null : pReference.getQuery(), pDropFragment ? null : pReference.getFragment());
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("Invalid path [" + pPath + "]", ex);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(mURI);
    }
}
