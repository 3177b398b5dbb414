/*
 * Follows one order from cart to cancel. A member's polaroid print is ordered and paid with Pay,
 * which leaves it unpaid. The orders list then shows the order and its first photo, the detail
 * shows its status and prices, and cancel changes the detail in place. A reloaded list answers a
 * tap on the cancelled order with a message instead of the detail. pay, orders and text are reused
 * by OrderRulesTest and PaymentJobTest.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import fenralix.app.photoprint.PhotoPrintJobTest;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderListJobTest {

    /**
     * TemporaryFolder gives each test its own empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A member's polaroid prints ordered to Pay (billing leaves them unpaid): the home menu's orders list shows the order
     * awaiting payment, its detail its line and prices, and cancel cancels it; the list then says so.
     */
    @Test
    public void paidOrderIsListedDetailedAndCancelled() throws Exception {
        // The two photos are red and blue, so the list's thumbnail can be checked by colour below.
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        AppHost.homeMenu(home, R.id.dlg_home_menu_btDelivery);
        // Signed out, the delivery menu starts the login screen first.
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
        PaymentJobTest.joinAndSignIn(home, "orders01");
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "polaroid_make", ProductPolaroidSelectActivity.class);
        String title = cart.items.get(0).title;
        // The line's price is read before ordering so the detail's prices are compared with the
        // cart's own figure.
        int price = CartActivity.linePrice(cart.items.get(0));
        PayMethodActivity pay = pay(PaymentJobTest.cartToPayment(cart));
        // The toast text is passed as the message, so a failure prints what was actually shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("결제되지 않았습니다"));

        OrderListActivity orders = orders(home);
        assertEquals(1, orders.orderList.length());
        View row = FramesHost.row(orders.listView, 0);
        assertEquals(pay.orderNo, ((TextView) row.findViewById(R.id.txtOrderNo)).getText().toString());
        assertEquals(title, ((TextView) row.findViewById(R.id.txtOrderType)).getText().toString());
        AppHost.settle(1000);
        Bitmap photo = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgUserPhoto)).getDrawable()).getBitmap();
        // OR-ing 0x0f0f0f sets the low four bits of each channel, which absorbs small decoding
        // errors. For example, 0xFFF00A05 and Color.RED both become 0xFFFF0F0F.
        int colour = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2) | 0x0f0f0f;
        // Both colours are accepted.
        assertTrue(Integer.toHexString(colour), colour == (Color.RED | 0x0f0f0f) || colour == (Color.BLUE | 0x0f0f0f));      // the order's first photo
        row.performClick();

        OrderDetailActivity detail = AppHost.follow(2000);
        AppHost.settle(1500);
        assertEquals(1, detail.listContainer.getChildCount());
        View line = detail.listContainer.getChildAt(0);
        // The status text of the placed, unpaid order.
        assertEquals("택배 | 결제대기", text(line, R.id.txtPublishProcess));
        assertEquals(String.format("%,d원", price), text(line, R.id.txtInvoiceDate));
        assertEquals(String.format("%,d원", price), text(detail, R.id.txtOrderPrice));
        // For a 12,000 won line, the total would be 15,000.
        assertEquals(String.format("%,d원", price + 3000), text(detail, R.id.txtTotalPrice));     // parcel under 30,000 won
        assertEquals("Han", text(detail, R.id.txtName));

        detail.findViewById(R.id.btnOrderCancel).performClick();
        // The confirm dialog's OK sends the cancel.
        AppHost.inDialog(R.id.txtOk, 2000).performClick();
        AppHost.settle(2000);
        assertEquals("주문이 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        // The same detail line is updated in place after the cancel, without reopening the screen.
        assertEquals("택배 | 주문취소", text(detail.listContainer.getChildAt(0), R.id.txtPublishProcess));
        assertEquals(View.GONE, detail.findViewById(R.id.btnOrderCancel).getVisibility());

        // Opening the orders list again reloads it from the server, so it reflects the cancel.
        orders = orders(home);
        FramesHost.row(orders.listView, 0).performClick();
        // A cancelled order's row opens a message dialog instead of the detail.
        assertTrue(((TextView) AppHost.inDialog(R.id.txtMsg, 2000)).getText().toString().contains("결제 취소된 주문입니다"));
        // Drains every screen started, waiting up to 300 ms for each, and fails if any is the
        // order detail. The loop ends at the first null.
        for (Intent started; (started = AppHost.nextStarted(300)) != null; ) {
            assertTrue(started.toString(), !OrderDetailActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /** From the payment page: parcel, next, and Pay on the pay screen. */
    static PayMethodActivity pay(CartPaymentActivity payment) throws Exception {
        // Parcel delivery is chosen before next, and the pay screen starts from next.
        payment.findViewById(R.id.imageParcel).performClick();
        payment.findViewById(R.id.btnNext).performClick();
        PayMethodActivity pay = AppHost.follow(2000);
        pay.findViewById(R.id.btnPay).performClick();
        // The two-second settle lets Pay's answer arrive before callers read its toast.
        AppHost.settle(2000);
        return pay;
    }

    /** The home menu's orders, loaded. */
    static OrderListActivity orders(MainHomeActivity home) throws Exception {
        AppHost.homeMenu(home, R.id.dlg_home_menu_btDelivery);
        OrderListActivity orders = AppHost.follow(2000);
        AppHost.settle(1500);
        return orders;
    }

    static String text(Object in, int id) {
        // Takes either a row view or an activity. Any other object fails the cast.
        View view = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
