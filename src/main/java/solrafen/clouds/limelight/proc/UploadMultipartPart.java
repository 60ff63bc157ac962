/*
 * Uploads one part of a multipart upload and records it in that upload's shared MultipartState, so
 * later resume calculations and saved .partial files include it. The base call supplies the
 * zero-based part index, the data stream and the size.
 */
package solrafen.clouds.limelight.proc;

import solrafen.clouds.limelight.LimelightSession;
import solrafen.clouds.limelight.client.LimelightException;
import solrafen.clouds.limelight.model.Multipart;
import solrafen.clouds.limelight.model.MultipartPart;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

/**
 * Wraps the connector multipart part write call
 */
public class UploadMultipartPart
extends     UploadPartCall<Void, LimelightException>
implements  WriteCall<MultipartPart>
{

  public UploadMultipartPart(LimelightSession pSession,
                             ErrorTranslator pErrorTranslator,
                             Multipart pUpload,
                             int pDestBlock,
                             long pSize)
  {
    super(pSession, pErrorTranslator, pUpload, pDestBlock, pSize);
  }

  @Override
  protected LimelightSession getConnector() {
    return (LimelightSession) super.getConnector();
  }

  @Override
  protected Multipart getUpload(){
    return (Multipart) super.getUpload();
  }

  @Override
  public MultipartPart call() throws LimelightException{
    // Part numbers are 1-based while the index is 0-based, so index 0 is sent as part 1, which
    // matches the numbering initUploadResume expects.
    final MultipartPart result
      = getConnector().multipartUploadPart(getUpload().getMultipartUpload(),
                                           getPartIndex() + 1,
                                           getStream(),
                                           getSize());
    // The part is recorded only after the upload returns; if the upload throws, the state is left
    // unchanged.
    getUpload().getState().partUploaded(result);
    return result;
  }
}
