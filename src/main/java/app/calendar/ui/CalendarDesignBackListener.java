/*
 * Click listener that forwards any click to the design-update activity's onBackPressed, so a view
 * can act as a back button.
 */
package app.calendar.ui;

import android.view.View;

import fenralix.app.newcalendar.CalendarDesignUpdateActivity;

/**
 * 캘린더 디자인 업데이트 Activity 뒤로가기 리스너.
 */
public final class CalendarDesignBackListener implements View.OnClickListener {

    public final CalendarDesignUpdateActivity activity;

    public CalendarDesignBackListener(CalendarDesignUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
