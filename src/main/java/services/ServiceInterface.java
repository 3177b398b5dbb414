/*
 * A single-method contract; the returned configuration's type is left as Object.
 */
package services;

/** Something that hands out the app's configuration value. */
public interface ServiceInterface {
    Object getAppConfig();
}
