/*
 * Whenever its dialog is dismissed, starts CartActivity, finishes the TumblerEditActivity and
 * turns off the switch animation.
 */
package listener;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.tumbler.TumblerEditActivity;

/** After the notice that a cart item's photos are gone, opens the cart and closes the editor. */
public class SaveDismissListener implements DialogInterface.OnDismissListener {

    public final TumblerEditActivity activity;

    public SaveDismissListener(TumblerEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.startActivity(new Intent(activity, CartActivity.class));
        // Finishing right after starting the cart keeps the editor from staying under it on the
        // back stack.
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
