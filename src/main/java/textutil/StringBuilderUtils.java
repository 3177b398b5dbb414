/*
 * Changes the given builder and returns its whole text, not just the appended part; a null value
 * is appended as null.
 */
package textutil;

/** StringBuilder helpers. */
public final class StringBuilderUtils {
    /** Appends value and suffix to builder and returns the text. */
    public static String appendAndBuild(StringBuilder builder, Object value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
