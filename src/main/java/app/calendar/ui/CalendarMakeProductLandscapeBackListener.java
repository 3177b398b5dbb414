package app.calendar.ui;

import android.view.View;

import fenralix.app.newcalendar.CalendarMakeProductLandscapeActivity;

/**
 * 가로 캘린더 MakeProduct 뒤로가기 리스너.
 */
public final class CalendarMakeProductLandscapeBackListener implements View.OnClickListener {

    public final CalendarMakeProductLandscapeActivity activity;

    public CalendarMakeProductLandscapeBackListener(CalendarMakeProductLandscapeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Forwards the click to the landscape activity's back handling.
        activity.onBackPressed();
    }
}
