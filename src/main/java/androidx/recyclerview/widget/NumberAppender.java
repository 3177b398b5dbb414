/*
 * Appends a long to the caller's builder and returns its whole text, earlier content included.
 */
package androidx.recyclerview.widget;

/** Outlined string helper: appends the number to the builder and returns the text. */
public final class NumberAppender {
    public static String append(long value, StringBuilder sb) {
        sb.append(value);
        return sb.toString();
    }
}
