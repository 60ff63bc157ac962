/*
 * Codes carried by BrowseException; AbstractBrowseSession wraps any other exception as
 * SESSION_OPERATION_ERROR.
 */
package solrafen.frameworks.browse;

/**
 * Why a browse operation failed.
 */
public enum BrowseErrCode {
    NO_SUCH_FILE_OR_DIRECTORY,
    NO_PARENT_DIRECTORY,
    PATH_ALREADY_EXISTS,
    DIRECTORY_NOT_EMPTY,
    IO_ERROR,
    OUT_OF_MEMORY,
    SESSION_INITIATION_ERROR,
    SESSION_AUTHENTICATION_FAILURE,
    SESSION_OPERATION_ERROR
}
