/*
 * Runs the tumbler job from the home screen to the cart under Robolectric with native graphics.
 * Its photos come from AppHost.photos, with 800 by 600 and Color.RED, in a temporary folder. The
 * flow goes design list, single-photo picker, edit screen, confirm dialog and cart, each screen
 * taken from AppHost.follow. The saved tumbler image is sampled at two points, and the order's
 * sent image names are checked.
 */
package fenralix.app.tumbler;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import app.render.PageRenderer;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TumblerJobTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; here it holds the photos
     * that are handed to the home screen.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** tumbler_make: the server's design is picked, a photo put in its frame, and the tumbler goes to the cart. */
    @Test
    public void tumblerGoesToTheCart() throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 800, 600, Color.RED));
        home.new WebAppBridge().getClickData("tumbler_make");
        TumblerDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        ListView list = select.findViewById(R.id.layoutList);
        // The design list must hold exactly one design, so row 0 below is that design.
        assertEquals(1, list.getAdapter().getCount());
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        SinglePageSelectImageActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        AppHost.tap(pick.photoRecyclerView, 1);
        TumblerEditActivity edit = AppHost.follow(10000);
        AppHost.settle(3000);
        edit.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        // its cart line: the product's name and its price
        assertEquals("텀블러 18,000원", AppHost.cartLine(cart));
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        assertEquals(22, cart.items.get(0).productType);
        // the cart's picture: the photo in the tumbler's print window
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.tumblerFileName(cart.items.get(0).id));
        // The center's red channel must be 255 within 8, matching the red photos made above.
        assertEquals(255, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        // Five pixels from the top, in the center column, the exact color rgb(120,130,140) must
        // show, not the photo's red.
        assertEquals(Color.rgb(120, 130, 140), saved.getPixel(saved.getWidth() / 2, 5));
        // ordered: the tumbler's layout with its photo, sent as pp_0000
        OrderedUpload.order(cart);
        // Exactly one image, pp_0000.jpg, must be sent, with nothing before or after it.
        assertEquals(java.util.Arrays.asList("pp_0000.jpg"), OrderedUpload.sentImages(cart));
    }
}
