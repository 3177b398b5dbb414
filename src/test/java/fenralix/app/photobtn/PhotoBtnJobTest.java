/*
 * Follows the photo button product from the home bridge to a sent order, through the design list,
 * the option screen, a single-photo picker, the edit screen and the cart. The option screen's
 * price is checked before and after a pick in the option dialog. The cart line, the rendered
 * button image and the names of the sent images are checked at the end. The photo folder is built
 * with Color.RED, which is why the button's centre is expected to be red.
 */
package fenralix.app.photobtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import app.render.PageRenderer;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBtnJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** photobtn_make: the server's button design, its pin option at the start's price, a photo, the button in the cart. */
    @Test
    public void photoButtonGoesToTheCart() throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 600, 600, Color.RED));
        home.new WebAppBridge().getClickData("photobtn_make");
        PhotoBtnDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        ListView list = select.listView;
        // Exactly one design must come back for the list.
        assertEquals(1, list.getAdapter().getCount());
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        PhotoBtnOptionSelectActivity option = AppHost.follow(3000);
        assertEquals("2,400원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
        // the option dialog stays open until a row is picked; the magnet button's price follows the pick
        option.findViewById(R.id.txtOption).performClick();
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        ((android.view.ViewGroup) options.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        AppHost.settle(200);
        assertFalse(options.isShowing());
        assertEquals("2,800원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
        option.findViewById(R.id.btnNext).performClick();
        SinglePageSelectImageActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        // The tap goes to adapter position 1 of the photo grid.
        AppHost.tap(pick.photoRecyclerView, 1);
        // Passing the class makes follow wait for that activity in particular.
        PhotoBtnEditActivity edit = AppHost.follow(PhotoBtnEditActivity.class, 10000);
        AppHost.settle(3000);
        edit.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        // its cart line: the product's name and its price
        assertEquals("포토버튼 2,800원", AppHost.cartLine(cart));
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        assertEquals(15, cart.items.get(0).productType);
        // the button's picture: the photo in its round frame
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getPhotoButtonImage(cart.items.get(0).id));
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // Red within 8 of 255 and green within 8 of 0 mean the photo fills the centre of the round
        // frame.
        assertEquals(255, Color.red(centre), 8);
        assertEquals(0, Color.green(centre), 8);
        // ordered: the button's layout with its photo, sent as pp_0000
        OrderedUpload.order(cart);
        // sentImages lists the file names sent for the cart, so exactly one image named
        // pp_0000.jpg must have gone.
        assertEquals(java.util.Arrays.asList("pp_0000.jpg"), OrderedUpload.sentImages(cart));
    }
}
