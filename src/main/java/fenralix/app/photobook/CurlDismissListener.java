package fenralix.app.photobook;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartConfirmDialog3;

public class CurlDismissListener implements android.content.DialogInterface.OnDismissListener
{
	public final PhotoBookCurlActivity.CurlTask owner;
	
	public CurlDismissListener(PhotoBookCurlActivity.CurlTask owner)
	{
		this.owner = owner;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		CartConfirmDialog3 dlg = (CartConfirmDialog3)dialog;
		// Only a confirmed dialog moves to the cart and closes this screen; otherwise the user
		// stays on the curl view.
		if (dlg.confirmed) {
			Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
		}
	}
}
