/*
 * Takes the elderen_make_8x3 mug from the design list through photo picking and editing into the
 * cart, then inspects what the save left behind. The order's preview image is decoded to check
 * where the photos landed. CartStore's database is queried for the mug's info row and file rows,
 * and GalriLioSteps confirms the upload. The store is opened for the queries and closed in
 * finally, so the database is released even when an assertion fails.
 */
package fenralix.app.elderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.cart.CartStore;
import app.render.StoragePaths;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioSteps;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EldeRenJobTest {

    /**
     * A fresh folder for the three device photos.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** elderen_make_8x3: a design, its three photos picked, the mug saved: its line and photos are in the cart, and its order uploads. */
    @Test
    public void elderenGoesToTheCart() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 3);
        GalriLioSteps.designs(home, "elderen_make_8x3").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(3000);

        Activity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        // Positions 1 to 3 hold the three photos; each is scrolled into view and given a frame so
        // its view holder exists before the tap.
        for (int i = 1; i <= 3; i++) {
            grid.scrollToPosition(i);
            GalriLioSteps.frame();
            GalriLioSteps.tap(grid, grid.findViewHolderForAdapterPosition(i).itemView);
            GalriLioSteps.frame();
        }
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);

        Activity edit = AppHost.follow(5000);
        AppHost.settle(3000);
        edit.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        // Next leaves a confirm dialog whose button opens the cart.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();

        CartActivity cart = AppHost.follow(2000);
        // its cart line: the product's name and its price
        assertEquals("포토머그컵 12,000원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        Bitmap order = BitmapFactory.decodeFile(StoragePaths.uploadTempPath + cart.items.get(0).id + "/01_preview.jpg");
        // the order's image: the newest photo in the first frame, the oldest in the third
        assertTrue(GalriLioSteps.near(0x507878, order.getPixel(275, 300)));
        assertTrue(GalriLioSteps.near(0x0078c8, order.getPixel(1325, 300)));
        CartStore store = new CartStore(cart);
        store.open();
        String[] line = {String.valueOf(cart.items.get(0).id)};
        // The id is bound as a string and cast to integer to match cartidx; try-with-resources
        // closes both cursors.
        try (Cursor info = store.db.rawQuery("select size, saleprice, photocnt from ELDEREN_INFO where cartidx = cast(? as integer)", line);
             Cursor files = store.db.rawQuery("select filepath from ELDEREN_FILE where cartidx = cast(? as integer)", line)) {
            // The info query should give one row, which is read after moving to it.
            info.moveToFirst();
            assertEquals("8x3", info.getString(0));
            assertEquals(12000, info.getInt(1));
            assertEquals(3, info.getInt(2));
            assertEquals(3, files.getCount());
        } finally {
            store.close();
        }
        // ordered: the mug's XML and its three photos on the server
        assertEquals(3, GalriLioSteps.photosSent(GalriLioSteps.orderUploaded(cart)));
    }
}
