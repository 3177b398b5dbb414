/*
 * End-to-end tests of the slogan output job. The first runs from a signed-in member's home through
 * a design, the device's photo picker and the editor's save into the cart and its payment page.
 * The second serves only the design lists, so the design update fails and no design version is
 * kept.
 */
package fenralix.app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.cart.CartStore;
import app.layoutchange.DesignState;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioSteps;
import fenralix.app.newcalendar.CalendarJobTest;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** slogan_make_12x3.5: a design, two photos picked in the device's picker, saved: the slogan is in the cart; a member orders it: the payment page lists it. */
    @Test
    public void sloganGoesToTheCart() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 2);
        // Signing in as a member first lets the cart later go on to the payment page.
        PaymentJobTest.joinAndSignIn(home, "output01");
        GalriLioSteps.designs(home, "slogan_make_12x3.5").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity pick = AppHost.follow(20000);
        Intent chooser = AppHost.nextStarted(2000);
        // A raw-URI ClipData carries both picked photos, matching the two items the saved design
        // is checked to hold.
        ClipData photos = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1"));
        photos.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        Intent picked = new Intent();
        picked.setClipData(photos);
        // Delivers the chooser's result straight to the picking screen, as if the device's picker
        // returned these two photos.
        Shadows.shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, picked);
        AppHost.settle(2000);
        AppHost.follow(5000);
        AppHost.settle(4000);

        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(4000);
        // Declining the dialog shown after saving is the step that leads on to the cart here.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();

        CartActivity cart = AppHost.follow(2000);
        // its cart line: the product's name and its price
        assertEquals("종이슬로건 9,000원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        // The store is opened before the line's design state is read from it and closed right
        // after.
        CartStore store = new CartStore(cart);
        store.open();
        DesignState slogan = cart.items.get(0).getGoodsInfo(store);
        store.close();
        assertEquals(1, slogan.designType);
        // The state's offset must equal the 9,000 won price shown on the cart line.
        assertEquals(9000, slogan.offset);
        assertEquals(2, slogan.items.size());
        // The rendered front is read back from the output folder under the file name the state's
        // createdAt gives.
        Bitmap front = BitmapFactory.decodeFile(StoragePaths.outputPath + slogan.createdAt + ".png");
        // Two points are sampled and matched with near, which allows some colour tolerance.
        assertTrue(GalriLioSteps.near(0x0078c8, front.getPixel(250, 200)));
        assertTrue(GalriLioSteps.near(0xf0e0c0, front.getPixel(800, 200)));
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        assertEquals("12x3.5(1장)/Basic", ((TextView) payment.itemContainer.getChildAt(0).findViewById(R.id.txtBookType)).getText().toString());
    }

    /**
     * slogan_make_12x3.5 while the design files' host is out of reach (the shop answers its design lists only): the
     * design update says it failed and goes back to the design list, and keeps no design version.
     */
    @Test
    public void aFailedDesignDownloadIsShown() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 2);
        java.nio.file.Path shop = temp.newFolder("shop").toPath();
        // Only the two design lists are copied into a fresh shop folder, so the design files
        // themselves cannot be reached.
        for (String list : new String[] {"background.asp", "layout.asp"}) {
            java.nio.file.Path path = java.nio.file.Paths.get("files.example/download/paper_fancy_s2", list);
            java.nio.file.Files.createDirectories(shop.resolve(path).getParent());
            java.nio.file.Files.copy(server.ShopServer.files().toPath().resolve(path), shop.resolve(path));
        }
        GalriLioSteps.designs(home, "slogan_make_12x3.5").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        // The shared helper drives the failed update and checks that it returns to the output
        // design list.
        CalendarJobTest.failedUpdateReturnsTo(OutputDesignSelectActivity.class, shop.toFile());
        // The stored version is still the default 0, so the failed update saved none.
        assertEquals(0, home.getSharedPreferences("fenralix_photo", 0).getInt("OutPutBackgroundVersion", 0));
    }
}
