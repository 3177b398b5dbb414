/*
 * Runs the partition print job through PhotoPrintJobTest's shared design walk with a red and a
 * blue photo, then checks that exactly one cart line results and what its width field holds.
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
public class PartitionJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** division_make: the design's frames filled from the photo store, saved and put in the cart. */
    @Test
    public void partitionPrintGoesToTheCart() throws Exception {
        // If the design asks for more photos than the two listed, designPrintToCart taps the same
        // two rows again in turn.
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "division_make", fenralix.app.photoprint.partition.ProductPartitionSelectActivity.class);
        assertEquals(1, cart.items.size());
        assertEquals(2400, cart.items.get(0).width);
    }
}
