package app.calendar.ui;

import android.os.Handler;
import android.os.Message;

import fenralix.app.newcalendar.CalendarEditLandscapeActivity;

/**
 * 가로 캘린더 편집 Activity 페이지 단위 자동 편집 진행 Handler.
 *
 * 세로 CalendarEditHandler 와 동일 동작 + 참조 Activity 만 다름.
 */
public class CalendarEditLandscapeHandler extends Handler {

    public final CalendarEditLandscapeActivity activity;

    public CalendarEditLandscapeHandler(CalendarEditLandscapeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // autoEditEnabled && autoEditActive 둘 다 만족 시 페이지 진행 시도
        if (activity.autoEditEnabled && activity.autoEditActive) {
            // Advance only when a later page exists. With 5 pages, index 4 falls through to the
            // completion call.
            if (activity.currentPage < CalendarEditLandscapeActivity.pages.size() - 1) {
                ++activity.currentPage;
                // Reset the photo index so the new page starts from its first photo.
                activity.autoEditIndex = 0;
                activity.autoEditPageText.setText(String.valueOf(activity.currentPage + 1));
                activity.onAutoEditStep(1);
                return;
            }
        }
        activity.showAutoEditDone(100);
    }
}
