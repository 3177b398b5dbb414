// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.config;

/** A settings change: key, new value (null removes it), priority, who set it, and whether to keep it on disk. */
public final class ConfigEntry {
    public final ConfigKey key;
    public final Object value;
    public final int priority;
    public final String source;
    public final boolean persist;

    public ConfigEntry(ConfigKey key, Object value, int priority, String source, boolean persist) {
        this.key = key;
        this.value = value;
        this.priority = priority;
        this.source = source;
        this.persist = persist;
    }
}
