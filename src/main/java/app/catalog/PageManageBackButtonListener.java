/*
 * Click listener that forwards a tap to the page manage activity's onBackPressed, so this button
 * gives the same result as the system back key.
 */
package app.catalog;

import android.view.View;

import fenralix.app.galrilio.probook.GalriLioPageManageActivity;

public class PageManageBackButtonListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageManageBackButtonListener(GalriLioPageManageActivity galriLioPageManageActivity) {
        this.activity = galriLioPageManageActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
