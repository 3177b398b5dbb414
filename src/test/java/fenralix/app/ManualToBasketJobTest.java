/*
 * Sends the home page's manual_to_basket menu command with a caret-separated accessory order. It
 * then clicks the cart button in the dialog that follows and checks that the cart holds one row
 * priced from the chosen option.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ManualToBasketJobTest {

    /** manual_to_basket: an accessory from the home page goes in the cart at its picked option's price of the start's price list. */
    @Test
    public void accessoryGoesToTheCartAtItsOptionsPrice() throws Exception {
        AppHost.start(null);
        // The setup lambda is empty, and the cast requires the launched screen to be the home
        // screen.
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { });
        // ^-separated: order no, count, the accessory's price code, the paper code (7th), option (name, uid), kind, its image
        SignInJobTest.menu(home, "manual_to_basket^A1^1^ACC01^0,0,0,0,0,0,7^strap, 1002^acc"
                + "^https://app100.frameshop.example/download/cpframe_s1/preview/solid_white.png");
        // Waits up to 30 seconds for the dialog's cart button to become visible before clicking
        // it.
        FramesHost.clickInDialog(R.id.btnCart, 30000);
        CartActivity cart = AppHost.follow(5000);
        AppHost.settle(1000);
        assertEquals(1, cart.items.size());
        // option uid 1002 is the second of the accessory's options: its price, 5,600
        android.view.View row = cart.listLayout.getChildAt(0);
        // trim drops surrounding spaces. The price is shown with a thousands separator and the won
        // suffix.
        assertEquals("5,600원", ((android.widget.TextView) row.findViewById(R.id.txtPriceValue)).getText().toString().trim());
    }
}
