/*
 * Lazily created singleton storage service that supplies a LimelightServiceConfig, read from a
 * properties file whose name the limelight.properties system property can override.
 */
package solrafen.clouds.limelight;

import solrafen.clouds.storage.StorageService;

import java.util.Properties;

public class LimelightService extends StorageService implements LimelightConstants {
	private static LimelightService sInstance;

	synchronized static LimelightService getService() {
		if (sInstance == null) {
			sInstance = new LimelightService();
		}
		return sInstance;
	}

	synchronized static void shutdownService() {
		if (sInstance != null) {
			sInstance.shutdown();
		}
	}

	private LimelightService() {
		super();
	}

	protected String getPropertiesFileName() {
		return System.getProperty("limelight.properties", LIMELIGHT_PROPERTIES_FILENAME);
	}

	@Override
	protected LimelightServiceConfig createConfig(Properties props) {
		return new LimelightServiceConfig(props);
	}

	@Override
	protected LimelightServiceConfig getConfig() {
		return (LimelightServiceConfig) super.getConfig();
	}

	protected void doInitializeService() {

	}

	/**
	 * Only clears the singleton reference, so the next getService call builds a fresh instance.
	 */
	public void shutdown() {
		sInstance = null;
	}

}
