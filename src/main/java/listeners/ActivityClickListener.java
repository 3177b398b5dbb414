/*
 * A click listener that always calls onBackPressed on the activity it holds, whatever view was
 * clicked.
 */
package listeners;

import android.app.Activity;
import android.view.View;

/**
 * Close button of a product screen: acts like the back key of the screen it belongs to. action
 * tells which screen set it (1: long sticker design update).
 */
public class ActivityClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int action;

    public ActivityClickListener(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // The click goes through the activity's own back handling, so any onBackPressed override
        // there decides what closing does.
        activity.onBackPressed();
    }
}
