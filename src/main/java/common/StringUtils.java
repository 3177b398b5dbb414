/*
 * Static string checks.
 */
package common;

/** String checks. */
public class StringUtils {
    /** True for a string that is empty or only white space. */
    public static boolean isEmpty(String s) {
        // trim strips every character up to U+0020, so " \t" counts as empty.
        return s.trim().length() == 0;
    }
}
