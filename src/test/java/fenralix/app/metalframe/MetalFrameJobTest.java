/*
 * Drives the metal-frame job end to end under Robolectric with native graphics, starting from the
 * home screen's menu code and ending in the cart. The path runs from a confirm dialog to the
 * design list, the image picker and the photo setting screen, then through a second confirm dialog
 * to the cart. Each step clicks a control, takes the next started screen from FramesHost.follow
 * and lets the main looper settle, so the steps only work in this order. The checks cover the
 * cart's one line, its product type and pixels of the picture rendered for the saved item.
 */
package fenralix.app.metalframe;

import static org.junit.Assert.assertEquals;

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

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetalFrameJobTest {

    /**
     * A fresh folder is made for each test and removed after it, so the photos created for one run
     * never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** frame_metal_make: the catalogue's download, design, one photo, the photo setting screen, saved in the cart. */
    @Test
    public void metalFrameGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("frame_metal_make");
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        MetalFrameDesignSelectActivity design = FramesHost.follow(MetalFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        // The first design row's theme button is clicked, so the test depends on the catalogue
        // listing at least one design.
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        MetalFrameSelectImageActivity picker = FramesHost.follow(MetalFrameSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        MetalFramePhotoSettingActivity edit = FramesHost.follow(MetalFramePhotoSettingActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        // its cart line: the product's name and its price
        assertEquals("메탈액자 8x10 36,000원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        // The rendered picture's path comes from the cart item's id, so this lookup depends on the
        // single item asserted just above.
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getMetalFrameFileName(cart.items.get(0).id));
        assertEquals(6, cart.items.get(0).productType);
        // the frame's picture: the design's metal border around the photo
        assertEquals(Color.rgb(160, 160, 170), saved.getPixel(2, 2));
        // The third argument is a delta, so the red channel at the centre pixel passes anywhere
        // from 192 to 208, which allows for scaling and compression of the photo.
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }
}
