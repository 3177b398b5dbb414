/*
 * Click listener that forwards any click to the landscape make-product activity's onBackPressed,
 * so a view in that screen can act as a back button.
 */
package app.calendar.ui;

import android.view.View;

import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductLandscapeActivity;

/**
 * 가로 캘린더 MakeProduct 뒤로가기 리스너.
 */
public final class CalendarMakeProductLandscapeBackListener implements View.OnClickListener {

    public final CalendarS8_MakeProductLandscapeActivity activity;

    public CalendarMakeProductLandscapeBackListener(CalendarS8_MakeProductLandscapeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
