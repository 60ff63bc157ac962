package solrafen.transfer.proxy;

/**
 * The errors the transfer proxy reports.
 */
public enum TrapError {
    INVALID_LOGIN_PASSWORD,
    INVALID_URI_SYNTAX,
    PATH_ALREADY_EXISTS,
    TRANSFER_ERROR
}
