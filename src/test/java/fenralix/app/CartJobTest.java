/*
 * Drives the cart from end to end. Products added through the home page's menu code land in
 * CartActivity, and the test then uses its rows, count dialog, delete button and order button in
 * that order. AppHost.start must run before the home screen is fetched. Each product added starts
 * a cart screen, which the test either follows or only drains.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class CartJobTest {

    /** Two web-made products put in the cart from the home page: the cart lists them, one's count goes to 3, one is deleted, the other ordered. */
    @Test
    public void listCountDeleteOrder() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        SignInJobTest.menu(home, webProduct("7001", 12000));
        // The first product opens the cart, and follow hands back that activity so the test can
        // keep working on it.
        CartActivity cart = AppHost.follow(5000);
        SignInJobTest.menu(home, webProduct("7002", 8000));
        // The second add starts another cart screen, but only its intent is taken. The first cart
        // stays the one under test, so it must reload to list both lines.
        AppHost.nextStarted(5000);
        cart.loadCart();
        assertEquals(2, cart.items.size());
        assertEquals(2, cart.listLayout.getChildCount());

        // the newest row first: its count becomes 3, its line price 24,000
        View row = cart.listLayout.getChildAt(0);
        // The count dialog takes 3 and OK sets it. settle lets the row's price refresh before it
        // is read: 8,000 × 3 = 24,000.
        row.findViewById(R.id.btnCount).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.editCount)).setText("3");
        count.findViewById(R.id.txtOk).performClick();
        AppHost.settle(100);
        assertEquals("24,000원", ((TextView) row.findViewById(R.id.txtPriceValue)).getText().toString().trim());
        cart.loadCart();
        // The count is kept in sortOrder, so reading it back after a reload shows it was stored,
        // not only shown.
        assertEquals(3, cart.items.get(0).sortOrder);

        // delete the older row, order the other
        ((CheckBox) cart.listLayout.getChildAt(1).findViewById(R.id.chkSelect)).setChecked(true);
        // Delete drops the checked row. The remaining row is listed again at index 0, and it must
        // be checked again before its total shows and it can be ordered.
        cart.findViewById(R.id.btnDelete).performClick();
        assertEquals(1, cart.items.size());
        ((CheckBox) cart.listLayout.getChildAt(0).findViewById(R.id.chkSelect)).setChecked(true);
        assertEquals("24,000원", cart.txtTotalPrice.getText().toString());
        cart.findViewById(R.id.btnOrder).performClick();
        // Ordering starts the delivery screen and leaves the cart lines in its static
        // sharedCartData.
        Intent next = AppHost.nextStarted(2000);
        assertEquals(DeliveryInfoInputActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(DeliveryInfoInputActivity.sharedCartData);
    }

    /** The code a web editor's page hands the app when it puts its product in the cart (^-separated: order no, server, type, options, preview, price). */
    static String webProduct(String orderNo, int price) {
        // Only the order number and the last field, the price, change per call; for example
        // ("7001", 12000) ends in "none.png^12000".
        return "html5_to_basket^" + orderNo + "^1^NA^0,0,0,0,0,0,3^0,0^book^-^https://app100.photobook.example/none.png^" + price;
    }
}
