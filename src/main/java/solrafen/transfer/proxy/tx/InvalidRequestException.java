package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * A request that cannot be carried out as it is.
 */
public class InvalidRequestException extends TrapException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(TrapError pError, String pMessage) {
        super(pError, pMessage, null);
    }

    public InvalidRequestException(TrapError pError, String pMessage, Throwable pCause) {
        super(pError, pMessage, pCause);
    }
}
