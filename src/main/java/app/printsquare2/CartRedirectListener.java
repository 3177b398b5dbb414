/*
 * Once the dialog it is attached to is dismissed, this listener opens the cart screen, closes the
 * photo-setting activity and turns off the screen transition.
 */
package app.printsquare2;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.square.PhotoSettingActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
    public final PhotoSettingActivity activity;

    public CartRedirectListener(PhotoSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent(this.activity, CartActivity.class);
        this.activity.startActivity(intent);
        this.activity.finish();
        // Zero for both the enter and exit animation means no animation plays for this switch.
        this.activity.overridePendingTransition(0, 0);
    }
}
