/*
 * Click listener that calls the page manage activity's onBackPressed when tapped, so the screen
 * closes just as it would with the back key.
 */
package app.catalog;

import android.view.View;

import fenralix.app.galrilio.probook.GalriLioPageManageActivity;

public class PageManageBackListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageManageBackListener(GalriLioPageManageActivity galriLioPageManageActivity) {
        this.activity = galriLioPageManageActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
