/*
 * Robolectric tests that drive the design ID job from the home page's script call to the cart and
 * then read the stored cart item back. Both tests share toCart, which posts the bridge call and
 * the update dialog's confirm on a separate looper thread, then moves through the design, photo
 * and editor screens on the main thread. The second test makes the server give no content for the
 * design background during the walk and restores normal serving afterwards.
 */
package fenralix.app.output.designid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.cart.CartStore;
import app.layoutchange.DesignState;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioSteps;
import ui.DesignIdUpdateDialog;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignIdJobTest {

    /**
     * Each test gets a fresh photos folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * designid_make, called as the home page's script calls it (on the web view's own thread): the update dialog
     * fetches the design files, then a design, a photo picked, the editor's save: the design ID is in the cart.
     */
    @Test
    public void designIdGoesToTheCart() throws Exception {
        CartActivity cart = toCart(GalriLioSteps.home(temp.newFolder("photos"), 2));
        assertEquals("디자인 증명사진 4,000원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        assertEquals(18, cart.items.get(0).productType);
        // The store is opened only to read the item's goods info and is closed straight after.
        CartStore store = new CartStore(cart);
        store.open();
        DesignState designId = cart.items.get(0).getGoodsInfo(store);
        store.close();
        assertEquals(22, designId.designType);
        assertEquals("did3x4", designId.galriLio.thumbnail);
        assertEquals(1, designId.items.size());
    }

    /** The design's background not served (no network for it) while the update fetches it: the saved design ID still has its picture. */
    @Test
    public void missingBackgroundStillGivesThePicture() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 2);
        String background = "/download/designid/background/designid_bg_edit.jpg";
        // A handler that returns null means this path gets no content. The finally block restores
        // serving the file from the server's folder by host and path, even if toCart throws, so
        // later tests get the background again.
        server.ShopServer.on(background, request -> null);
        CartActivity cart;
        try {
            cart = toCart(home);
        } finally {
            server.ShopServer.on(background, request -> java.nio.file.Files.readAllBytes(
                    new java.io.File(new java.io.File(server.ShopServer.files(), request.host), request.path).toPath()));
        }
        CartStore store = new CartStore(cart);
        store.open();
        DesignState designId = cart.items.get(0).getGoodsInfo(store);
        store.close();
        // decodeFile returns null when the file is missing or cannot be decoded, so this checks
        // that a readable PNG was saved under the item's createdAt.
        assertTrue(android.graphics.BitmapFactory.decodeFile(app.render.StoragePaths.outputPath + designId.createdAt + ".png") != null);
    }

    /** designid_make from the home screen as its script calls it, the design files fetched, a design, a photo, the editor's save: the cart. */
    static CartActivity toCart(MainHomeActivity home) throws Exception {
        // Running getClickData on this thread keeps it off the main looper, the way a web view's
        // script call arrives.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        Handler script = new Handler(bridge.getLooper());
        script.post(() -> home.new WebAppBridge().getClickData("designid_make"));
        // This polls at most 100 times with 100 ms settles, about 10 s in all. If the update
        // dialog never shows, the cast below fails.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof DesignIdUpdateDialog); i++) AppHost.settle(100);
        Dialog update = ShadowDialog.getLatestDialog();
        script.post(() -> update.findViewById(R.id.btnConfirm).performClick());
        Activity select = AppHost.follow(20000);
        AppHost.settle(3000);
        // quitSafely lets the messages already posted finish before the looper stops, so no bridge
        // posts can follow this line.
        bridge.quitSafely();
        assertTrue(((DesignIdUpdateDialog) update).downloadDone);

        select.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        Intent chooser = AppHost.nextStarted(2000);
        Intent picked = new Intent();
        // The result carries one content URI in ClipData, the form a system picker returns for a
        // selection.
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1")));
        Shadows.shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, picked);
        AppHost.settle(2000);
        // This follows an intermediate screen between the pick and the editor; its activity is not
        // needed.
        AppHost.follow(20000);
        AppHost.settle(4000);

        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(4000);
        // The save's dialog is answered with cancel, and the next screen it starts is the cart.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();
        return AppHost.follow(2000);
    }
}
