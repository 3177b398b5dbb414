/*
 * Shared steps for the galrilio job tests, run under Robolectric's paused main looper. home seeds
 * coloured photos and starts the app. designs and frame move the looper clock so that lists get
 * laid out. tap and closeEditGuide act as a person would. orderUploaded, uploadedFolder and
 * photosSent read back what an order left in the cart database and in the server's folder. Each
 * looper step only moves the clock forward, so it must run after the screen it acts on has
 * started.
 */
package fenralix.app.galrilio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import app.cart.CartStore;
import app.upload.UploadDialog;
import fenralix.app.CartActivity;
import fenralix.app.DeliveryInfoInputActivity;
import server.SharedEndpoints;

import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

/** What the galrilio part's job tests do as the device and a person do: start, draw a frame, tap. */
public final class GalriLioSteps {

    /**
     * Private constructor: the class holds only static steps and is never instantiated.
     */
    private GalriLioSteps() {
    }

    /** Whether a pixel is the colour rgb, give or take a JPEG's rounding. */
    public static boolean near(int rgb, int pixel) {
        // Shifts 0, 8 and 16 pick blue, green and red, and the alpha byte is never compared.
        // Example: rgb (40, 120, 160) against pixel (50, 120, 160) differs by 10 in red, which is
        // within 12, so the result is true. A red of 53 differs by 13 and gives false.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (pixel >> shift & 255)) > 12) return false;
        }
        return true;
    }

    /** count photos in the store (photo i in the colour (40 i, 120, 200 - 40 i)), and the app started to its home screen. */
    public static MainHomeActivity home(File photos, int count) throws Exception {
        int[] colours = new int[count];
        // Red and blue stay within 0 to 255 while i is at most 5. For count 4 the photos are
        // (0,120,200), (40,120,160), (80,120,120) and (120,120,80).
        for (int i = 0; i < count; i++) colours[i] = Color.rgb(40 * i, 120, 200 - 40 * i);
        return AppHost.home(AppHost.photos(photos, 1200, 900, colours));
    }

    /** The design list that a menu code opens, once it has loaded. */
    public static ListView designs(MainHomeActivity home, String code) throws Exception {
        home.new WebAppBridge().getClickData(code);
        // follow picks up the screen that the menu code started, waiting up to 2000 ms.
        Activity select = AppHost.follow(2000);
        AppHost.settle(3000);
        // A ListView has no child views until a layout pass runs, so without this frame the
        // caller's getChildAt would find nothing.
        frame();
        return select.findViewById(R.id.layoutList);
    }

    /** Lets the screen draw a frame (layout passes run on the choreographer's clock). */
    public static void frame() {
        // Advancing the main looper by 100 ms runs the callbacks posted within that time, layout
        // and drawing among them.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap on an item of a list that takes touches: down and up at its centre. */
    public static void tap(View list, View item) {
        AppHost.tap(list, item);
    }

    /** The editor's auto-edit guide comes a second after it opens; a person closes it. */
    public static void closeEditGuide() {
        // 1100 ms passes the guide's one-second delay. Called any earlier, getLatestDialog would
        // return an older dialog or none.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowDialog.getLatestDialog().findViewById(R.id.imageClose).performClick();
    }

    /** Orders the cart's one line: its files go up before the delivery form, and the line keeps its upload; the order's folder on the server. */
    public static File orderUploaded(CartActivity cart) throws Exception {
        // The select-all box is clicked so that the cart's line is marked before the order button
        // is pressed.
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        // Waits up to 60 seconds for the delivery form, which comes after the files have gone up.
        AppHost.follow(DeliveryInfoInputActivity.class, 60000);
        return uploadedFolder(cart);
    }

    /** The cart's one line keeps its upload (its basket number and the folder's address); the order's folder on the server. */
    public static File uploadedFolder(CartActivity cart) {
        CartStore store = new CartStore(cart);
        store.open();
        // Only the first row is read. The try closes the cursor, and finally closes the store even
        // when an assertion fails.
        try (android.database.Cursor row = store.db.rawQuery("select upload_status, basket_no, url_path from CART_INFO", null)) {
            org.junit.Assert.assertTrue(row.moveToFirst());
            org.junit.Assert.assertEquals(2, row.getInt(0));
            // The stored address must be exactly the upload base followed by the basket number,
            // and that basket number also names the server folder returned below.
            org.junit.Assert.assertEquals(UploadDialog.UPLOAD_URL + row.getString(1), row.getString(2));
            return SharedEndpoints.folder(row.getString(1));
        } finally {
            store.close();
        }
    }

    /** The photos that the uploaded order XML names (its image elements of pp_ files), each sent beside it; their count. */
    public static int photosSent(File folder) throws Exception {
        org.w3c.dom.NodeList images = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(folder, "belrarel.xml")).getElementsByTagName("image");
        int count = 0;
        for (int i = 0; i < images.getLength(); i++) {
            String name = ((org.w3c.dom.Element) images.item(i)).getAttribute("filename");
            // A missing filename attribute reads as an empty string and is skipped, like any name
            // without the pp_ prefix.
            if (!name.startsWith("pp_")) continue;
            // The file name is the assertion's message, so a failure names the photo that was not
            // sent.
            org.junit.Assert.assertTrue(name, new File(folder, name).isFile());
            count++;
        }
        return count;
    }
}
