/*
 * Reacts to the dismissal of a cart-move confirmation dialog. When the dialog was confirmed, it
 * opens the cart screen from the save task's activity and then closes that activity.
 */
package fenralix.app.cydavan;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class CartRedirectDismissListener implements DialogInterface.OnDismissListener {

    /**
     * Gives access to the activity that starts the cart screen and is then finished.
     */
    public final CydaVanPhotoSettingActivity.SaveTask owner;

    public CartRedirectDismissListener(CydaVanPhotoSettingActivity.SaveTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast assumes this listener is only attached to a CartMoveConfirmDialog.
        if (((CartMoveConfirmDialog) dialog).confirmed) {
            Intent callIntent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(callIntent);
            owner.activity.finish();
            // Passing 0 for both animations makes the switch to the cart screen happen without a
            // transition animation.
            owner.activity.overridePendingTransition(0, 0);
        }
    }

}
