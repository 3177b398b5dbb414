package fenralix.app.canvas;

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
public class CanvasJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** cp_canvas_make: design, one photo, the canvas edit screen, saved in the cart. */
    @Test
    public void canvasGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("cp_canvas_make");
        CanvasFrameDesignSelectActivity design = AppHost.follow(3000);
        AppHost.settle(2000);
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        CanvasFrameSelectImageActivity picker = AppHost.follow(5000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        CanvasFrameEditActivity edit = FramesHost.follow(CanvasFrameEditActivity.class, 10000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 20000);
        CartActivity cart = AppHost.follow(3000);
        assertEquals(1, cart.items.size());
        assertEquals(20, cart.items.get(0).productType);
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getCanvasFramePath(cart.items.get(0).id));
        // the canvas's picture: the design's border around the photo
        assertEquals(Color.rgb(120, 80, 40), saved.getPixel(2, 2));
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }
}
