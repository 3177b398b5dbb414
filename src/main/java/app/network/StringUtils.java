/*
 * Three static helpers that keep no state.
 */
package app.network;

/**
 * String joins for URLs and labels: the (String, long) forms return the joined text (a where
 * clause), the others start a builder with both strings for more to be appended.
 */
public class StringUtils {

    /**
     * True for null as well as for "", so callers need no separate null check.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * For example concat("idx = ", 5) gives "idx = 5".
     */
    public static String concat(String a, long b) { return a + b; }

    public static StringBuilder newBuilder(String a, String b) { return new StringBuilder().append(a).append(b); }
}
