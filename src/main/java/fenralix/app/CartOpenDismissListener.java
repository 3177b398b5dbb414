/*
 * Once the cart confirmation dialog shown by the card sleeve save task closes, this opens the cart
 * screen from that task's activity, but only when the dialog was confirmed; any other dismissal
 * does nothing.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartConfirmDialog;

public class CartOpenDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.CardSleeveSaveTask owner;
    public CartOpenDismissListener(MainHomeActivity.CardSleeveSaveTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        CartConfirmDialog d = (CartConfirmDialog) dialog;
        if (d.confirmed) {
            Intent nextIntent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(nextIntent);
        }
    }
}
