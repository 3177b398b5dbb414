/*
 * Opens the cart screen when a dialog is dismissed, and closes the photo settings activity it was
 * built with.
 */
package quanezo.download;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.quanezo.QuaneZoPhotoSettingActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener
{
	public final QuaneZoPhotoSettingActivity activity;
	
	public CartRedirectListener(QuaneZoPhotoSettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Intent intent = new Intent(activity, CartActivity.class);
		activity.startActivity(intent);
		activity.finish();
		// Called after finish with zero for both animations, so neither screen plays a transition.
		activity.overridePendingTransition(0, 0);
	}
}
