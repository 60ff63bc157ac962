package solrafen.frameworks.httpclient.entity;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Maps file names to MIME types by their extension, using the JDK's file name table.
 */
public final class MimeTypes {

    private static final String DEFAULT_MIMETYPE = "application/octet-stream";
    private static final MimeTypes INSTANCE = new MimeTypes(URLConnection.getFileNameMap());

    private final FileNameMap mFileNameMap;

    private MimeTypes(FileNameMap pFileNameMap) {
        mFileNameMap = pFileNameMap;
    }

    public static MimeTypes getInstance() {
        return INSTANCE;
    }

    /**
     * Get the MIME type of a path from the extension of its last segment.
     * @param pPath Path or file name.
     * @return MIME type, application/octet-stream when there is no known extension.
     */
    public String getMimetype(String pPath) {
        if (pPath == null) {
            return DEFAULT_MIMETYPE;
        }
        String name = pPath.substring(pPath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return DEFAULT_MIMETYPE;
        }
        // Only the extension is looked up, so characters such as '#' elsewhere in the name do
        // not affect the result.
        String extension = name.substring(dot).toLowerCase(Locale.ROOT);
        String type = mFileNameMap.getContentTypeFor("file" + extension);
        return type == null ? DEFAULT_MIMETYPE : type;
    }
}
