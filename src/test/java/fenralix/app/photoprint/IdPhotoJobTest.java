/*
 * Runs the ID photo job through PhotoPrintJobTest's design walk with one red photo and checks the
 * single cart line it produces.
 */
package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdPhotoJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** identi_make: one photo on the ID sheet's frames, saved and put in the cart. */
    @Test
    public void idPhotoGoesToTheCart() throws Exception {
        // One photo is enough: designPrintToCart taps as many rows as the picker asks for, and a
        // single tap closes the picker.
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "identi_make",
                fenralix.app.photoprint.id.ProductIDSelectActivity.class);
        assertEquals(1, cart.items.size());
        // Only the line count and the width field's value are checked.
        assertEquals(4000, cart.items.get(0).width);
    }
}
