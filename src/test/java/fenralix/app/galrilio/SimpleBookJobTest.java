/*
 * Walks the simple book job from its menu code to an uploaded order, written inline rather than
 * through ProBookJobTest's helpers. GalriLioSteps.designs opens the design list without picking a
 * category tab. Unlike the pro book's picker, this one asks for no confirmation after each photo.
 * The cart line, the book read back from the cart database and the photos on the server are
 * checked in turn.
 */
package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import app.cart.CartStore;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimpleBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** simplebook_make: design, the soft 4x6 cover, four photos picked, editor saved: the book is in the cart, and its order uploads. */
    @Test
    public void simpleBookGoesToTheCart() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 4);
        // The first design row's theme button opens the option screen.
        GalriLioSteps.designs(home, "simplebook_make").getChildAt(0).findViewById(R.id.btnTheme).performClick();

        Activity option = AppHost.follow(2000);
        AppHost.settle(2000);
        option.findViewById(R.id.btnMake).performClick();
        // An in-between screen is followed, and five seconds let it finish before the picker
        // appears.
        AppHost.follow(2000);
        AppHost.settle(5000);
        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        // A screen that opens over the picker is closed before the grid is used.
        AppHost.follow(2000).findViewById(R.id.btnClose).performClick();
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        // Positions 1 to 4 are tapped, each one scrolled to and drawn first so that its view
        // holder exists.
        for (int i = 1; i <= 4; i++) {
            grid.scrollToPosition(i);
            GalriLioSteps.frame();
            GalriLioSteps.tap(grid, grid.findViewHolderForAdapterPosition(i).itemView);
            // No dialog follows a tap here, whereas ProBookJobTest's 14x11 pages ask about each
            // small photo.
            GalriLioSteps.frame();
        }
        pick.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);
        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        // The guide is closed before the save so that getLatestDialog finds the save's
        // confirmation.
        GalriLioSteps.closeEditGuide();
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();

        CartActivity cart = AppHost.follow(2000);
        assertEquals("심플북 7,200원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        CartStore store = new CartStore(cart);
        // The store is opened only for getTemplateInfo to read the one line's book.
        store.open();
        Book book = cart.items.get(0).getTemplateInfo(store);
        store.close();
        assertEquals(18, book.version);
        int photos = 0;
        // Counting the non-null frames across the spreads gives the photos placed: 4 for the 4
        // picked.
        for (java.util.ArrayList<PageImage> spread : book.pageImageGrid) {
            for (PageImage image : spread) if (image != null) photos++;
        }
        assertEquals(4, photos);
        // ordered: the pages' XML and the four photos on the server
        assertEquals(4, GalriLioSteps.photosSent(GalriLioSteps.orderUploaded(cart)));
    }
}
