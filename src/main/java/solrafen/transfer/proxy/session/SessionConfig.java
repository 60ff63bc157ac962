package solrafen.transfer.proxy.session;

import java.util.Properties;

/**
 * The settings of a proxy session: service settings that apply to this session only.
 */
public class SessionConfig {

    private final Properties mSettings;

    public SessionConfig(Properties pSettings) {
        mSettings = pSettings;
    }

    public Properties getSettings() {
        return mSettings;
    }

    @Override
    public String toString() {
        return String.valueOf(mSettings);
    }
}
