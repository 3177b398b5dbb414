/*
 * Dismiss listener that, when the dialog closes for any reason, opens the cart screen and finishes
 * the edit activity. overridePendingTransition(0, 0) after startActivity and finish suppresses
 * both transition animations.
 */
package elderen;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.elderen.EldeRenEditActivity;

public class CartReturnListener implements DialogInterface.OnDismissListener {
    public final EldeRenEditActivity activity;

    public CartReturnListener(EldeRenEditActivity activity) {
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
