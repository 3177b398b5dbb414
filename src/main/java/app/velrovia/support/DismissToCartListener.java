/*
 * When the dialog it listens to is dismissed, opens the cart screen and finishes the edit
 * activity, so going back from the cart does not return to the editor.
 */
package app.velrovia.support;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.velrovia.VelroViaEditActivity;

public class DismissToCartListener implements DialogInterface.OnDismissListener {

    public final VelroViaEditActivity activity;
    public DismissToCartListener(VelroViaEditActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent i = new Intent(activity, CartActivity.class);
        activity.startActivity(i);
        activity.finish();
        // Passing zero for both animations makes the switch appear instant; the call has to follow
        // startActivity and finish directly to apply to this transition.
        activity.overridePendingTransition(0, 0);
    }
}
