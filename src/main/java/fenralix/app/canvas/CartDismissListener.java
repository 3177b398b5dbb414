/*
 * Handles dismissal of the cart-move dialog for a save task. On confirm it opens the cart from the
 * task's activity and closes that activity without a transition animation; on decline it does
 * nothing.
 */
package fenralix.app.canvas;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class CartDismissListener implements DialogInterface.OnDismissListener{
    public final CanvasFrameEditActivity.SaveTask listener ;

    public CartDismissListener(CanvasFrameEditActivity.SaveTask listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only CartMoveConfirmDialog may use this listener, because the cast fails for any other
        // dialog.
        if (((CartMoveConfirmDialog)dialog).confirmed) {
            Intent intent = new Intent(listener.activity, CartActivity.class);
            listener.activity.startActivity(intent);
            // Finishing removes the edit screen, so going back from the cart does not return to
            // it.
            listener.activity.finish();
            listener.activity.overridePendingTransition(0, 0);
        }
    }
}
