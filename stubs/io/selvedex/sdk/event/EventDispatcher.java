// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.event;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.config.ConfigEntry;
import io.selvedex.sdk.config.ConfigKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK settings collection: entries put here are kept in memory and, when asked, in preferences. */
public class EventDispatcher {
    private final Map<ConfigKey, Object> values = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;

    public EventDispatcher(Context context) {
        this.prefs = context == null ? null : context.getSharedPreferences("selvedex_config", Context.MODE_PRIVATE);
        if (prefs != null) {
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                try {
                    values.put(ConfigKey.valueOf(e.getKey()), e.getValue());
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    public void put(ConfigEntry entry) {
        if (entry.value == null) values.remove(entry.key);
        else values.put(entry.key, entry.value);
        if (entry.persist && prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            String k = entry.key.name();
            Object v = entry.value;
            if (v == null) ed.remove(k);
            else if (v instanceof Boolean) ed.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) ed.putInt(k, (Integer) v);
            else if (v instanceof Long) ed.putLong(k, (Long) v);
            else ed.putString(k, String.valueOf(v));
            ed.apply();
        }
    }

    public void dispatch(ConfigEntry entry) {
        put(entry);
    }

    public String getString(ConfigKey key, String def) {
        Object v = values.get(key);
        return v == null ? def : String.valueOf(v);
    }

    public long getLong(ConfigKey key, long def) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }
}
