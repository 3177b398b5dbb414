/*
 * An eagerly created singleton. get returns the object it is called on, and configValue is a
 * mutable public field.
 */
package common;

/** The app-wide services; get() gives the current one, which holds the configuration value. */
public class AppServices {
    public static final AppServices instance = new AppServices();

    public Object configValue;

    public AppServices get() {
        return this;
    }

    public Object getConfigValue() {
        return configValue;
    }
}
