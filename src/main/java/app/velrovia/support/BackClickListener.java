/*
 * Click handler that ignores which view was clicked and calls the stored activity's onBackPressed,
 * so the button runs the same path as the system back key.
 */
package app.velrovia.support;

import android.view.View;

import app.model.OrderItem;

import fenralix.app.velrovia.VelroViaMakeProductActivity;

public final class BackClickListener implements View.OnClickListener {
    public final VelroViaMakeProductActivity activity;

    public BackClickListener(VelroViaMakeProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        OrderItem currentTemplate = VelroViaMakeProductActivity.currentTemplate;
        activity.onBackPressed();
    }
}
