// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package text;

import java.util.Locale;

public final class StringUtil {
    /** Lower case, independent of the device's language. */
    public static String normalize(String s) {
        return s.toLowerCase(Locale.US);
    }
}
