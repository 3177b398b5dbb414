/*
 * Sets RESULT_CANCELED before finishing, so the starting activity gets a cancel with no data
 * intent.
 */
package app.calendar.theme;

import android.app.Activity;
import android.view.View;

import fenralix.app.calendar.CalendarPhotoManageActivity;

/**
 * Back button of the calendar photo order screen: leaves without returning a new order.
 */
public class BackClickListener implements View.OnClickListener {
    public final CalendarPhotoManageActivity activity;

    public BackClickListener(CalendarPhotoManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The result must be set before finish, which delivers it.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
