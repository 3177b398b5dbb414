package fenralix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class OrderListJobTest {

    /** The drawer's orders ask the server for the member's orders; none was paid (billing stand-in), so the list says so. */
    @Test
    public void ordersOfTheMember() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        home.findViewById(R.id.p2_Delivery).performClick();
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());

        PaymentJobTest.joinAndSignIn(home, "orders01");
        home.findViewById(R.id.p2_Delivery).performClick();
        OrderListActivity orders = AppHost.follow(2000);
        AppHost.settle(1500);
        assertEquals(0, orders.orderList.length());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.txtNoRow).getVisibility());
    }
}
