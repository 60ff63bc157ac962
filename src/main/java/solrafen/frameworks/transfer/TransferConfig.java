/*
 * Transfer settings held as properties by BaseConfig; clone returns its copy typed as a
 * TransferConfig.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;

import java.util.Properties;

/**
 * The transfer settings of a storage service.
 */
public class TransferConfig extends BaseConfig {

    public TransferConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    public TransferConfig clone() {
        return (TransferConfig) super.clone();
    }
}
