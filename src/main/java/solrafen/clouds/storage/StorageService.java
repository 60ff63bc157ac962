/*
 * Builds the service's configuration once, in the constructor. The subclass names a properties
 * file, and its properties are loaded. The subclass's createConfig turns them into a
 * StorageConfig, and then doInitializeService runs. getConfig returns that config afterwards, and
 * the field holding it is final.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.remote.StorageConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A storage service: its configuration, read from the properties file it names, and its one-time
 * initialization.
 */
public abstract class StorageService {

    private static final Logger LOG = LoggerFactory.getLogger(StorageService.class);

    private final StorageConfig mConfig;

    protected StorageService() {
        // The config is assigned before doInitializeService runs, so initialization can already
        // read it through getConfig.
        mConfig = createConfig(loadProperties(getPropertiesFileName()));
        doInitializeService();
    }

    /**
     * @return the properties of the file; none when it is missing
     */
    private static Properties loadProperties(String pFileName) {
        Properties props = new Properties();
        File file = new File(pFileName);
        // A missing path or a directory gives empty properties, so createConfig sees only its
        // defaults. An unreadable file instead fails the constructor with IllegalStateException.
        if (!file.isFile()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No properties file [" + file.getAbsolutePath() + "]: defaults apply.");
            }
            return props;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read properties file [" + file.getAbsolutePath() + "]", ex);
        }
        return props;
    }

    protected abstract String getPropertiesFileName();

    protected abstract StorageConfig createConfig(Properties pProps);

    protected StorageConfig getConfig() {
        return mConfig;
    }

    protected abstract void doInitializeService();
}
