/*
 * When run, hides the delivery notice view on the payment screen held by the order list check
 * task. Unlike the save variant, it writes no preference.
 */
package fenralix.app;

import android.view.View;

public class DeliveryNoticeHideRunnable implements Runnable {
    public final CartPaymentActivity.OrderListCheckTask owner;
    public DeliveryNoticeHideRunnable(CartPaymentActivity.OrderListCheckTask owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.findViewById(R.id.uvDeliveryNotice).setVisibility(View.GONE);
    }
}
