/*
 * Builds a Runnable to post to an activity's UI thread; it shows a fixed short toast when kind is
 * 1 and does nothing for any other kind.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

/** Runs on the UI thread of an activity: kind 1 tells that the order is being copied into the cart. */
public class ActivityTask implements Runnable {
    public final Activity activity;
    public final int kind;

    public ActivityTask(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) Toast.makeText(activity, "장바구니에 담는 중입니다.", Toast.LENGTH_SHORT).show();
    }
}
