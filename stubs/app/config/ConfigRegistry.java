// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.config;

/** The configuration in force; null until one is set. */
public final class ConfigRegistry {
    public static Object current;
}
