package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import app.cart.CartStore;
import app.render.PageRenderer;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import wallet.WalletXml;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** wallet_make: the design's four frames filled from two photos, saved and put in the cart. */
    @Test
    public void walletPrintGoesToTheCart() throws Exception {
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        WalletXml.savePhotoPrice(home, new JSONArray("[{\"book_type\":\"G\",\"print_type\":\"wallet\",\"size\":\"E5x3.5\","
                + "\"cover\":\"N\",\"selling_price\":3000,\"discount_price\":2400,\"page_price\":0}]"));
        home.new WebAppBridge().getClickData("wallet_make");
        AppHost.settle(1000);
        PhotoPrintJobTest.clickInDialog(R.id.btnConfirm);   // the design update
        Activity select = PhotoPrintJobTest.followPast(fenralix.app.photoprint.wallet.ProductWalletSelectActivity.class);
        AppHost.settle(1000);
        select.findViewById(R.id.btnNext).performClick();
        Intent pick = AppHost.nextStarted(3000);
        Activity picker = AppHost.open(pick);
        AppHost.settle(3000);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (list.getChildViewHolder(row).getItemViewType() == 2) PhotoPrintJobTest.tap(list, row);
            }
        }
        picker.findViewById(R.id.btnNext).performClick();
        shadowOf(select).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Activity setting = AppHost.follow(3000);
        AppHost.settle(4000);
        setting.findViewById(R.id.btnBottomNext).performClick();
        AppHost.settle(5000);
        PhotoPrintJobTest.clickInDialog(R.id.btnCart);      // "saved: to the cart"

        CartActivity cart = (CartActivity) PhotoPrintJobTest.followPast(CartActivity.class);
        assertEquals(1, cart.items.size());
        assertEquals(2400, cart.items.get(0).width);
        CartStore store = new CartStore(cart);
        store.open();
        assertEquals(4, store.loadPrintFiles(cart.items.get(0).id).size());
        store.close();
        Bitmap sheet = BitmapFactory.decodeFile(PageRenderer.getPrintProductFileName(cart.items.get(0).id));
        Set<Integer> frames = new HashSet<>();
        for (float[] at : new float[][] {{0.26f, 0.26f}, {0.74f, 0.26f}, {0.26f, 0.74f}, {0.74f, 0.74f}}) {
            frames.add(sheet.getPixel((int) (sheet.getWidth() * at[0]), (int) (sheet.getHeight() * at[1])) | 0x0f0f0f);
        }
        assertEquals(Set.of(Color.RED | 0x0f0f0f, Color.BLUE | 0x0f0f0f), frames);
    }
}
