/*
 * Click listener that closes the design update screen the same way as the back key, by calling the
 * activity's onBackPressed.
 */
package app.galrilio.ui;

import android.view.View;

import fenralix.app.galrilio.GalriLioDesignUpdateActivity;

public final class BackClickListener implements View.OnClickListener {

    public final GalriLioDesignUpdateActivity activity;

    public BackClickListener(GalriLioDesignUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int defaultFlag = GalriLioDesignUpdateActivity.DEFAULT_FLAG;
        this.activity.onBackPressed();
    }
}
