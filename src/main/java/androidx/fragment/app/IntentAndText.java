/*
 * A text helper that appends to a builder, and a factory for a result Intent.
 */
package androidx.fragment.app;

/**
 * String helper of the instagram book's text style writer.
 */
public class IntentAndText {

    /** Appends the three parts to the builder and returns the whole text. */
    public static String appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /** A result intent carrying one int extra (the home menu to open). */
    public static android.content.Intent intentWith(String key, int value) {
        // putExtra returns the same Intent, so the new intent with its single extra is returned
        // directly.
        return new android.content.Intent().putExtra(key, value);
    }
}
