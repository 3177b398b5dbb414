/*
 * Listens for the dismissal of a dialog shown over the diagonal editor; however the dialog closes,
 * the cart opens and the editor finishes.
 */
package product;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.diagonal.DiagonalEditActivity;

/**
 * After the notice that a cart frame's photos are gone, opens the cart and closes the editor.
 */
public class ImageMissingDismissListener implements DialogInterface.OnDismissListener {

    public final DiagonalEditActivity activity;

    public ImageMissingDismissListener(DiagonalEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        // Called right after finish, the 0, 0 pair makes the switch without a transition
        // animation.
        activity.overridePendingTransition(0, 0);
    }
}
