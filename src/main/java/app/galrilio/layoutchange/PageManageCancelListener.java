/*
 * Cancel click listener that calls onBackPressed without setting a result, unlike
 * PageManageDoneListener, which returns the reordered list.
 */
package app.galrilio.layoutchange;

import android.view.View;

import fenralix.app.olddicabook.GalriLioPageManageActivity;

/** 뒤로 가기 → onBackPressed() */
public class PageManageCancelListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageManageCancelListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
