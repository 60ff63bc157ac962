/*
 * Checked exception raised by BrowseSession operations; the code given at construction classifies
 * the failure and cannot change.
 */
package solrafen.frameworks.browse;

/**
 * A failed browse operation, with its code.
 */
public class BrowseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final BrowseErrCode mErrCode;

    public BrowseException(BrowseErrCode pErrCode, String pMessage) {
        super(pMessage);
        mErrCode = pErrCode;
    }

    /**
     * Keeps the underlying exception as cause, as AbstractBrowseSession does when it wraps a
     * non-browse error.
     */
    public BrowseException(BrowseErrCode pErrCode, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mErrCode = pErrCode;
    }

    public BrowseErrCode getErrCode() {
        return mErrCode;
    }
}
