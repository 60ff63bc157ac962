package solrafen.frameworks.remote;

/**
 * The service configuration of a storage connector.
 */
public interface StorageConfig {
}
