/*
 * Dismiss listener that starts CartActivity from the settings activity and then finishes that
 * activity. It runs on every dismissal of the dialog it is set on.
 */
package listener;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.polaroid.PhotoSettingActivity;

/**
 * Shown when a polaroid print in the cart lost its photos: closing the notice opens the cart, where
 * the item can be removed, and finishes the settings screen.
 */
public class MissingPhotoDismissListener implements DialogInterface.OnDismissListener {

	public final PhotoSettingActivity activity;

	public MissingPhotoDismissListener(PhotoSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent(activity, CartActivity.class);
		activity.startActivity(intent);
		activity.finish();
		// Called after startActivity and finish, overridePendingTransition(0, 0) removes the enter
		// and exit animations of the switch.
		activity.overridePendingTransition(0, 0);
	}
}
