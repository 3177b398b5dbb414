/*
 * Sends the close tap to the activity's back handling. kind is kept with the listener, and the
 * one-argument constructor sets it to 0.
 */
package ui;

import android.app.Activity;
import android.view.View;

/**
 * Close button of an update or make screen: behaves like the back key, so the screen's own
 * onBackPressed decides whether to leave (it may ask for confirmation first).
 */
public class CloseClickListener implements View.OnClickListener {

    public final Activity activity;
    public final int kind;

    public CloseClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public CloseClickListener(Activity activity) {
        this(activity, 0);
    }

    @Override
    public void onClick(View view) {
        // Going through onBackPressed gives the button and the back key one shared exit path.
        activity.onBackPressed();
    }
}
