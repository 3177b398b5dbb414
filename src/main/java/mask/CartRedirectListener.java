/*
 * On dismissal of the dialog it is attached to, opens CartActivity from the MaskEditActivity and
 * finishes that activity. Passing zero to overridePendingTransition turns off the transition
 * animation.
 */
package mask;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.mask.MaskEditActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
    public final MaskEditActivity activity;

    public CartRedirectListener(MaskEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
