package solrafen.clouds.limelight.client.model;

/**
 * File object path/type/stats.
 *
 */
public class FileObject {

   private final String mPath;
   private final boolean mIsDir;
   private final FileStats mStats;

   /**
    * Create new {@link FileObject} with the supplied path and type
    *
    * @param pPath   Object path.
    * @param pIsDir  Flag if directory or not.
    */
   public FileObject(String pPath, boolean pIsDir) {
      // Objects built this way carry no stats; getStats then returns null and toString leaves them
      // out.
      this(pPath, pIsDir, null);
   }

   /**
    * Create new {@link FileObject} with the supplied path, type and stats
    *
    * @param pPath   Object path.
    * @param pIsDir  Flag if directory or not.
    * @param pStats  {@link FileStats}.
    */
   public FileObject(String pPath, boolean pIsDir, FileStats pStats) {
      mPath = pPath;
      mIsDir = pIsDir;
      mStats = pStats;
   }

   /**
    * Get the file path.
    *
    * @return  File path.
    */
   public String getPath() {
      return mPath;
   }

   /**
    * Is this object a directory
    *
    * @return {@code true} if this object is a directory.
    */
   public boolean isDirectory() {
      return mIsDir;
   }

   /**
    * Is this object a file
    *
    * @return {@code true} if this object is a file.
    */
   public boolean isFile() {
      // Always the opposite of the directory flag, so every object is exactly one of the two.
      return !mIsDir;
   }

   /**
    * Get attached {@link FileStats}.
    *
    * @return  File stats.
    */
   public FileStats getStats() {
      return mStats;
   }

   @Override
   public String toString() {
      // The stats text starts with a space, so it is appended here with no separator.
      return "path [" + mPath + "] type [" + (isDirectory() ? "dir" : "file") + "]" + (mStats == null ? "" : mStats);
   }
}
