/*
 * Once the cart confirmation dialog shown by the cart-add task closes, this opens the cart screen
 * from that task's activity, but only if the dialog was confirmed; a plain dismissal leaves the
 * user where they are.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartConfirmDialog;

public class CartOpenAltDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.CartAddTask owner;
    public CartOpenAltDismissListener(MainHomeActivity.CartAddTask owner) {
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
