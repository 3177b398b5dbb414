package app.calendar.ui;

import android.os.Handler;
import android.os.Message;

import fenralix.app.newcalendar.CalendarEditActivity;

/**
 * 캘린더 편집 액티비티의 페이지 단위 자동 편집 진행 Handler.
 *
 *   - autoEditActive && autoEditBusy 이고 마지막 페이지가 아니면
 *      → currentPage++, autoEditPageText 갱신 후 onAutoEditStep(1) 호출
 *   - 그 외 (마지막 페이지 또는 자동 편집 비활성) : showAutoEditDone(100) 으로 완료 처리
 */
public class CalendarEditHandler extends Handler {

    public final CalendarEditActivity activity;

    public CalendarEditHandler(CalendarEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // autoEditActive && autoEditBusy 둘 다 만족 시 페이지 진행 시도
        if (activity.autoEditActive && activity.autoEditBusy) {
            // Move on only while currentPage is below the last index, so with 3 pages it advances
            // from 0 or 1 but not from 2.
            if (activity.currentPage < CalendarEditActivity.pages.size() - 1) {
                // 다음 페이지로 진행
                ++activity.currentPage;
                // The photo index restarts at 0 so the next page is processed from its first
                // photo.
                activity.autoEditPage = 0;
                // The label is 1-based, so page index 1 shows as "2".
                activity.autoEditPageText.setText(String.valueOf(activity.currentPage + 1));
                activity.onAutoEditStep(1);
                return;
            }
        }
        // 마지막 페이지 또는 autoEdit 비활성: 완료 처리
        activity.showAutoEditDone(100);
    }
}
