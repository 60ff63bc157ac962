package solrafen.frameworks.transfer;

/**
 * The limits of a storage back end that the upload engine plans its parts by.
 */
public interface StorageSpec {

    boolean hasMultipartSupport();

    /**
     * @return true when parts may be made larger so that a file fits in the part count
     */
    boolean isDynamicPartAllowed();

    long getMinimumPartSize();

    long getMaximumPutSize();

    long getMaximumPartSize();

    int getMaximumPartCount();

    long getMaximumFileSize();
}
