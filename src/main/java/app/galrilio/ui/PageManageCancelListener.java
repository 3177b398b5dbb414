/*
 * Cancel click listener for the page-management screen, which leaves through the activity's
 * back-press handling rather than returning the reordered list.
 */
package app.galrilio.ui;

import android.view.View;

import fenralix.app.galrilio.GalriLioPageManageActivity;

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
