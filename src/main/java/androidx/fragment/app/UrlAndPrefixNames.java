/*
 * A URL joiner over a caller's builder, and a fixed lookup from small integers to names.
 */
package androidx.fragment.app;

import android.content.Context;

/** Short shared helpers: a download URL from its parts, a key prefix type's name. */
public class UrlAndPrefixNames {

    /** server + folder + file, appended to the builder. */
    public static String appendUrl(Context context, StringBuilder sb, String server, String folder, String file) {
        // Returns the whole builder text, including anything it held before.
        return sb.append(server).append(folder).append(file).toString();
    }

    /** The name of an output prefix type number. */
    public static String outputPrefixName(int type) {
        // Only 1 to 4 have names; every other number, 0 included, gives the text "null", not a
        // null reference.
        switch (type) {
            case 1: return "TINK";
            case 2: return "LEGACY";
            case 3: return "RAW";
            case 4: return "CRUNCHY";
            default: return "null";
        }
    }
}
