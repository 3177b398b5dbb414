/*
 * Opens CartActivity and finishes the print preview when a confirmed CartMoveConfirmDialog is
 * dismissed; a dismissal without confirmation leaves the preview open.
 */
package app.printpreview;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
    public final PrintPreviewActivity activity;

    public CartRedirectListener(PrintPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CartMoveConfirmDialog dialog2 = (CartMoveConfirmDialog) dialog;
        if (dialog2.confirmed) {
            activity.startActivity(new Intent(activity, CartActivity.class));
            activity.finish();
            // Passing 0 for both animations switches to the cart with no transition.
            activity.overridePendingTransition(0, 0);
        }
    }
}
