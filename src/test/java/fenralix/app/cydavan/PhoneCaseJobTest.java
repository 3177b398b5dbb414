package fenralix.app.cydavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.render.StoragePaths;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.PayMethodActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;
import server.ShopServer;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCaseJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** case_hard_make: the case designs downloaded, the phone's hard case, a photo, the case in the cart; a member orders it: the payment screen shows the case, and pays its price. */
    @Test
    public void hardCaseGoesToTheCart() throws Exception {
        CartActivity cart = caseGoesToTheCart("case_hard_make");
        assertEquals("폰케이스 12,000원", AppHost.cartLine(cart));
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        View line = payment.itemContainer.getChildAt(0);
        assertEquals("폰케이스", ((TextView) line.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(((TextView) line.findViewById(R.id.txtBookType)).getText().toString().endsWith(" / 하드케이스"));
        payment.findViewById(R.id.imageParcel).performClick();
        payment.findViewById(R.id.btnNext).performClick();
        PayMethodActivity pay = AppHost.follow(2000);
        assertEquals(String.format("%,d원", CartActivity.linePrice(cart.items.get(0))), ((TextView) pay.findViewById(R.id.txtTotalPrice)).getText().toString());
        // the order went first: the case's layout with its photo, sent as pc_0000
        assertEquals(Arrays.asList("pc_0000.jpg"), OrderedUpload.sentImages(cart));
    }

    /** case_note9_make: the Note9 case designs downloaded, its case, a photo, the case in the cart. */
    @Test
    public void note9CaseGoesToTheCart() throws Exception {
        CartActivity cart = caseGoesToTheCart("case_note9_make");
        OrderedUpload.order(cart);
        assertEquals(Arrays.asList("pc_0000.jpg"), OrderedUpload.sentImages(cart));
    }

    /** case_tough_make while the shop keeps no tough case design: the screen stays on the hard case, as does a tap on the tough tab; the hard case goes on to the photos. */
    @Test
    public void toughCaseWithoutDesignsStaysOnTheHardCase() throws Exception {
        String path = "/download/mobilecover/mobilecover1.1.xml";
        File kept = new File(ShopServer.files(), "cdn.photoprint.example" + path);
        String hardOnly = new String(Files.readAllBytes(kept.toPath()), "UTF-8").replaceAll("(?s)<theme>((?!</theme>).)*t_case.*?</theme>", "");
        ShopServer.on(path, request -> hardOnly);
        try {
            MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 800, 1600, Color.RED));
            home.new WebAppBridge().getClickData("case_tough_make");
            ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
            Activity select = AppHost.follow(10000);
            AppHost.settle(2000);
            assertEquals("터프케이스 정보가 없습니다.", ShadowToast.getTextOfLatestToast());
            select.findViewById(R.id.btnTabBumper).performClick();
            assertEquals("→12,000원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString()); // the hard case's price
            select.findViewById(R.id.btnNext).performClick();
            AppHost.follow(SelectMainDuplicationActivity.class, 5000);
        } finally {
            ShopServer.on(path, request -> Files.readAllBytes(kept.toPath()));
        }
    }

    private CartActivity caseGoesToTheCart(String menu) throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 800, 1600, Color.RED));
        PaymentJobTest.joinAndSignIn(home, "case001");
        home.new WebAppBridge().getClickData(menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Activity select = AppHost.follow(10000);
        AppHost.settle(2000);
        select.findViewById(R.id.btnNext).performClick();
        SelectMainDuplicationActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        AppHost.tap(pick.recyclerView, 1); // the one photo: its tap closes the picker
        AppHost.answer(select, pick);
        CydaVanPhotoSettingActivity setting = AppHost.follow(5000);
        AppHost.settle(3000);
        setting.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        assertEquals(3, cart.items.get(0).productType);
        // the case's picture: the photo over the case
        Bitmap saved = BitmapFactory.decodeFile(StoragePaths.photobookPath + "cydavan_" + cart.items.get(0).id + ".png");
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertEquals(255, Color.red(centre), 8);
        assertEquals(0, Color.green(centre), 8);
        return cart;
    }
}
