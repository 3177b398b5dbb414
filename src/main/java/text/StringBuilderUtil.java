/*
 * Returns a new builder on each call; a null piece is appended as the text null.
 */
package text;

/** Starts a StringBuilder from pieces. */
public final class StringBuilderUtil {
    /** A builder holding first followed by second. */
    public static StringBuilder begin(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
}
