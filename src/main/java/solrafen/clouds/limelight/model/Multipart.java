/*
 * Binds one resumable multipart upload to its session, its destination path and the path of its
 * .partial state file. Either constructor yields a MultipartUpload and a MultipartState that share
 * one multipart id. One constructor rebuilds the upload handle from saved state, and the other
 * starts an empty state for a fresh upload. Resume queries are delegated to the state, and
 * storePartialFile saves that state through the session with retry.
 */
package solrafen.clouds.limelight.model;

import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.client.model.MultipartUpload;
import solrafen.frameworks.transfer.UploadResume;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multipart upload resume representation
 */
public class Multipart
implements UploadResume<Object>
{
  static final Logger LOG = LoggerFactory.getLogger(Multipart.class);

  private final LimelightSession mSession;
  private final String mPath;
  private final String mPartialPath;
  private final MultipartState mState;
  private final MultipartUpload mMultipartUpload;

  /**
   * Resume path: the upload handle is rebuilt from the saved state's multipart id and the given
   * destination path.
   */
  public Multipart(LimelightSession pSession, String pPath, String pPartialPath, MultipartState pMultipartState){
    mSession = pSession;
    mPath = pPath;
    mPartialPath = pPartialPath;
    mState = pMultipartState;
    mMultipartUpload =
      new MultipartUpload(pMultipartState.getMultipartId(), pPath);
  }

  /**
   * Fresh path: the state starts with no parts and takes its id from the handle.
   */
  public Multipart(LimelightSession pSession,
                   String pPath,
                   String pPartialPath,
                   MultipartUpload pMultipartUpload) {
    mSession = pSession;
    mPath = pPath;
    mPartialPath = pPartialPath;
    mState = new MultipartState(pMultipartUpload.getMultipartId());
    mMultipartUpload = pMultipartUpload;
  }

  @Override
  public String getPath(){
    return mPath;
  }

  public MultipartUpload getMultipartUpload(){
    return mMultipartUpload;
  }

  public MultipartState getState() {
    return mState;
  }

  @Override
  public void storePartialFile() throws LimelightException {
    // The save is wrapped in a Callable so that executeWithRetry can repeat the whole store if it
    // fails.
    final Callable<Void> call = new Callable<Void>() {
      @Override
      public Void call()
        throws Exception {
        mSession.storePartialFile(mPartialPath, mState);
        return null;
      }
    };
    mSession.executeWithRetry(call);
  }

  @Override
  public long getLowestContiguousByte() {
    return getState().getLowestContiguousByte();
  }

  @Override
  public int getLowestPartId() {
    return getState().getLowestContiguousPart();
  }

  public Object[] getParts() {
    return getState().getParts();
  }

  @Override
  public String toString() {
    return    "path [" + mPath + "]"
            + " .partial [" + mPartialPath + "]"
            + " " + mState;
  }

}
