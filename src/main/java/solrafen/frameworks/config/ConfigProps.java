/*
 * Wraps a Properties object, using an empty one when given null, and reads typed values from it.
 * Every getter goes through value(), so surrounding whitespace is trimmed and a blank value counts
 * as missing. BaseConfig builds one for initFrom.
 */
package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Typed read access to configuration properties. A missing or blank key gives the default.
 */
public class ConfigProps {

    private final Properties mProps;

    public ConfigProps(Properties pProps) {
        mProps = pProps == null ? new Properties() : pProps;
    }

    public String getStringProperty(String pKey, String pDefault) {
        String value = value(mProps, pKey);
        return value == null ? pDefault : value;
    }

    public int getIntProperty(String pKey, int pDefault) {
        return getIntProperty(mProps, pKey, pDefault);
    }

    public long getLongProperty(String pKey, long pDefault) {
        return getLongProperty(mProps, pKey, pDefault);
    }

    public boolean getBoolProperty(String pKey, boolean pDefault) {
        String value = value(mProps, pKey);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so " yes " is
        // trimmed to "yes" and gives false, not the default.
        return value == null ? pDefault : Boolean.parseBoolean(value);
    }

    public static long getLongProperty(Properties pProps, String pKey, long pDefault) {
        String value = value(pProps, pKey);
        // A value that does not parse is not replaced by the default: "12k" throws
        // NumberFormatException.
        return value == null ? pDefault : Long.parseLong(value);
    }

    public static int getIntProperty(Properties pProps, String pKey, int pDefault) {
        String value = value(pProps, pKey);
        return value == null ? pDefault : Integer.parseInt(value);
    }

    private static String value(Properties pProps, String pKey) {
        String value = pProps.getProperty(pKey);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
