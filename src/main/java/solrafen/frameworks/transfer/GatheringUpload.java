package solrafen.frameworks.transfer;

/**
 * An upload whose data is gathered from several sources; without one the data comes as one
 * stream.
 */
public interface GatheringUpload {
}
