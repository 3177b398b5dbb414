/*
 * When the cart-move confirmation dialog closes, if the user confirmed, it opens CartActivity from
 * the activity of the owning SaveTask and finishes that activity without a transition animation;
 * otherwise it does nothing.
 */
package fenralix.app.aluminum;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartMoveConfirmDialog;
import fenralix.app.CartActivity;

public class CartRedirectDismissListener implements DialogInterface.OnDismissListener {

    public final AluminumEditActivity.SaveTask owner;

    public CartRedirectDismissListener(AluminumEditActivity.SaveTask saveTask) {
        this.owner = saveTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CartMoveConfirmDialog cartConfirmDialog = (CartMoveConfirmDialog) dialog;
        if (cartConfirmDialog.confirmed) {
            Intent intent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(intent);
            owner.activity.finish();
            owner.activity.overridePendingTransition(0, 0);
        }
    }
}
