package fenralix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.cart.CartStore;

@RunWith(AppRunner.class)
public class CartActivityTest {

    /** A product put in the cart shows in the cart screen's list, and the empty note hides. */
    @Test
    public void cartListsWhatWasPutInIt() {
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.ensureCartRow(0, 21, 12000);
        cart.db.close();

        CartActivity screen = Robolectric.buildActivity(CartActivity.class).setup().get();
        assertEquals(1, screen.items.size());
        assertEquals(View.GONE, screen.findViewById(R.id.txtEmpty).getVisibility());
    }
}
