/*
 * Dismiss hook that calls reloadCart only when the activity's needReload flag is set; it reads the
 * flag without clearing it.
 */
package app.network;

import android.content.DialogInterface;

import fenralix.app.CartActivity;

public class CartDismissListener implements DialogInterface.OnDismissListener {
    public final CartActivity activity;

    public CartDismissListener(CartActivity cartActivity) {
        this.activity = cartActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        CartActivity cartActivity = this.activity;
        if (cartActivity.needReload) {
            cartActivity.reloadCart();
        }
    }
}
