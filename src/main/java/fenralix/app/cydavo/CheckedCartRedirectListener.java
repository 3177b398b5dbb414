/*
 * When a cart-move confirmation dialog is dismissed, moves the save task's activity to the cart
 * screen only if the user confirmed; otherwise that activity stays open.
 */
package fenralix.app.cydavo;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class CheckedCartRedirectListener implements DialogInterface.OnDismissListener {

	public final CydaVoPhotoSettingActivity.SaveCartTask owner;
	
	public CheckedCartRedirectListener(CydaVoPhotoSettingActivity.SaveCartTask saveCartTask) {
		owner = saveCartTask;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
    	// The dismissed dialog must be a CartMoveConfirmDialog, or this cast throws.
    	if (((CartMoveConfirmDialog) dialog).confirmed) {
    		Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			// Passing 0, 0 after finish() makes the switch show no animation.
			owner.activity.overridePendingTransition(0, 0);
    	}
    }
}
