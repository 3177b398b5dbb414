/*
 * When the dialog it is attached to closes, leaves the photo settings screen and opens the cart
 * screen.
 */
package app.cydavan.download;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.cydavan.CydaVanPhotoSettingActivity;

public class CartRedirectDismissListener implements DialogInterface.OnDismissListener {
    public final CydaVanPhotoSettingActivity activity;

	public CartRedirectDismissListener(CydaVanPhotoSettingActivity act) {
        activity = act;

    }
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        // Finishing takes the settings screen off the back stack, and the zero transition
        // arguments make the switch happen without an animation.
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
