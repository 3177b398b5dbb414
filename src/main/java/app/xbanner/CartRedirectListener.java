/*
 * Dialog dismiss listener that moves from the banner editor to the cart screen.
 */
package app.xbanner;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.xbanner.XbannerEditActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener {
    public final XbannerEditActivity activity;

    public CartRedirectListener(XbannerEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 장바구니로 이동
        Intent newIntent = new Intent(activity, CartActivity.class);
        // The cart is started before finish so the editor is replaced rather than returned to, and
        // overridePendingTransition(0, 0) after finish suppresses the switch animation.
        activity.startActivity(newIntent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
