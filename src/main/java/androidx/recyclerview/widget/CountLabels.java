/*
 * Append helpers over a caller's builder for counts and print size labels.
 */
package androidx.recyclerview.widget;

/** Count labels: a print size's label, or a number, and the suffix after what the builder holds. */
public class CountLabels {
    public static String appendCount(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    /**
     * Returns the builder, not a string, so the caller can keep appending after the label.
     */
    public static StringBuilder appendSizeLabel(int size, StringBuilder sb, String suffix) {
        return sb.append(app.render.PageRenderer.getPaperSizeLabel(size)).append(suffix);
    }
}
