package fenralix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.cart.CartStore;

@RunWith(AppRunner.class)
public class MainHomeActivityTest {

    /** The home screen comes up with its drawer after the start has made the cart's tables, as LogoActivity does. */
    @Test
    public void homeStartsWithItsDrawer() {
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.db.close();
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertNotNull(home.drawerLayout);
        assertFalse(home.isFinishing());
    }
}
