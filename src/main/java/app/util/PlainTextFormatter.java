/*
 * Appends a value and a suffix to the caller's builder, then shows the builder's whole text in the
 * TextView.
 */
package app.util;

import android.widget.TextView;

/** Labels: each form shows what the builder holds, then the value and the suffix, in the view. */
public class PlainTextFormatter {

    public static void appendTo(StringBuilder sb, Object value, String suffix, TextView view) {
        sb.append(value).append(suffix);
        view.setText(sb.toString());
    }
}
