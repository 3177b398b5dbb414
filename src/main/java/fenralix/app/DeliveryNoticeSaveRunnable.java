/*
 * When run, hides the payment screen's delivery notice view and stores true under the
 * settlement_isdelivery_notice preference, so the choice is kept beyond this screen.
 */
package fenralix.app;

import android.view.View;

import app.render.AppUtils;

public class DeliveryNoticeSaveRunnable implements Runnable {
    public final CartPaymentActivity.OrderListCheckTask owner;
    public DeliveryNoticeSaveRunnable(CartPaymentActivity.OrderListCheckTask owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activity.findViewById(R.id.uvDeliveryNotice).setVisibility(View.GONE);
        AppUtils.setPrefBoolean(owner.activity, "settlement_isdelivery_notice", true);
    }
}
