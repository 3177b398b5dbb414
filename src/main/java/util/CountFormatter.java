/*
 * Changes the builder; trimming affects only the shown text, so the builder keeps any surrounding
 * spaces.
 */
package util;

import android.widget.TextView;

/**
 * Appends a count to a builder and shows the result in a TextView.
 */
public final class CountFormatter {

    private CountFormatter() {
    }

    public static void setCount(StringBuilder sb, int count, TextView view) {
        sb.append(count);
        view.setText(sb.toString().trim());
    }
}
