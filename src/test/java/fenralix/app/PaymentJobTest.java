/*
 * Payment jobs that run from the cart through the delivery form to the pay screen for a member who
 * has joined and signed in. joinAndSignIn registers the member on the server. orderToPayment puts
 * a print straight into the cart's database and calls cartToPayment. That fills the delivery form,
 * picks an address on the search page, and opens the payment page. Pay leaves the order unpaid. A
 * second order checks that the first order's address is offered and kept.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.cart.CartStore;
import app.model.OrderItem;

@RunWith(AppRunner.class)
public class PaymentJobTest {

    /** A signed-in member orders a print from the cart: delivery form (address searched), payment screen, pay: the billing stand-in leaves it unpaid. */
    @Test
    public void orderReachesPaymentUnpaid() throws Exception {
        AppHost.start(null);
        joinAndSignIn(SignInJobTest.home(), "payer001");
        // The cart is filled with a 12,000 won print order before it is ordered.
        CartPaymentActivity payment = orderToPayment();
        payment.findViewById(R.id.imageParcel).performClick();
        payment.findViewById(R.id.btnNext).performClick();
        PayMethodActivity pay = AppHost.follow(2000);
        // The pay screen's total equals the 12,000 won put in the cart by orderToPayment.
        assertEquals("12,000원", ((TextView) pay.findViewById(R.id.txtTotalPrice)).getText().toString());
        pay.findViewById(R.id.btnPay).performClick();
        AppHost.settle(2000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("결제되지 않았습니다"));
    }

    /** A web-made product (it has no line on the payment page) ordered from the cart: the payment page opens without it, its price in the total, unpaid. */
    @Test
    public void webProductReachesPaymentUnpaid() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        joinAndSignIn(home, "payer002");
        SignInJobTest.menu(home, CartJobTest.webProduct("7001", 9000));
        CartPaymentActivity payment = cartToPayment(AppHost.follow(5000));
        // The web-made line has no row on the payment page.
        assertEquals(0, payment.itemContainer.getChildCount());
        payment.findViewById(R.id.imageParcel).performClick();
        payment.findViewById(R.id.btnNext).performClick();
        PayMethodActivity pay = AppHost.follow(2000);
        // The total still includes the web product's 9,000 won.
        assertEquals("9,000원", ((TextView) pay.findViewById(R.id.txtTotalPrice)).getText().toString());
        pay.findViewById(R.id.btnPay).performClick();
        AppHost.settle(2000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("결제되지 않았습니다"));
    }

    /**
     * A member's second order: the delivery form opens on the member's delivery addresses, which list the first order's;
     * the address tapped there is the one the placed order keeps (its detail; the post code Pay sends).
     */
    @Test
    public void secondOrderTakesFirstOrdersAddress() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        joinAndSignIn(home, "payer003");
        // The first order is placed and paid, which leaves its delivery address with the member.
        OrderListJobTest.pay(orderToPayment());
        SignInJobTest.menu(home, CartJobTest.webProduct("7003", 9000));
        CartActivity cart = AppHost.follow(5000);
        cart.findViewById(R.id.chkAllSelect).performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        DeliveryInfoInputActivity delivery = AppHost.follow(DeliveryInfoInputActivity.class, 60000); // past a help screen that a picker started late
        AppHost.settle(1500);
        ListView list = delivery.findViewById(R.id.listDeliveryList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exactly one address is listed: the one the first order used.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("[최근배송지] Han 010-2222-3333 서울 중구 세종대로 110 101호", OrderListJobTest.text(row, R.id.txtAddressID) + " "
                + OrderListJobTest.text(row, R.id.txtName) + " " + OrderListJobTest.text(row, R.id.txtPhone) + " "
                + OrderListJobTest.text(row, R.id.txtAddress) + " " + OrderListJobTest.text(row, R.id.txtAddressDetail));
        // A finger's tap on the row, not a click.
        AppHost.tap(list, row);
        AppHost.settle(300);
        delivery.findViewById(R.id.btnPayInfo).performClick();
        CartPaymentActivity payment = AppHost.follow(2000);
        AppHost.settle(2000);
        PayMethodActivity pay = OrderListJobTest.pay(payment);
        // postCode1 and postCode2 joined must give the digits of the post code the first order
        // showed with a hyphen.
        assertEquals("04524", pay.deliveryInfo.postCode1 + pay.deliveryInfo.postCode2);

        OrderListActivity orders = OrderListJobTest.orders(home);
        // Two orders now: the first and this one.
        assertEquals(2, orders.orderList.length());
        View latest = FramesHost.row(orders.listView, 0);
        assertEquals(pay.orderNo, OrderListJobTest.text(latest, R.id.txtOrderNo));
        latest.performClick();
        OrderDetailActivity detail = AppHost.follow(2000);
        AppHost.settle(1500);
        // The detail's address puts the address detail on a new line after the street address.
        assertEquals("Han 010-2222-3333 서울 중구 세종대로 110\n101호", OrderListJobTest.text(detail, R.id.txtName) + " "
                + OrderListJobTest.text(detail, R.id.txtPhone) + " " + OrderListJobTest.text(detail, R.id.txtAddress));
    }

    /** A member Choi (mobile 010-1234-5678) joins and signs in from the home screen. */
    public static void joinAndSignIn(MainHomeActivity home, String id) throws Exception {
        // The member is registered straight on the server, with the name in the body and the
        // e-mail and mobile fixed for every id.
        SignInJobTest.call("https://app100.service.example/api/member.class.asp?mode=app_member_regist&user_id=" + id + "&user_pw=pass01"
                + "&user_email=payer@mail.example&user_mobile=010-1234-5678", "user_name=Choi");
        SignInJobTest.signIn(home, id, "pass01");
    }

    /** Puts a 12,000 won print order (4 prints of 4x6) in the cart, and orders it from the cart through the delivery form to the payment screen. */
    static CartPaymentActivity orderToPayment() throws Exception {
        // 12,000 won for 4 prints.
        putPrintInCart(12000, 4);
        // The cart screen is opened with an intent of its own instead of through the home menu.
        return cartToPayment(AppHost.open(new Intent(RuntimeEnvironment.getApplication(), CartActivity.class)));
    }

    /** Orders all the cart's lines through the delivery form to the payment screen. */
    public static CartPaymentActivity cartToPayment(CartActivity cart) throws Exception {
        cart.findViewById(R.id.chkAllSelect).performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        DeliveryInfoInputActivity delivery = AppHost.follow(DeliveryInfoInputActivity.class, 60000); // past a help screen that a picker started late
        AppHost.settle(1500);
        // the orderer comes from the member the server keeps
        assertEquals("Choi", ((TextView) delivery.findViewById(R.id.editOrderName)).getText().toString());
        ((EditText) delivery.findViewById(R.id.editName)).setText("Han");
        ((EditText) delivery.findViewById(R.id.editPhone1)).setText("010");
        ((EditText) delivery.findViewById(R.id.editPhone2)).setText("2222");
        ((EditText) delivery.findViewById(R.id.editPhone3)).setText("3333");
        ((EditText) delivery.findViewById(R.id.editAddressDetail)).setText("101호");
        // The address search also sets the post code shown below.
        pickAddress(delivery, "세종대로");
        // The form shows the found post code split by a hyphen.
        assertEquals("045-24", ((TextView) delivery.findViewById(R.id.txtPostalCode)).getText().toString());

        delivery.findViewById(R.id.btnPayInfo).performClick();
        CartPaymentActivity payment = AppHost.follow(2000);
        AppHost.settle(2000);
        return payment;
    }

    /** A photo print order in the cart, as the print screens save it (type 0: its total price, its prints per size). */
    static void putPrintInCart(int price, int prints) {
        // The store is opened on the application context, the same database the cart screen reads.
        CartStore store = new CartStore(RuntimeEnvironment.getApplication()).open();
        OrderItem item = new OrderItem();
        item.productType = 0;
        // For type 0, the print screens keep the total price in width, so the price goes there.
        item.width = price;
        item.sizeCount4x6 = prints;
        store.insertItem(item);
        store.close();
    }

    /** The address search page as a person uses it: a query, then a tap on the first address found. */
    static void pickAddress(DeliveryInfoInputActivity delivery, String query) throws Exception {
        delivery.findViewById(R.id.btnFindAddress).performClick();
        // The search screen's intent is kept so its result can be delivered back to the form.
        Intent search = AppHost.nextStarted(2000);
        DaumFindAddressActivity finder = AppHost.open(search);
        // The page the search screen loaded. The query is appended to it encoded in EUC-KR.
        String page = shadowOf(finder.webView).getLastLoadedUrl();
        String found = SignInJobTest.call(page + "?q=" + java.net.URLEncoder.encode(query, "EUC-KR"), null);
        // (?s) lets the match cross lines. The three quoted arguments of the response's
        // TestApp.setAddress call are joined with newlines and split apart again. If nothing
        // matches, only one element remains.
        String[] post = found.replaceAll("(?s).*TestApp\\.setAddress\\('([^']*)','([^']*)','([^']*)'\\).*", "$1\n$2\n$3").split("\n");
        ((DaumFindAddressActivity.DaumAddressJsBridge) shadowOf(finder.webView).getJavascriptInterface("TestApp")).setAddress(post[0], post[1], post[2]);
        // The settle lets the search screen set its result before it is read.
        AppHost.settle(300);
        // receiveResult passes the search screen's result code and intent to the form's
        // onActivityResult, as if the search had returned.
        shadowOf(delivery).receiveResult(search, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
    }
}
