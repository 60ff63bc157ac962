/*
 * Immutable holder of a finished multipart upload's bucket, object name and manifest text, each
 * set once in the constructor and only read afterwards.
 */
package solrafen.clouds.limelight.model;

/**
 * Multipart completed upload information
 */
public class MultipartCompleted {
  private final String mBucket;
  private final String mName;
  private final String mManifest;

  public MultipartCompleted(String pBucket, String pName, String pManifest) {
    mBucket = pBucket;
    mName = pName;
    mManifest = pManifest;
  }

  public String getBucket() {
    return mBucket;
  }

  public String getName() {
    return mName;
  }

  public String getManifest() {
    return mManifest;
  }
}
