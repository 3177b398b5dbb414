/*
 * After the delivery check dialog closes, picks the cart's delivery type from the payment screen's
 * lightning delivery view state, then asks the screen to refresh its delivery options.
 */
package fenralix.app;

import android.content.DialogInterface;

public class CartPaymentDismissListener implements DialogInterface.OnDismissListener {
    public final CartPaymentActivity.DeliveryCheckTask owner;
    public CartPaymentDismissListener(CartPaymentActivity.DeliveryCheckTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        // View state 2 sets delivery type 1 and clears the lightning flag. Every other value sets
        // type 11 and sets the flag.
        if(owner.activity.lightningDeliveryView == 2) {
            owner.activity.cart.deliveryType = 1;
            owner.activity.lightningSelected = false;
        } else {
            owner.activity.cart.deliveryType = 11;
            owner.activity.lightningSelected = true;
        }
        owner.activity.updateDeliveryOptions();
    }
}
