/*
 * Sends the user from the ID photo settings screen to the cart whenever the expiry notice is
 * dismissed, by any route.
 */
package app.print;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.PhotoSettingActivity;

/**
 * Shown when an ID photo in the cart lost its photo file: closing the notice opens the cart, where
 * the item can be removed, and finishes the settings screen.
 */
public class PhotoExpiredListener implements DialogInterface.OnDismissListener {

	public final PhotoSettingActivity activity;

	public PhotoExpiredListener(PhotoSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent(activity, CartActivity.class);
		activity.startActivity(intent);
		// Finishing removes the settings screen from the back stack, so Back from the cart does
		// not return to it.
		activity.finish();
		// Zero for both animation resources turns off the screen transition.
		activity.overridePendingTransition(0, 0);
	}
}
