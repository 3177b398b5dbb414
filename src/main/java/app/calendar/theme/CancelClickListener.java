/*
 * Same behavior as the back button: RESULT_CANCELED, then finish, so no data intent reaches the
 * caller.
 */
package app.calendar.theme;

import android.app.Activity;
import android.view.View;

import fenralix.app.calendar.CalendarPhotoManageActivity;

/**
 * Cancel button of the calendar photo order screen: closes it without returning data.
 */
public class CancelClickListener implements View.OnClickListener {
    public final CalendarPhotoManageActivity activity;

    public CancelClickListener(CalendarPhotoManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Setting the result first matters, since finish delivers it.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
