/*
 * Click listener that hands a tap straight to the design update activity's onBackPressed, so the
 * button acts like the system back key.
 */
package app.catalog;

import android.view.View;

import fenralix.app.galrilio.GalriLioDesignUpdateActivity;

public final class DesignUpdateBackListener implements View.OnClickListener {
    public final GalriLioDesignUpdateActivity activity;

    public DesignUpdateBackListener(GalriLioDesignUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GalriLioDesignUpdateActivity activity = this.activity;
        int initialState = GalriLioDesignUpdateActivity.DEFAULT_FLAG;
        activity.onBackPressed();
    }
}
