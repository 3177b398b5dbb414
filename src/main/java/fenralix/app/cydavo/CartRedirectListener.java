/*
 * When a dialog is dismissed, opens the cart screen from the load task's activity, finishes that
 * activity and turns off the transition animation, whatever the dialog's outcome.
 */
package fenralix.app.cydavo;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {

	public final CydaVoPhotoSettingActivity.LoadTask owner;
	
	public CartRedirectListener(CydaVoPhotoSettingActivity.LoadTask owner) {
		this.owner = owner;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent(owner.activity, CartActivity.class);
		owner.activity.startActivity(intent);
		owner.activity.finish();
		owner.activity.overridePendingTransition(0, 0);
    }
}
