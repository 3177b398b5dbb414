/*
 * Opens the cart screen when the dialog it listens to is dismissed, then finishes the photo
 * setting activity.
 */
package app.partition.download;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.partition.PhotoSettingActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {

    public final PhotoSettingActivity activity;

    public CartRedirectListener(PhotoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        // Passing 0 for both animations suppresses the enter and exit transitions, so the switch
        // to the cart appears instant.
        activity.overridePendingTransition(0, 0);
    }
}
