package solrafen.frameworks.acl;

/**
 * Access control settings handed to a storage connector with an upload.
 */
public interface Acl {
}
