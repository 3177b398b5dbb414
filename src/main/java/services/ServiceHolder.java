/*
 * One registry, created when the class loads and shared by every caller.
 */
package services;

/** Holds the one service registry of the app. */
public class ServiceHolder {
    public static final ServiceRegistry instance = new ServiceRegistry();
}
