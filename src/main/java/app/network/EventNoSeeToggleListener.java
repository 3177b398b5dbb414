/*
 * Each click flips the event screen's logoutOnExit flag and swaps the ivNoSee image to match, so
 * the checked image shows exactly when the flag is true.
 */
package app.network;

import android.view.View;
import android.widget.ImageView;

import fenralix.app.EventActivity;
import fenralix.app.R;

public class EventNoSeeToggleListener implements View.OnClickListener {
    public final EventActivity activity;

    public EventNoSeeToggleListener(EventActivity eventActivity) {
        this.activity = eventActivity;
    }

    @Override
    public void onClick(View view) {
        EventActivity eventActivity = this.activity;
        if (eventActivity.logoutOnExit) {
            ((ImageView) eventActivity.findViewById(R.id.ivNoSee)).setImageResource(R.drawable.btn_event_unchecked);
            this.activity.logoutOnExit = false;
            // Returning here keeps the set-to-true steps below from undoing the flag just cleared.
            return;
        }
        ((ImageView) eventActivity.findViewById(R.id.ivNoSee)).setImageResource(R.drawable.btn_event_checked);
        this.activity.logoutOnExit = true;
    }
}
