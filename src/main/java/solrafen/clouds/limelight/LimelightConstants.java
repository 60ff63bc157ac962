/*
 * Shared names for URI parameters, system properties, default endpoints and the properties file
 * name; LimelightService implements the interface to use them unqualified.
 */
package solrafen.clouds.limelight;

public interface LimelightConstants {

	String SOLRAFEN_HTTP_USER_AGENT = "Solrafen-limelight-1.0";

	String LIMELIGHT_URI_PARAM_ACCOUNT = "account";
	String LIMELIGHT_URI_PARAM_API_URI = "api.uri";
	String LIMELIGHT_URI_PARAM_EGRESS_URI = "egress.uri";

	String LIMELIGHT_API_URI_PROP = "limelight.api.uri";
	String LIMELIGHT_EGRESS_URI_PROP = "limelight.egress.uri";

	String LIMELIGHT_DEFAULT_API_HOST = "solrafen-api.agile.lldns.net";
	/**
	 * Built by Util.toApiUri, which wraps the host in an HTTPS scheme with a trailing slash.
	 */
	String LIMELIGHT_DEFAULT_API_URI = Util.toApiUri(LIMELIGHT_DEFAULT_API_HOST);
	String LIMELIGHT_DEFAULT_EGRESS_URI = "http://global.mt.lldns.net/";

	String LIMELIGHT_PROPERTIES_FILENAME = "limelight.properties";

	class Util {

		public static String toApiUri(String host) {
			return "https://" + host + "/";
		}

	}
}
