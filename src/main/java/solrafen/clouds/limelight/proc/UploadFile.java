/*
 * Performs one single-request upload. The base call supplies the destination URI, the size and the
 * data stream. call() sends them in one session upload, together with the ACL and the optional
 * last-modified time kept here.
 */
package solrafen.clouds.limelight.proc;

import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.net.URI;

/**
 * Wraps single write call to the connector
 */
public class UploadFile
extends UploadFileCall<Void, LimelightException>
  implements WriteCall<Void>
{
  private final Acl mAcl;
  private final Long mLastModified;

  public UploadFile(LimelightSession pSession,
                    ErrorTranslator pTranslator,
                    URI pDestURI,
                    long pSize,
                    Acl pAcl,
                    Long pLastModified)
  {
    super(pSession, pTranslator, pDestURI, pSize);
    mAcl = pAcl;
    mLastModified = pLastModified;
  }

  /* (non-Javadoc)
   * @see solrafen.frameworks.transfer.proc.UploadFileCall#getConnector()
   */
  @Override
  protected LimelightSession getConnector(){
    // Narrows the base connector type so the Limelight upload method can be called.
    return (LimelightSession) super.getConnector();
  }

  @Override
  public Void call()
  throws LimelightException
  {
    // Only the path component of the destination URI is passed; mLastModified is a boxed Long and
    // may be null.
    getConnector().upload(getUri().getPath(), getStream(), getSize(), mAcl, mLastModified);
    return null;
  }
}
