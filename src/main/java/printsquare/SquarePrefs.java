/*
 * Builds URL text in place: the builder keeps what is appended, so the returned string also holds
 * all earlier parts.
 */
package printsquare;

import android.content.SharedPreferences;

/** Appends a query part and a stored preference to a URL being built (a missing one gives def). */
public final class SquarePrefs {
    private SquarePrefs() {
    }

    public static String appendPref(StringBuilder sb, String prefix, SharedPreferences prefs, String key, String def) {
        return sb.append(prefix).append(prefs.getString(key, def)).toString();
    }
}
