/*
 * A static helper that changes the caller's builder.
 */
package com.google.firebase;

import android.widget.TextView;

/**
 * Progress caption helper of the update and make screens: appends the total to the caption built
 * so far ("phase done/") and shows it.
 */
public class ProgressCaption {

    public static void showWithTotal(StringBuilder caption, int total, TextView view) {
        // The total is appended to the builder passed in, so a second call on the same builder
        // appends a second total.
        caption.append(total);
        view.setText(caption.toString());
    }
}
