/*
 * Robolectric tests of the rules behind the cart's order upload. Each starts from a 5x5 sticker
 * saved to the cart and presses Order. To make the storage refuse, a test routes its UploadCart
 * endpoint to a handler that returns null. The tests then read the upload error dialog's text and
 * check the CART_INFO row's upload_status ("0" not uploaded, "2" uploaded) and basket_no through
 * row.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.cart.CartStore;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.DeliveryInfoInputActivity;
import fenralix.app.R;
import fenralix.app.sticker.StickerJobTest;
import server.SharedEndpoints;
import server.ShopServer;

/** The rules the cart's order upload rests on: a refused upload and its retry, a row already sent, a writer's failure. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadRulesTest {

    @After
    public void storageTakesFilesAgain() {
        // Tests replace the UploadCart route, so the endpoints are registered again after each
        // one; otherwise the next test would start with a refusing storage.
        SharedEndpoints.register();
    }

    /**
     * The storage refuses: the upload error shows, the row stays not uploaded and the delivery form is not reached;
     * the error's confirm sends nothing more, its fix sends the files again, and then the row is uploaded.
     */
    @Test
    public void refusedUploadWaitsForItsFix() throws Exception {
        CartActivity cart = stickerInCart();
        ShopServer.on("/Storage/UploadCart", request -> null);
        order(cart);
        // The text is the dialog's network error message, read only after its second button has
        // shown.
        assertEquals("파일을 올리지 못했습니다.\n네트워크 상태를 확인해 주세요.", errorText());
        // A wait of 0 still ticks once before checking that no screen was started.
        assertNull(AppHost.nextStarted(0));
        assertEquals("0", row(cart)[0]);

        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.inDialog(R.id.btnConfirm, 1000).performClick();
        AppHost.settle(3000);
        // The confirm button only closes the dialog: no new dialog appears and none stays showing,
        // so nothing else was sent.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // Order alone is clicked here, because clicking chkAllSelect again would toggle the rows
        // back to unselected.
        cart.findViewById(R.id.btnOrder).performClick();                    // refused again; the storage then takes files
        View fix = AppHost.inDialog(R.id.btnFixError, 60000);
        // The storage is made to accept before the dialog's second button is clicked, so the files
        // sent again are taken.
        SharedEndpoints.register();
        fix.performClick();
        AppHost.follow(DeliveryInfoInputActivity.class, 60000);
        assertEquals("2", row(cart)[0]);
        // The basket number read from the row names the server folder where the order XML was
        // saved.
        assertTrue(new File(SharedEndpoints.folder(row(cart)[1]), "belrarel.xml").isFile());
    }

    /** A row already uploaded (status 2) is not sent again when the cart, opened anew, orders it once more. */
    @Test
    public void uploadedRowIsNotSentAgain() throws Exception {
        CartActivity cart = stickerInCart();
        order(cart);
        AppHost.follow(DeliveryInfoInputActivity.class, 60000);
        String basketNo = row(cart)[1];
        // From here the storage refuses, so any new upload of this row would end in the error
        // dialog.
        ShopServer.on("/Storage/UploadCart", request -> null);
        // A freshly built cart, as if reopened; its order() selects all rows again.
        order(Robolectric.buildActivity(CartActivity.class).setup().get());
        // Reaching the delivery form while the storage refuses shows the already uploaded row was
        // skipped.
        AppHost.follow(DeliveryInfoInputActivity.class, 5000);
        // The row keeps the basket number of its first upload.
        assertEquals(basketNo, row(cart)[1]);
    }

    /** The sticker's writer finds no design file: its title and message show, nothing is sent, the row stays not uploaded. */
    @Test
    public void writerFailureShowsItsTitleAndMessage() throws Exception {
        CartActivity cart = stickerInCart();
        // Removing every design file the sticker editor saved makes the sticker's order writer
        // fail before anything is sent.
        for (File design : new File(StoragePaths.stickerPXmlPath).listFiles()) design.delete();
        order(cart);
        // The text itself is the assertion message, so a wrong text shows in the failure.
        assertTrue(errorText(), errorText().endsWith(" 업로드에 실패 하였습니다.\n 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."));
        // Two seconds without a started screen shows the delivery form was not reached.
        assertNull(AppHost.nextStarted(2000));
        assertEquals("0", row(cart)[0]);
    }

    private static CartActivity stickerInCart() throws Exception {
        return StickerJobTest.saveToCart(StickerJobTest.toEditor("sticker_make_5x5"));
    }

    /** The cart's Order for every row. */
    private static void order(CartActivity cart) {
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
    }

    /** The upload error dialog's text, once it shows. */
    private static String errorText() throws InterruptedException {
        // Waits until the error dialog's second button shows, so getLatestDialog is the error
        // dialog when its text is read.
        AppHost.inDialog(R.id.btnFixError, 60000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
    }

    /** The cart's one row: its upload_status and basket_no. */
    private static String[] row(CartActivity cart) {
        CartStore store = new CartStore(cart);
        store.open();
        // The cursor closes through try-with-resources and the helper closes in finally, even when
        // the assertion fails.
        try (Cursor row = store.db.rawQuery("select upload_status, basket_no from CART_INFO", null)) {
            assertTrue(row.moveToFirst());
            return new String[] {row.getString(0), row.getString(1)};
        } finally {
            store.dbHelper.close();
        }
    }
}
