/*
 * Static helpers that append a count and a suffix to a caller's builder and show the result in a
 * TextView. setCountText only delegates.
 */
package items;

import android.widget.TextView;

/**
 * Count labels of the album lists: shows what the builder holds followed by the count and the
 * suffix, e.g. "12장".
 */
public final class CountLabel {

    private CountLabel() {
    }

    public static void appendAndSetText(StringBuilder sb, int count, String suffix, TextView view) {
        // The builder is changed in place, so reusing it would append again after the previous
        // count.
        sb.append(count).append(suffix);
        view.setText(sb.toString());
    }

    public static void setCountText(StringBuilder sb, int count, String suffix, TextView view) {
        appendAndSetText(sb, count, suffix, view);
    }
}
