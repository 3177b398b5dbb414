/*
 * Listens for a confirmation dialog closing and, if it was confirmed, moves from the edit screen
 * held by the given save task to the cart screen. The edit screen is finished and no transition
 * animation is played.
 */
package fenralix.app.dravelin;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
	public final DraveLinEditActivity.SaveBookTask target;
	
	public CartRedirectListener (DraveLinEditActivity.SaveBookTask target) {
		this.target = target;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only works when attached to a CartMoveConfirmDialog; any other dialog throws on this cast.
		CartMoveConfirmDialog cartDialog = (CartMoveConfirmDialog)dialog;
		// A dismissal without confirmation does nothing, so the edit screen stays open.
		if (cartDialog.confirmed) {
			Intent intent = new Intent(this.target.activity,CartActivity.class);
			this.target.activity.startActivity(intent);
			this.target.activity.finish();
			this.target.activity.overridePendingTransition(0,0);
		}
	}

}
