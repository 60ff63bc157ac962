package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.StatTimes;

import java.net.URI;

/**
 * An upload request: where to, how, and with which times.
 */
public class TrapTransfer {

    /**
     * How the data is sent: in one request, in parts of the chunk size, or in parts made larger
     * when the storage allows too few parts.
     */
    public enum UploadPolicy {
        SINGLE_PUT, MULTIPART, DYNAMIC
    }

    /**
     * A section of a file, for transfers of a file in parallel sections.
     */
    public static class Section {
    }

    private final URI mURI;
    private final UploadPolicy mUploadPolicy;
    private final int mChunkSize;
    private boolean mAllowResume = true;
    private boolean mUploadStartChecksEnabled = true;
    private boolean mDeleteBeforeUploadEnabled;
    private StatTimes mTimeStamps;
    private Section mTransferSection;

    public TrapTransfer(URI pURI, UploadPolicy pUploadPolicy, int pChunkSize) {
        mURI = pURI;
        mUploadPolicy = pUploadPolicy;
        mChunkSize = pChunkSize;
    }

    public URI getURI() {
        return mURI;
    }

    public UploadPolicy getUploadPolicy() {
        return mUploadPolicy;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public boolean isAllowResume() {
        return mAllowResume;
    }

    public void setAllowResume(boolean pAllowResume) {
        mAllowResume = pAllowResume;
    }

    public boolean isUploadStartChecksEnabled() {
        return mUploadStartChecksEnabled;
    }

    public void setUploadStartChecksEnabled(boolean pEnabled) {
        mUploadStartChecksEnabled = pEnabled;
    }

    public boolean isDeleteBeforeUploadEnabled() {
        return mDeleteBeforeUploadEnabled;
    }

    public void setDeleteBeforeUploadEnabled(boolean pEnabled) {
        mDeleteBeforeUploadEnabled = pEnabled;
    }

    public StatTimes getTimeStamps() {
        return mTimeStamps;
    }

    public void setTimeStamps(StatTimes pTimeStamps) {
        mTimeStamps = pTimeStamps;
    }

    /**
     * @return the section of the file this transfer sends; null for the whole file
     */
    public Section getTransferSection() {
        return mTransferSection;
    }
}
