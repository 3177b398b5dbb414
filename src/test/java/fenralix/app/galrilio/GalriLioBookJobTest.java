package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import app.cart.CartStore;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalriLioBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** galrilio_make_8x8: design, hard cover, four photos picked, editor saved: the book is in the cart; a member orders it: its order uploads and the payment page lists it. */
    @Test
    public void galrilioBook8x8GoesToTheCart() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 4);
        PaymentJobTest.joinAndSignIn(home, "galrilio01");
        home.new WebAppBridge().getClickData("galrilio_make_8x8");
        Activity select = AppHost.follow(2000);
        AppHost.settle(3000);
        GalriLioSteps.frame();
        ListView designs = select.findViewById(R.id.layoutList);
        designs.getChildAt(0).findViewById(R.id.btnTheme).performClick();

        Activity option = AppHost.follow(2000);
        option.findViewById(R.id.layoutCoverHard).performClick();
        option.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        for (int i = 1; i <= 4; i++) {
            grid.scrollToPosition(i);
            GalriLioSteps.frame();
            GalriLioSteps.tap(grid, grid.findViewHolderForAdapterPosition(i).itemView);
            GalriLioSteps.frame();
        }
        pick.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.btnConfirm).performClick();

        CartActivity cart = AppHost.follow(2000);
        // its cart line: the product's name and its price
        assertEquals("인화포토북 20,800원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        CartStore store = new CartStore(cart);
        store.open();
        Book book = cart.items.get(0).getTemplateInfo(store);
        store.close();
        assertEquals(1, book.version);
        int photos = 0;
        for (java.util.ArrayList<PageImage> spread : book.pageImageGrid) {
            for (PageImage image : spread) if (image != null) photos++;
        }
        assertEquals(4, photos);
        Bitmap cover = BitmapFactory.decodeFile(StoragePaths.photobookPath + book.createdAt + ".png");
        // the front cover: its background at the corner, a picked photo in its frame
        assertTrue(GalriLioSteps.near(0xe8d8b0, cover.getPixel(4, 4)));
        assertTrue(GalriLioSteps.near(0x787850, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)));
        // ordered by the member: its pages' XML and its four photos on the server, the payment page lists the book
        org.robolectric.Shadows.shadowOf(cart.getApplication()).clearNextStartedActivities(); // the picker's help screen, passed
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        assertEquals(4, GalriLioSteps.photosSent(GalriLioSteps.uploadedFolder(cart)));
        View line = payment.itemContainer.getChildAt(0);
        assertEquals("8x8 하드커버 인화포토북 (16P)", ((TextView) line.findViewById(R.id.txtBookType)).getText().toString());
    }
}
