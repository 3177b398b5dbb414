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
        if (activity.faceAutoEdit && activity.faceAutoActive) {
            // Advance only when a later page exists. With 5 pages, index 4 falls through to the
            // completion call.
            if (activity.pageNo < CalendarEditLandscapeActivity.pages.size() - 1) {
                ++activity.pageNo;
                // Reset the photo index so the new page starts from its first photo.
                activity.faceAutoIndex = 0;
                activity.lblAutoEdit.setText(String.valueOf(activity.pageNo + 1));
                activity.onAutoEditStep(1);
                return;
            }
        }
        activity.showAutoEditDone(100);
    }
}
