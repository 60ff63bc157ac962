package solrafen.frameworks.transfer;

/**
 * Where an upload started earlier resumes.
 */
public interface UploadResume<T> {

    /**
     * @return the path of the upload's destination
     */
    String getPath();

    /**
     * Stores the state of the upload, so that it can be resumed later.
     */
    void storePartialFile() throws Exception;

    /**
     * @return the number of bytes already sent without a gap
     */
    long getLowestContiguousByte();

    /**
     * @return the number of parts already sent without a gap (parts count from 1)
     */
    int getLowestPartId();
}
