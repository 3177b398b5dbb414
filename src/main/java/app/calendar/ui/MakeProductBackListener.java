/*
 * Routes a click to the back handling of either a calendar or a photo card make-product activity.
 * The activity passed in must match kind: 0 needs a CalendarMakeProductActivity and any other
 * value a PhotoCardMakeProductActivity, or the cast in onClick throws ClassCastException.
 */
package app.calendar.ui;

import android.view.View;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.newcalendar.CalendarMakeProductActivity;
import fenralix.app.photocard.PhotoCardMakeProductActivity;

/**
 * MakeProduct Activity 뒤로가기 리스너.
 *
 * kind 가 0 이면 캘린더, 그 외에는 포토카드 Activity 로 처리.
 */
public final class MakeProductBackListener implements View.OnClickListener {

    public final int kind;
    public final Object activity;

    public MakeProductBackListener(FenralixBaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((CalendarMakeProductActivity) activity).onBackPressed();
                break;
            default:
                ((PhotoCardMakeProductActivity) activity).onBackPressed();
                break;
        }
    }
}
