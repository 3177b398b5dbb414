/*
 * Reacts to the closing of a cart-move confirmation dialog shown while a cart-saving task runs.
 * When the user confirmed, it opens the cart screen and finishes the editing activity that owns
 * the task.
 */
package fenralix.app.diagonal;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class CartRedirectDismissListener implements DialogInterface.OnDismissListener {
	public final DiagonalEditActivity.SaveCartTask owner;
	
	public CartRedirectDismissListener(DiagonalEditActivity.SaveCartTask owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cast assumes this listener is only attached to a CartMoveConfirmDialog, whose
		// confirmed flag records the user's choice.
		CartMoveConfirmDialog dlg = (CartMoveConfirmDialog) dialog;
		if(dlg.confirmed) {
			Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			// Passing 0, 0 turns off the enter and exit animations, so the cart screen replaces
			// the editor at once.
			owner.activity.overridePendingTransition(0, 0);
		}
	}
}
