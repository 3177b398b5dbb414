/*
 * Runs on every dismissal of the notice, however it closed. It opens CartActivity, finishes the
 * editor, then passes 0 and 0 to overridePendingTransition so the switch has no animation.
 */
package app.photoframe;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.newphotoframe.PhotoFrameEditActivity;

/**
 * After the notice that a cart frame's photos are gone, opens the cart and closes the editor.
 */
public class CartRedirectListener implements DialogInterface.OnDismissListener {

    public final PhotoFrameEditActivity activity;

    public CartRedirectListener(PhotoFrameEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
