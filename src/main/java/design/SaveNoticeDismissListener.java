/*
 * Dialog dismiss listener that starts CartActivity from the photo button editor and then finishes
 * the editor.
 */
package design;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.photobtn.PhotoBtnEditActivity;

/** After the notice that a cart item's photos are gone, opens the cart and closes the editor. */
public class SaveNoticeDismissListener implements DialogInterface.OnDismissListener {

    public final PhotoBtnEditActivity activity;

    public SaveNoticeDismissListener(PhotoBtnEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on any dismissal of the dialog, not only on a button press.
        activity.startActivity(new Intent(activity, CartActivity.class));
        activity.finish();
        // Called after finish() with 0, 0 so the switch to the cart has no animation.
        activity.overridePendingTransition(0, 0);
    }
}
