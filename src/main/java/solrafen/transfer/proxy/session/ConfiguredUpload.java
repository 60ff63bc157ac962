package solrafen.transfer.proxy.session;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.transfer.proxy.tx.TrapTransfer;

/**
 * An upload request as the session runs it: the transfer and, where the data is gathered from
 * several sources, the gathering upload.
 */
public class ConfiguredUpload {

    private final TrapTransfer mTransfer;
    private final GatheringUpload mGatheringUpload;

    public ConfiguredUpload(TrapTransfer pTransfer, GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mGatheringUpload = pGatheringUpload;
    }

    public TrapTransfer getTransfer() {
        return mTransfer;
    }

    public GatheringUpload getGatheringUpload() {
        return mGatheringUpload;
    }
}
