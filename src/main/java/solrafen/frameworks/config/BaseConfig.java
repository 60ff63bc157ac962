package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Base of the configuration objects: read from properties, updated from properties and written
 * back to properties through the hooks that subclasses override.
 */
public abstract class BaseConfig implements Cloneable {

    protected BaseConfig(Properties pProps) {
        initFrom(new ConfigProps(pProps));
    }

    /**
     * Reads the initial values; keys that are missing give the defaults.
     */
    protected void initFrom(ConfigProps pProps) {
    }

    /**
     * Reads the values present in the update; the others keep their current value.
     */
    protected void doUpdateFrom(ConfigProps pProps) {
    }

    /**
     * Runs after doUpdateFrom, for the components that follow this config.
     */
    protected void doUpdatedFrom(ConfigProps pProps) {
    }

    protected void doToProperties(Properties pProps) {
    }

    public void updateFrom(ConfigProps pProps) {
        doUpdateFrom(pProps);
        doUpdatedFrom(pProps);
    }

    public Properties toProperties() {
        Properties result = new Properties();
        doToProperties(result);
        return result;
    }

    @Override
    public BaseConfig clone() {
        try {
            return (BaseConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void addAllProperties(Properties pFrom, Properties pInto) {
        pInto.putAll(pFrom);
    }
}
