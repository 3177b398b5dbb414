/*
 * Checks two rules below the screens: PreviewBitmaps' test of whether a crop is large enough for a
 * print size, and CartStore's rule of one row for each saved order and each saved print item.
 */
package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.cart.CartStore;
import app.model.OrderItem;
import app.print.PhotoInfo;
import app.printpreview.PreviewBitmaps;
import fenralix.app.AppRunner;

@RunWith(AppRunner.class)
public class PrintOrderRulesTest {

    /** A crop fits a print size only when its short and long sides reach that size's minimum, in either orientation. */
    @Test
    public void cropMustReachThePrintSizesMinimum() {
        // With size code 3, 900 x 600 passes because its short side 600 and long side 900 meet the
        // 600 x 900 minimum turned sideways.
        assertTrue(PreviewBitmaps.fitsPaperSize(0, 0, 900, 600, 3));      // 4x6 needs 600 x 900
        // A short side of 599, one pixel under, is enough to fail.
        assertFalse(PreviewBitmaps.fitsPaperSize(0, 0, 599, 900, 3));
        // A short side of 1200 is under A4's 1275, so the crop fails whatever its long side.
        assertFalse(PreviewBitmaps.fitsPaperSize(0, 0, 1200, 1500, 10)); // A4 needs 1275 x 1650
        // The margin version allows a shortfall: 580 x 880 is 20 under on each side and still
        // fits.
        assertTrue(PreviewBitmaps.fitsPaperSizeWithMargin(0, 0, 580, 880, 3));
    }

    /** A new order gets its own cart row once; saving it again, and its photos again, replaces what that row holds. */
    @Test
    public void savedOrdersKeepOneCartRowEach() {
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        // The tables must exist before the first save.
        cart.createOrUpgradeTables();
        OrderItem order = new OrderItem();
        cart.saveCartInfo(order);
        long id = order.id;
        order.width = 900;
        cart.saveCartInfo(order);
        assertEquals(id, order.id);
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        photos.add(new PhotoInfo());
        photos.add(new PhotoInfo());
        // Row id 0 asks for a new print item, and its id comes back; passing that id in the next
        // call updates the same row.
        long row = cart.saveCartItem(RuntimeEnvironment.getApplication(), null, 0, 1, 0, 1, 0, null, null, photos, 2400);
        photos.remove(1);
        assertEquals(row, cart.saveCartItem(RuntimeEnvironment.getApplication(), null, row, 1, 0, 1, 0, null, null, photos, 2400));
        // The second save kept one photo, and the stored print files are replaced by it instead of
        // added to the first two.
        assertEquals(1, cart.loadPrintFiles(row).size());
        assertEquals(2, cart.loadItems().size());
        // There are two rows in all, the order's and the print item's. The order's row holds the
        // width set before its second save.
        assertEquals(900, cart.loadItems().get(1).width);
        cart.close();
    }
}
