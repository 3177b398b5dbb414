/*
 * Sets the view's background to null, so the view no longer refers to its drawable.
 */
package androidx.appcompat.widget;

import android.view.View;

/** Drops a view's background (before its bitmaps are released). */
public class Backgrounds {
    public static void clear(View view) {
        view.setBackground(null);
    }
}
