/*
 * Handles the closing of a cart-move confirmation dialog opened by an edit screen's save task. If
 * the dialog was confirmed, the cart screen opens and the edit screen closes. Otherwise nothing
 * changes.
 */
package fenralix.app.velrovia;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class CartDismissListener implements DialogInterface.OnDismissListener{

    public final VelroViaEditActivity.SaveTask owner;

    public CartDismissListener(VelroViaEditActivity.SaveTask owner){
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        CartMoveConfirmDialog dlg = (CartMoveConfirmDialog)dialog;
        if(dlg.confirmed){
            Intent intent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(intent);
            owner.activity.finish();
            // Zero for both animations makes the switch to the cart screen happen with no
            // transition.
            owner.activity.overridePendingTransition(0, 0);
        }
    }
}
