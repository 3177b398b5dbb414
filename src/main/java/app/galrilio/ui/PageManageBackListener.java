/*
 * Back-button click listener for the page-management screen that hands the click to the activity's
 * back-press handling.
 */
package app.galrilio.ui;

import android.view.View;

import fenralix.app.galrilio.GalriLioPageManageActivity;

public class PageManageBackListener implements View.OnClickListener {

    public final GalriLioPageManageActivity activity;

    public PageManageBackListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
