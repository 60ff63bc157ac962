package solrafen.frameworks.remote;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The options a session URI carries in its query.
 */
public class QueryOptions {

    /**
     * @return the query parameters of the URI, URL-decoded; a parameter without a value is empty
     */
    public static Properties withURI(URI pUri) {
        Properties result = new Properties();
        String query = pUri.getRawQuery();
        if (query == null) {
            return result;
        }
        for (String param : query.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            String key = eq < 0 ? param : param.substring(0, eq);
            String value = eq < 0 ? "" : param.substring(eq + 1);
            result.setProperty(URLDecoder.decode(key, StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
