/*
 * Closes the cart activity's progress dialog; when no dialog exists or it is already hidden,
 * running this does nothing.
 */
package app.network;

import android.app.Dialog;

import fenralix.app.CartActivity;

public final class CartDialogDismissTask implements Runnable {
    public final CartActivity activity;

    public CartDialogDismissTask(CartActivity cartActivity) {
        this.activity = cartActivity;
    }

    @Override
    public final void run() {
        CartActivity cartActivity = this.activity;
        Dialog dialog = cartActivity.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            cartActivity.progressDialog.dismiss();
        }
    }
}
