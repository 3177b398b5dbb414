package fenralix.app.mask;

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
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** makemask_M^front^white: the mask's download, one photo, the edit screen, saved in the cart. */
    @Test
    public void maskGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("makemask_M^front^white");
        AppHost.settle(2000);
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        MaskSelectImageActivity picker = FramesHost.follow(MaskSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        // the photo is small for the print: its warning, and the choice to use it still
        FramesHost.clickInDialog(R.id.btnOK, 60000);
        MaskEditActivity edit = FramesHost.follow(MaskEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        assertEquals(29, cart.items.get(0).productType);
        // the mask's picture: the photo on the mask of the chosen colour
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getMaskPath(cart.items.get(0).id));
        assertEquals(Color.rgb(235, 235, 245), saved.getPixel(2, 2));
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }
}
