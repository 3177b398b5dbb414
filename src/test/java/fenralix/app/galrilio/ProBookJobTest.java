/*
 * Drives the pro photobook job end to end in Robolectric with native graphics. openEditor walks
 * from the menu code through the design list, the option screen and the photo picker to the
 * editor. saveToCart saves the book and reads it back from the cart database, and makeProBook
 * chains the two steps. The test then checks the book's fields, the cart line's text and that the
 * order's four photos reach the server. ProBookLeatherJobTest reuses openEditor and saveToCart, so
 * a change to these steps affects it too.
 */
package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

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
public class ProBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** makeprobook: a design, the leather cover's options, four photos on the pro book's picker, saved to the cart; its order uploads. */
    @Test
    public void proBookGoesToTheCart() throws Exception {
        // -1 skips the leather tap in openEditor, so the option screen's default leather stays.
        Book book = makeProBook(temp.newFolder("photos"), -1);
        assertEquals(22, book.version);
        assertEquals(30, book.maxPages);
        int photos = 0;
        // Each spread is a list holding null where a frame has no photo. Counting the non-null
        // entries gives the photos placed, one for each photo picked.
        for (ArrayList<PageImage> spread : book.pageImageGrid) {
            for (PageImage image : spread) if (image != null) photos++;
        }
        assertEquals(4, photos);
        // ordered from the cart: the pages' XML and the four photos on the server
        CartActivity cart = AppHost.open(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CartActivity.class));
        assertEquals("프로포토북 71,200원", AppHost.cartLine(cart));
        assertEquals(4, GalriLioSteps.photosSent(GalriLioSteps.orderUploaded(cart)));
    }

    /** The walk from the menu code to the cart's one line, the leather chip at index leather tapped (-1: the default). */
    static Book makeProBook(java.io.File photosDir, int leather) throws Exception {
        return saveToCart(openEditor(photosDir, leather));
    }

    /** The walk from the menu code to the pro book's editor, its guide closed. */
    static Activity openEditor(java.io.File photosDir, int leather) throws Exception {
        MainHomeActivity home = GalriLioSteps.home(photosDir, 4);
        home.new WebAppBridge().getClickData("makeprobook");
        Activity select = AppHost.follow(2000);
        AppHost.settle(3000);
        GalriLioSteps.frame();
        ViewGroup tabs = select.findViewById(R.id.layoutCategory);
        // The first category tab is clicked and a frame is drawn so that the design list lays out
        // its rows.
        tabs.getChildAt(0).performClick();
        GalriLioSteps.frame();
        ListView designs = select.findViewById(R.id.layoutList);
        designs.getChildAt(0).findViewById(R.id.btnTheme).performClick();

        Activity option = AppHost.follow(2000);
        AppHost.settle(3000);
        // Only a non-negative index taps a chip. Index 1 taps the second leather, as
        // ProBookLeatherJobTest does.
        if (leather >= 0) ((ViewGroup) option.findViewById(R.id.layoutLeathers)).getChildAt(leather).performClick();
        option.findViewById(R.id.btnMake).performClick();
        // An in-between screen is followed, then five seconds let it finish before the picker
        // appears.
        AppHost.follow(2000);
        AppHost.settle(5000);

        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        // A screen that opens over the picker is closed with its close button before any photo is
        // tapped.
        AppHost.follow(2000).findViewById(R.id.btnClose).performClick();
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        // Adapter positions 1 to 4 are tapped; position 0 is never taken as a photo.
        for (int i = 1; i <= 4; i++) {
            // Scrolling to position i and then drawing a frame binds its holder. Without both
            // steps, findViewHolderForAdapterPosition could return null.
            grid.scrollToPosition(i);
            GalriLioSteps.frame();
            GalriLioSteps.tap(grid, grid.findViewHolderForAdapterPosition(i).itemView);
            // the photos are smaller than a 14x11 page asks for: the picker asks, the person takes them
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
            GalriLioSteps.frame();
        }
        pick.findViewById(R.id.btnNext).performClick();
        // Pressing Next asks for a confirmation before the book is made.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        // The guide's dialog is closed before the editor is returned, so that later
        // getLatestDialog calls find the save's own dialogs.
        GalriLioSteps.closeEditGuide();
        return edit;
    }

    /** The editor's save, confirmed: the cart's one line, its book. */
    static Book saveToCart(Activity edit) throws Exception {
        edit.findViewById(R.id.btnSave).performClick();
        // Five seconds let the save finish before its confirm dialog is read.
        AppHost.settle(5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();

        CartActivity cart = AppHost.follow(2000);
        // Exactly one line must be in the cart, so index 0 is the book just saved.
        assertEquals(1, cart.items.size());
        CartStore store = new CartStore(cart);
        store.open();
        // The store stays open only while getTemplateInfo reads the line's book.
        Book book = cart.items.get(0).getTemplateInfo(store);
        store.close();
        return book;
    }
}
