/*
 * Runs the wallet print to the cart, then checks what the job left behind: the cart line, four
 * stored print files, and a rendered sheet whose four frames hold the two seeded photos. A second
 * test deletes the design XML from the wallet folder after the cart is reached and expects the
 * order to stop with the same kind of message the 4-cut job shows.
 */
package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.cart.CartStore;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** wallet_make: the design's four frames filled from two photos, saved and put in the cart, its line named as the payment page names it. */
    @Test
    public void walletPrintGoesToTheCart() throws Exception {
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "wallet_make",
                fenralix.app.photoprint.wallet.ProductWalletSelectActivity.class);
        assertEquals(1, cart.items.size());
        assertEquals(2400, cart.items.get(0).width);
        assertEquals("지갑사진인화 2,400원", AppHost.cartLine(cart));
        CartStore store = new CartStore(cart);
        store.open();
        // The one item has four print files, one for each frame, even though only two photos
        // exist.
        assertEquals(4, store.loadPrintFiles(cart.items.get(0).id).size());
        store.close();
        Bitmap sheet = BitmapFactory.decodeFile(PageRenderer.getPrintProductFileName(cart.items.get(0).id));
        Set<Integer> frames = new HashSet<>();
        // Each point sits at 26% or 74% of the sheet's width and height, inside one of the four
        // frames.
        for (float[] at : new float[][] {{0.26f, 0.26f}, {0.74f, 0.26f}, {0.26f, 0.74f}, {0.74f, 0.74f}}) {
            // OR-ing 0x0f0f0f sets the low four bits of each channel, so small colour drift still
            // compares equal: 0xFFFF0000 and 0xFFFE0203 both become 0xFFFF0F0F.
            frames.add(sheet.getPixel((int) (sheet.getWidth() * at[0]), (int) (sheet.getHeight() * at[1])) | 0x0f0f0f);
        }
        // Only red and blue appear, and both do, so the frames were filled from both photos.
        assertEquals(Set.of(Color.RED | 0x0f0f0f, Color.BLUE | 0x0f0f0f), frames);
    }

    /** The wallet print's design file gone from the phone: its order stops with the writer's message, as the 4-cut's does. */
    @Test
    public void missingDesignStopsTheOrder() throws Exception {
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "wallet_make",
                fenralix.app.photoprint.wallet.ProductWalletSelectActivity.class);
        // Only the design's .xml files are removed; the cart row and its images stay.
        for (File design : new File(StoragePaths.walletPhotoPath).listFiles((dir, name) -> name.endsWith(".xml"))) design.delete();
        FourCutJobTest.orderStopsWith(cart, "지갑사진인화 업로드에 실패 하였습니다.");
    }
}
