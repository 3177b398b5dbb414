/*
 * Static helpers that write text into a TextView; each writes into the caller's StringBuilder
 * rather than a fresh one.
 */
package app.ui;

import android.widget.TextView;

import app.text.TextFormatter;

/** Shows the builder's text, the number and the suffix in the view. */
public class TextViewHelper {
    /**
     * Appends a and then b to sb, so whatever sb already held comes first in the shown text, and
     * sb keeps the additions afterwards.
     */
    public static void setConcatenated(StringBuilder sb, String a, String b, TextView view) {
        view.setText(sb.append(a).append(b).toString());
    }

    /**
     * Passes all its arguments straight to TextFormatter.setText and adds nothing of its own.
     */
    public static void appendAndSetText(StringBuilder sb, int value, String suffix, TextView view) {
        TextFormatter.setText(sb, value, suffix, view);
    }
}
