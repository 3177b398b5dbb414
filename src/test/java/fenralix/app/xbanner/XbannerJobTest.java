/*
 * Tests the X-banner jobs under Robolectric with native graphics, on photos that FramesHost.start
 * makes in a temporary folder. The 6x13 test goes from the home screen's web bridge through the
 * design, option, one photo and the edit screen to the cart, then samples the saved banner. The
 * 7.5x16.5 test stops at the design screen and checks its first design and the hole image file.
 * Each screen comes from FramesHost.follow, given the expected activity class.
 */
package fenralix.app.xbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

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
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XbannerJobTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; it holds the photos the
     * picker lists.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** xbanner_make_6x13: design, option, one photo, the banner's edit screen, saved in the cart. */
    @Test
    public void xbannerGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("xbanner_make_6x13");
        XbannerDesignSelectActivity design = FramesHost.follow(XbannerDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        XbannerOptionSelectActivity option = FramesHost.follow(XbannerOptionSelectActivity.class, 60000);
        option.findViewById(R.id.btnNext).performClick();
        SinglePageSelectImageActivity picker = FramesHost.follow(SinglePageSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.photoRecyclerView, 1);
        XbannerEditActivity edit = FramesHost.follow(XbannerEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        // its cart line: the product's name and its price
        assertEquals("미니배너 12,000원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        // There must be one cart item, with product type 14 for this banner.
        assertEquals(14, cart.items.get(0).productType);
        // the banner's picture: its background around the photo in its frame
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getBannerFileName(cart.items.get(0).id));
        // A tenth of the way down, in the center column, the exact color rgb(40,80,200) must show:
        // for a 1600-pixel-tall image that is y 160.
        assertEquals(Color.rgb(40, 80, 200), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 10));
        // The center's red channel must be 200 within 8, the photo in its frame.
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }

    /** xbanner_make_7.5x16.5: the large banner's designs come with its own hole image, which its render lays over the page. */
    @Test
    public void largeBannerHasItsHoleImage() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("xbanner_make_7.5x16.5");
        XbannerDesignSelectActivity design = FramesHost.follow(XbannerDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        // The first design in the selected category must have 7.5x16.5 as its thumbnail.
        assertEquals("7.5x16.5", design.designsByCategory.get(design.selectedCategory).get(0).thumbnail);
        // Only the file's existence under StoragePaths.xBannerPath is checked here, not its use in
        // a render.
        assertTrue(new java.io.File(app.render.StoragePaths.xBannerPath + "7.5x16.5_banner_hole.png").exists());
    }
}
