package androidx.appcompat.widget;

import android.view.View;

/** Drops a view's background (before its bitmaps are released). */
public class q_2 {
    public static void e(View view) {
        view.setBackground(null);
    }
}
