/*
 * When a cart-move confirmation dialog is dismissed after the user confirmed it, opens the cart
 * database once with write-ahead logging enabled if the edit came from an existing cart, then
 * replaces this screen with the cart screen. A dismissal without confirmation does nothing.
 */
package fenralix.app.tumbler;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import app.cart.CartStore;
import app.render.PageRenderer;
import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class CartRedirectListener
		implements DialogInterface.OnDismissListener {
	public final TumblerEditActivity.SaveTask host;

	public CartRedirectListener(TumblerEditActivity.SaveTask host) {
		this.host = host;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cast means this listener can only be attached to a CartMoveConfirmDialog; any other
		// dialog throws ClassCastException here.
		CartMoveConfirmDialog mDlg = (CartMoveConfirmDialog) dialog;
		if (mDlg.confirmed) {

			if (host.outer.fromCart
					&& PageRenderer.isNonBlank(TumblerEditActivity.currentCart.cartId)) {

				SQLiteOpenHelper dbHelper =
						new CartStore.DbHelper(host.outer.getApplicationContext());
				dbHelper.getWritableDatabase().enableWriteAheadLogging();
				dbHelper.close();
			}

			Intent intent = new Intent(
					host.outer,
					CartActivity.class
			);
			host.outer.startActivity(intent);
			host.outer.finish();
			host.outer.overridePendingTransition(0, 0);
		}
	}
}
