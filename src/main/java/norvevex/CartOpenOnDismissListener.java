/*
 * Opens the cart screen when the attached dialog is dismissed, then closes the photo setting
 * activity.
 */
package norvevex;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.wallet.PhotoSettingActivity;

public class CartOpenOnDismissListener implements DialogInterface.OnDismissListener {
	
	public final PhotoSettingActivity activity;

	public CartOpenOnDismissListener(PhotoSettingActivity activity) {
		this.activity = activity;
	}

    public void onDismiss(DialogInterface dialog) {
		Intent intent = new Intent(activity, CartActivity.class);
		activity.startActivity(intent);
		activity.finish();
		// Zero for both animations suppresses the transition for this switch of screens.
		activity.overridePendingTransition(0, 0);
    }
}
