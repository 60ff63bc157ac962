/*
 * Describes a file or directory entry by whether it exists, its kind, its length and its
 * last-modified time. Default is an entry that always exists, and which constructor built it fixes
 * whether it is a directory or a file.
 */
package solrafen.frameworks.io;

/**
 * What is known of a file or directory.
 */
public interface FileInfo {

    boolean exists();

    boolean isFile();

    boolean isDirectory();

    long getLength();

    long getLastModified();

    void setLength(long pLength);

    void setStatTimes(StatTimes pTimes);

    /**
     * An existing entry: a directory when made without a length, else a file.
     */
    class Default implements FileInfo {

        private final boolean mDirectory;
        private final long mLastModified;
        private long mLength;
        private StatTimes mStatTimes;

        /**
         * Directory form: the length starts at 0 and changes only through setLength.
         */
        public Default(long pLastModified) {
            mDirectory = true;
            mLastModified = pLastModified;
        }

        /**
         * File form: for example, new Default(t, 512) reports isFile true, isDirectory false and
         * getLength 512.
         */
        public Default(long pLastModified, long pLength) {
            mDirectory = false;
            mLastModified = pLastModified;
            mLength = pLength;
        }

        public boolean exists() {
            return true;
        }

        public boolean isFile() {
            return !mDirectory;
        }

        public boolean isDirectory() {
            return mDirectory;
        }

        public long getLength() {
            return mLength;
        }

        /**
         * Fixed at construction; setStatTimes does not change what this returns.
         */
        public long getLastModified() {
            return mLastModified;
        }

        public void setLength(long pLength) {
            mLength = pLength;
        }

        public void setStatTimes(StatTimes pTimes) {
            mStatTimes = pTimes;
        }
    }
}
