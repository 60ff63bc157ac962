/*
 * Connector call for one part of a multipart upload. It adds the upload being resumed and the
 * part's index to the shared connector, translator, size and stream.
 */
package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadResume;

/**
 * A call that writes one part of a multipart upload.
 */
public abstract class UploadPartCall<R, E extends Exception> extends ConnectorCall<R, E> {

    /**
     * Through UploadResume this gives the destination path and the counts of bytes and parts
     * already sent without a gap.
     */
    private final UploadResume<?> mUpload;
    private final int mPartIndex;

    protected UploadPartCall(AbstractConnector<R, E> pConnector, ErrorTranslator pTranslator, UploadResume<?> pUpload,
                             int pPartIndex, long pSize) {
        super(pConnector, pTranslator, pSize);
        mUpload = pUpload;
        mPartIndex = pPartIndex;
    }

    protected UploadResume<?> getUpload() {
        return mUpload;
    }

    protected int getPartIndex() {
        return mPartIndex;
    }
}
