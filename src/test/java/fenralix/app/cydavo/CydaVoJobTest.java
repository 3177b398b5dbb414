package fenralix.app.cydavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.FramesHost;
import app.model.BookmarkStore;
import fenralix.app.galrilio.GalriLioSteps;
import fenralix.app.newphotobook.PhotoBookJobTest;

import server.OthersEndpoints;
import server.ShopServer;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CydaVoJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** cydavo_5x5_H_make: the server's 5x5 hard pack theme downloaded, its 16 photos, the pack in the cart; a member orders it to the payment page. */
    @Test
    public void photoPackGoesToTheCart() throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 600, 600, colours(16)));
        PaymentJobTest.joinAndSignIn(home, "pack001");
        CartActivity cart = packToCart(home, "cydavo_5x5_H_make", true, "스퀘어 / 9,600원");
        assertEquals(7, cart.items.get(0).productType);
        assertEquals("포토팩", cart.items.get(0).title);
        assertEquals(9600, cart.items.get(0).width); // the price the settings screen showed
        // ordered: the pack's pages with its 16 photos, sent as pp_0000 to pp_0015
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        // the payment page's line: the pack's size (5x5: square) and its theme
        assertEquals("스퀘어  (Basic)", ((TextView) payment.itemContainer.getChildAt(0).findViewById(R.id.txtBookType)).getText().toString());
        assertEquals("9,600원", ((TextView) payment.itemContainer.getChildAt(0).findViewById(R.id.txtPriceValue)).getText().toString());
        java.util.ArrayList<String> sent = OrderedUpload.sentImages(cart);
        assertEquals(16, sent.size());
        assertEquals("pp_0015.jpg", sent.get(15));
    }

    /** i_cydavo_3x5_S_make: the private pack opens on its 3x5 tab (the 5x5 one hidden); its soft theme from the private folder, 40 photos, the pack (type 17) in the cart and uploaded. */
    @Test
    public void privatePackGoesToTheCart() throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 300, 500, colours(40)));
        PaymentJobTest.joinAndSignIn(home, "pack002");
        CartActivity cart = packToCart(home, "i_cydavo_3x5_S_make", false, "폴라로이드 / 4,800원");
        assertEquals(17, cart.items.get(0).productType);
        assertEquals(4800, cart.items.get(0).width);
        OrderedUpload.order(cart);
        assertEquals(40, OrderedUpload.sentImages(cart).size());
    }

    private static int[] colours(int count) {
        int[] colours = new int[count];
        for (int i = 0; i < count; i++) colours[i] = Color.rgb(200, 5 * i, 40);
        return colours;
    }

    /** The shop gives no answer to the pack's price request: the settings screen's loading dialog closes. */
    @Test
    public void settingsScreenWithoutAPriceClosesItsLoadingDialog() throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 600, 600, colours(16)));
        ShopServer.on("/api/preview.class.asp", request -> "");
        try {
            packToSetting(home, "cydavo_5x5_H_make", true);
        } finally {
            OthersEndpoints.register();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A theme downloaded on its detail screen is downloaded again from the list; the sort dialog closed meanwhile leaves its row downloading. */
    @Test
    public void sortDialogKeepsADownloadingTheme() throws Exception {
        MainHomeActivity home = AppHost.home(null);
        home.new WebAppBridge().getClickData("cydavo_3x5_H_make");
        CydaVoThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(3000);
        ListView list = themes.findViewById(R.id.layoutList);
        FramesHost.row(list, 0).findViewById(R.id.btnThemeDetail).performClick();
        CydaVoDetailViewActivity detail = AppHost.follow(2000);
        AppHost.settle(3000);
        detail.findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        detail.findViewById(R.id.btnBack).performClick();
        AppHost.answer(themes, detail);
        AppHost.settle(1000);
        String cover = "/download/cydavo/basic/xml/basic_cover_3x5.xml";
        ShopServer.Handler served = request -> Files.readAllBytes(new File(new File(ShopServer.files(), request.host), request.path).toPath());
        CountDownLatch held = new CountDownLatch(1); // the download's first file comes late: the theme is still downloading
        ShopServer.on(cover, request -> {
            held.await();
            return served.handle(request);
        });
        try {
            FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
            themes.findViewById(R.id.btn_setting).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
            GalriLioSteps.frame();
            View row = FramesHost.row(list, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.layoutDownload).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.btnTheme).getVisibility());
        } finally {
            held.countDown();
            ShopServer.on(cover, served);
            AppHost.settle(3000);
        }
    }

    /** The pack's 16 photos picked from the Drive of the settings' Google account, one then taken off the Drive: its download at Next fails, and the picker stays with the message. */
    @Test
    public void aDrivePhotoThatDoesNotDownloadStaysOnThePicker() throws Exception {
        File drive = AppHost.photos(temp.newFolder("drive"), 600, 600, colours(16));
        AppHost.googleAccount(drive.getPath());
        try {
            chooseTheme(AppHost.home(temp.newFolder("photos")), "cydavo_5x5_H_make", true);
            CydaVoSelectImageActivity pick = AppHost.follow(CydaVoSelectImageActivity.class, 5000);
            AppHost.settle(3000);
            pick.findViewById(R.id.txtDetailTitle).performClick();
            AppHost.driveSignIn(pick);
            AppHost.settle(1000);
            PhotoBookJobTest.pickPhotos(pick.recyclerView, pick.maxSelect);
            assertEquals(16, BookmarkStore.bookmarks.size());
            assertTrue(new File(drive, "photo0.jpg").delete());
            while (AppHost.nextStarted(0) != null) { } // the picker's help screen, passed
            pick.findViewById(R.id.btnNext).performClick();
            AppHost.settle(3000);
            assertEquals("SNS 파일다운 오유.", ShadowToast.getTextOfLatestToast());
            assertFalse(pick.isFinishing());
        } finally {
            AppHost.noGoogleAccount();
        }
    }

    /** From the menu code: the pack's one theme (on the 5x5 tab if asked) downloaded and used, all photos picked, the settings screen's size and price, the cart. */
    private static CartActivity packToCart(MainHomeActivity home, String code, boolean square, String product) throws Exception {
        CydaVoPhotoSettingActivity setting = packToSetting(home, code, square);
        // the pack's size and sale price, as the shop's product information gives them
        assertEquals(product, ((TextView) setting.findViewById(R.id.tvProductName)).getText().toString());
        setting.findViewById(R.id.btnNext).performClick();
        AppHost.settle(5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        while (AppHost.nextStarted(0) != null) { } // the picker's help screen, passed
        return cart;
    }

    /** From the menu code to the settings screen: the pack's one theme (on the 5x5 tab if asked) downloaded and used, all photos picked. */
    private static CydaVoPhotoSettingActivity packToSetting(MainHomeActivity home, String code, boolean square) throws Exception {
        CydaVoThemeMainActivity themes = chooseTheme(home, code, square);
        CydaVoSelectImageActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        PhotoBookJobTest.pickPhotos(pick.recyclerView, pick.maxSelect); // "all select" is hidden: each photo tapped
        AppHost.settle(3000);
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.settle(2000);
        AppHost.answer(themes, pick);
        CydaVoPhotoSettingActivity setting = AppHost.follow(5000);
        AppHost.settle(3000);
        return setting;
    }

    /** From the menu code to the pack's one theme (on the 5x5 tab if asked), downloaded and used: its photo picker is started next. */
    private static CydaVoThemeMainActivity chooseTheme(MainHomeActivity home, String code, boolean square) throws Exception {
        home.new WebAppBridge().getClickData(code);
        CydaVoThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(3000);
        if (square) themes.findViewById(R.id.btnTabSquare).performClick();
        AppHost.settle(1000);
        ListView list = themes.findViewById(R.id.layoutList);
        assertEquals(1, list.getAdapter().getCount());
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        return themes;
    }
}
