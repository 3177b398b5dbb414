// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.kakao.ad.core.AppContext;

/** The tracker preferences. */
public final class PrefsStore {
    public static final PrefsStore INSTANCE = new PrefsStore();

    private PrefsStore() {
    }

    private SharedPreferences prefs() {
        return AppContext.INSTANCE.getContext().getSharedPreferences("kakao_ad_tracker", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        if (value == null) prefs().edit().remove(key).apply();
        else prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
