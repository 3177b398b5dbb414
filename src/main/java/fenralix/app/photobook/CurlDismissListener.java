/*
 * Reacts to the closing of a cart-move confirm dialog on the curl preview screen. Only a confirmed
 * dialog opens the cart and finishes the preview activity with no transition animation. A cancel
 * leaves the user on the preview.
 */
package fenralix.app.photobook;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class CurlDismissListener implements android.content.DialogInterface.OnDismissListener
{
	public final PhotoBookCurlActivity.CurlTask owner;
	
	public CurlDismissListener(PhotoBookCurlActivity.CurlTask owner)
	{
		this.owner = owner;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		CartMoveConfirmDialog dlg = (CartMoveConfirmDialog)dialog;
		if (dlg.confirmed) {
			Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
		}
	}
}
