package solrafen.frameworks.browse;

/**
 * What browse sessions share: turning errors into BrowseExceptions.
 */
public abstract class AbstractBrowseSession implements BrowseSession {

    /**
     * @return the exception itself when it is a BrowseException, else a SESSION_OPERATION_ERROR
     *         with it as the cause
     */
    protected BrowseException toBrowseException(String pOperation, Exception pException) {
        if (pException instanceof BrowseException) {
            return (BrowseException) pException;
        }
        return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR,
            "Exception in [" + pOperation + "]: " + pException.getMessage(), pException);
    }

    protected void handleException(String pOperation, Exception pException) throws BrowseException {
        throw toBrowseException(pOperation, pException);
    }
}
