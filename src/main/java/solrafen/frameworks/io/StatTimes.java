package solrafen.frameworks.io;

/**
 * The times of a file, in milliseconds since the epoch.
 */
public class StatTimes {

    private final long mLastModified;
    private final long mLastAccess;
    private final long mCreation;

    public StatTimes(long pLastModified, long pLastAccess, long pCreation) {
        mLastModified = pLastModified;
        mLastAccess = pLastAccess;
        mCreation = pCreation;
    }

    public long getLastModifiedTime() {
        return mLastModified;
    }
}
