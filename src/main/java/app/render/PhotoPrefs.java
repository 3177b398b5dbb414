/*
 * Wraps a private SharedPreferences file. putPreference writes only Boolean values; other types
 * write nothing, yet the editor is still committed synchronously.
 */
package app.render;

import android.content.Context;
import android.content.SharedPreferences;

public class PhotoPrefs {
    public final SharedPreferences prefs;

    public PhotoPrefs(Context context) {
        String keyName = "fenralix_photo";
        prefs = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
    }

    public <T> void putPreference(String key, T value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.commit();
    }
}
