/*
 * Forwards any click on the view it is attached to into the stored MagnetDesignUpdateActivity's
 * onBackPressed, so the tap acts like the back key.
 */
package app.design;

import android.view.View;

import fenralix.app.magnet.MagnetDesignUpdateActivity;

public final  class BackPressListener implements View.OnClickListener {
    private final MagnetDesignUpdateActivity activity;

    @Override
    public final void onClick(View view) {

        this.activity.onBackPressed();
    }

    public BackPressListener(MagnetDesignUpdateActivity activity) {

        this.activity = activity;
    }
}
