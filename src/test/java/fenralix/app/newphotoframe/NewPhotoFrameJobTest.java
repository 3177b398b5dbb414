/*
 * Drives the photo-frame products end to end in a Robolectric app. Each test starts the home
 * screen with the rule's fresh photo folder, sends a product code through the home page's script
 * bridge, and then follows each activity the app starts in turn: design list, photo picker, edit
 * screen and cart. Every screen change is followed by a settle, because each next screen fills its
 * lists and prices after it opens. The checks read the cart's stored line, the frame image
 * rendered to disk and, in the first test, the payment screen.
 */
package fenralix.app.newphotoframe;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import app.render.PageRenderer;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoFrameJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * simple_lineframe_make: design, one photo for its one slot, the edit screen, saved in the cart with its name and
     * the price its edit screen showed; a member orders it: the payment screen names and prices it alike.
     */
    @Test
    public void simpleLineFrameGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        // The second test, which never reaches payment, starts without this sign-in.
        PaymentJobTest.joinAndSignIn(home, "frame001");
        home.new WebAppBridge().getClickData("simple_lineframe_make");
        PhotoFrameDesignSelectActivity design = FramesHost.follow(PhotoFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        // Row 0 is the first design listed, and the press goes to its theme button.
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        PhotoFrameSelectImageActivity picker = FramesHost.follow(PhotoFrameSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        PhotoFrameEditActivity edit = FramesHost.follow(PhotoFrameEditActivity.class, 60000);
        AppHost.settle(2000);
        // The edit screen's price is read here so that the cart line and the payment line below
        // can be held to the same figure.
        assertEquals("→15,000원", ((TextView) edit.findViewById(R.id.txtSellingPrice)).getText().toString());
        edit.findViewById(R.id.btnNext).performClick();
        // clickInDialog waits up to 60 seconds for the dialog that btnNext opens and presses its
        // cart button; the cart activity is followed after that.
        FramesHost.clickInDialog(R.id.btnCart, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        assertEquals(13, cart.items.get(0).productType);
        assertEquals("심플라인액자 15,000원", AppHost.cartLine(cart));
        // the frame's picture, rendered as the order's thumbnail: the photo inside, the frame's border around it
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.photoFrameFileName(cart.items.get(0).id));
        // ORing in 0xff000000 forces full alpha, so only the colour channels are compared; (2,2)
        // lies at the image's top-left edge.
        assertEquals(Color.rgb(240, 240, 240), saved.getPixel(2, 2) | 0xff000000);
        // The red channel at the centre may differ from 200 by at most 8, so 193 passes and 191
        // fails.
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        // cartToPayment moves the cart on to the payment screen, and the first child of its item
        // container is the one ordered line.
        View line = PaymentJobTest.cartToPayment(cart).itemContainer.getChildAt(0);
        assertEquals("심플라인액자", ((TextView) line.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("15,000원", ((TextView) line.findViewById(R.id.txtPriceValue)).getText().toString());
    }

    /** cp_solidframe_make: a special-finish frame (41) takes its designs from the cpframe folder, and goes to the cart. */
    @Test
    public void solidFrameGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("cp_solidframe_make");
        PhotoFrameDesignSelectActivity design = FramesHost.follow(PhotoFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        PhotoFrameSelectImageActivity picker = FramesHost.follow(PhotoFrameSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        PhotoFrameEditActivity edit = FramesHost.follow(PhotoFrameEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnCart, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        assertEquals("입체액자 32,000원", AppHost.cartLine(cart));
        // the frame is saved with its special-finish product and the cpframe design
        app.cart.CartStore store = new app.cart.CartStore(cart);
        // The store is opened on the cart activity just to read the frame's details and is closed
        // straight after, before any assertion can fail.
        store.open();
        app.photoframe.PhotoFrameOrder frame = cart.items.get(0).getFrameInfo(store);
        store.dbHelper.close();
        // Both checks read the order that getFrameInfo rebuilt from the store, not the cart item
        // held in memory.
        assertEquals(41, frame.quantity);
        assertEquals("solid_white", frame.frameUrl);
    }
}
