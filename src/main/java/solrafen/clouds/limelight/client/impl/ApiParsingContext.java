package solrafen.clouds.limelight.client.impl;

import solrafen.clouds.limelight.client.LimelightPaths;

/**
 * Maintains state during the object unmarshaling of JSON data.
 */

public class ApiParsingContext {

    /**
     * In-progress parsing data is made available via a thread local
     * to ensure correct results in case of multiple API threads.
     */
    private final static ThreadLocal<ApiParsingContext> CONTEXT
            = new ThreadLocal<ApiParsingContext>() {
        @Override
        protected ApiParsingContext initialValue() {
            return new ApiParsingContext();
        }
    };

    /**
     * These values persist for every later parse on the same thread until clear() is called.
     */
    private String mBasePath = null;
    private boolean mIsDir;
    private String mMpid = null;

    public static void setBasePath(final String pPath) {
        CONTEXT.get().mBasePath = pPath;
    }

    /**
     * A null base path leaves the segment unchanged. Otherwise LimelightPaths.concat joins the
     * base path and the segment.
     */
    public static String appendPath(String pPathSegment) {
        String base = CONTEXT.get().mBasePath;
        return base == null
                ? pPathSegment
                : LimelightPaths.concat(base, pPathSegment);
    }

    public static void setIsDir(boolean pIsDir) {
        CONTEXT.get().mIsDir = pIsDir;
    }

    public static boolean isDir() {
        return CONTEXT.get().mIsDir;
    }

    public static void setMpid(String pMpid) {
        CONTEXT.get().mMpid = pMpid;
    }

    public static String getMpid() {
        return CONTEXT.get().mMpid;
    }

    /**
     * Reset the context data.
     */
    static void clear() {
        // Drops this thread's instance. The next access creates a fresh one with a null base path,
        // isDir false and a null mpid.
        CONTEXT.remove();
    }
}
