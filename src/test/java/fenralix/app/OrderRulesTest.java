/*
 * Checks two order-list rules against the server. The list's tabs show the newest 5, the newest
 * 10, or all 11 orders registered directly through the order API. A cancel sent from a detail
 * screen whose order was already cancelled on the server is refused, and the screen keeps its
 * state.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class OrderRulesTest {

    /** The orders list's tabs ask for the newest 5, the newest 10, or all of the member's 11 orders. */
    @Test
    public void tabsListFiveTenOrAllOrders() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "orders02");
        // Eleven orders are registered straight on the server, each at 1,000 won, named Print1 to
        // Print11, with basket numbers formed by appending i.
        for (int i = 1; i <= 11; i++) {
            SignInJobTest.call("https://app100.shop.example/api/order.class.asp?mode=app_order_regist", "user_id=orders02&basket_no=2026"
                    + i + "&basket_type=0&basket_name=Print" + i + "&basket_count=1&basket_price=1000&coupon_no=0&settlement_price=1000");
        }
        OrderListActivity orders = OrderListJobTest.orders(home);
        // The list opens on the 5-order tab.
        assertEquals(5, orders.listView.getAdapter().getCount());
        // getView builds the first row from the adapter directly, so no layout is needed. Newest
        // first means Print11.
        assertEquals("Print11", OrderListJobTest.text(orders.listView.getAdapter().getView(0, null, orders.listView), R.id.txtOrderType));
        orders.findViewById(R.id.txtViewCount10).performClick();
        AppHost.settle(1500);
        assertEquals(10, orders.listView.getAdapter().getCount());
        orders.findViewById(R.id.txtViewCountAll).performClick();
        AppHost.settle(1500);
        assertEquals(11, orders.listView.getAdapter().getCount());
    }

    /** Cancel from a detail opened before the order was cancelled elsewhere: the shop refuses, says why, and the detail stays as it was. */
    @Test
    public void shopRefusesToCancelACancelledOrder() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "orders03");
        OrderListJobTest.pay(PaymentJobTest.orderToPayment());
        OrderListActivity orders = OrderListJobTest.orders(home);
        FramesHost.row(orders.listView, 0).performClick();
        OrderDetailActivity second = AppHost.follow(2000);
        AppHost.settle(1500);

        // elsewhere (the shop's web page), the order is cancelled while the app's detail shows it
        SignInJobTest.call("https://orders.example/api/order.class.asp?mode=app_order_cancel&user_id=orders03&order_no=" + second.orderNo, null);
        second.findViewById(R.id.btnOrderCancel).performClick();
        AppHost.inDialog(R.id.txtOk, 2000).performClick();
        AppHost.settle(1500);
        assertEquals("이미 주문취소 상태인 주문입니다.", ShadowToast.getTextOfLatestToast());
        // After the refusal, the cancel button stays visible and the line's status text is
        // unchanged.
        assertEquals(View.VISIBLE, second.findViewById(R.id.btnOrderCancel).getVisibility());
        assertEquals("택배 | 결제대기", ((TextView) second.listContainer.getChildAt(0).findViewById(R.id.txtPublishProcess)).getText().toString());
    }
}
