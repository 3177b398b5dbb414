/*
 * Follows the canvas frame menu for a signed-in member through the design, photo and edit screens
 * to the cart. It checks the saved picture, and checks that the price shown on the edit screen
 * reappears on the cart line and on the payment screen. Each screen is awaited by its class with
 * FramesHost.follow for up to 60 seconds, because loading sits between the steps.
 */
package fenralix.app.canvas;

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
public class CanvasJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * cp_canvas_make: design, one photo, the canvas edit screen, saved in the cart with its name and the price its edit
     * screen showed; a member orders it: the payment screen names and prices it alike.
     */
    @Test
    public void canvasGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        PaymentJobTest.joinAndSignIn(home, "canvas001");
        home.new WebAppBridge().getClickData("cp_canvas_make");
        CanvasFrameDesignSelectActivity design = FramesHost.follow(CanvasFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        // FramesHost.row gives the list's first row view, and its theme button starts the picker.
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        CanvasFrameSelectImageActivity picker = FramesHost.follow(CanvasFrameSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        CanvasFrameEditActivity edit = FramesHost.follow(CanvasFrameEditActivity.class, 60000);
        AppHost.settle(2000);
        // The edit screen's price is read before saving; the cart line and the payment line must
        // show the same 32,000.
        assertEquals("→32,000원", ((TextView) edit.findViewById(R.id.txtSellingPrice)).getText().toString());
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        // 20 is the product type the canvas line is stored with.
        assertEquals(20, cart.items.get(0).productType);
        assertEquals("캔버스 액자 32,000원", AppHost.cartLine(cart));
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getCanvasFramePath(cart.items.get(0).id));
        // the canvas's picture: the design's border around the photo
        assertEquals(Color.rgb(120, 80, 40), saved.getPixel(2, 2));
        // The centre pixel's red must be 200 within 8, so the photo fills the middle.
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        // cartToPayment moves from the cart to the payment screen; the first child of its item
        // container is the only line.
        View line = PaymentJobTest.cartToPayment(cart).itemContainer.getChildAt(0);
        assertEquals("캔버스 액자", ((TextView) line.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("32,000원", ((TextView) line.findViewById(R.id.txtPriceValue)).getText().toString());
    }
}
