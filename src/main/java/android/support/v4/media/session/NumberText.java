/*
 * Appends a long and a suffix to a caller's builder; the builder keeps the additions, so repeated
 * calls keep adding to the same text.
 */
package android.support.v4.media.session;

/** String building helper the name-sticker pages call: appends a number and a suffix. */
public class NumberText {

    /** Appends value and suffix to the builder and returns the whole text. */
    public static String appendWithSuffix(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
