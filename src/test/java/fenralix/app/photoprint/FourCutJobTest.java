/*
 * Checks the 4-cut print job through PhotoPrintJobTest's shared design walk: once through to a
 * finished upload, and once with its design file deleted before ordering. The first test reads the
 * cart line, the QUANEZO_INFO and QUANEZO_FILE rows for the item's id, and the belrarel.xml the
 * server received. The second test uses orderStopsWith, which expects an error dialog and a row
 * left not uploaded. orderStopsWith is public and static so other jobs can call it with their own
 * title.
 */
package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.cart.CartStore;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FourCutJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** 4cut_make_U5x7: the four cuts filled from the photo store, saved and put in the cart. */
    @Test
    public void fourCutPrintGoesToTheCart() throws Exception {
        // Only two photos, one red and one blue, are on the device; designPrintToCart taps the
        // listed rows in turn until it has the four cuts it needs.
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "4cut_make_U5x7",
                fenralix.app.quanezo.QuaneZoSelectActivity.class);
        assertEquals(1, cart.items.size());
        assertEquals(19, cart.items.get(0).productType);
        assertEquals("인생컷 4,000원", fenralix.app.AppHost.cartLine(cart));
        CartStore store = new CartStore(cart);
        store.open();
        String id = String.valueOf(cart.items.get(0).id);
        // rawQuery binds only strings, so the id is passed as text and cast back to integer inside
        // the SQL.
        try (Cursor info = store.db.rawQuery("select saleprice, photocnt from QUANEZO_INFO where cartidx = cast(? as integer)", new String[] {id});
             Cursor files = store.db.rawQuery("select count(*) from QUANEZO_FILE where cartidx = cast(? as integer)", new String[] {id})) {
            // Both cursors must have a row; with &&, a missing info row fails before the file
            // count is read.
            assertTrue(info.moveToFirst() && files.moveToFirst());
            assertEquals(4000, info.getInt(0));
            assertEquals(4, info.getInt(1));
            // Four file rows, one per cut, even though only two distinct photos exist.
            assertEquals(4, files.getInt(0));
        }
        // Runs after the try block has already closed both cursors.
        store.close();

        // ordered: the design's four frames filled in belrarel.xml, the photos beside it under the names it gives them
        File folder = PhotoPrintJobTest.orderUploaded(cart);
        // Collects every image element of belrarel.xml, including entries that are not the
        // uploaded photos.
        NodeList images = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "belrarel.xml")).getElementsByTagName("image");
        int photos = 0;
        for (int i = 0; i < images.getLength(); i++) {
            String name = ((Element) images.item(i)).getAttribute("filename");
            // Counts only names that start with pp_ and also exist as files beside the xml, so
            // other image entries and names with no uploaded file add nothing.
            if (name.startsWith("pp_") && new File(folder, name).isFile()) photos++;
        }
        assertEquals(4, photos);
    }

    /** The 4-cut's design file gone from the phone: the order shows the writer's title and message, and the row stays not uploaded. */
    @Test
    public void missingDesignStopsTheOrder() throws Exception {
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "4cut_make_U5x7",
                fenralix.app.quanezo.QuaneZoSelectActivity.class);
        // Emptying the design folder after the item is in the cart leaves the order with no design
        // file.
        for (File design : new File(StoragePaths.quaneZoXmlPath).listFiles()) design.delete();
        orderStopsWith(cart, "인생컷 업로드에 실패 하였습니다.");
    }

    /** Orders the cart's one row, whose design file is gone: the writer's title and message show, and the row stays not uploaded. */
    public static void orderStopsWith(CartActivity cart, String title) throws Exception {
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        // Waits up to 60 seconds for the error dialog's button; the content is then read from the
        // latest dialog, so no other dialog may open in between.
        AppHost.inDialog(R.id.btnFixError, 60000);
        // The expected text is the given title, then two fixed lines, joined by newlines; a
        // caller's title must match exactly.
        assertEquals(title + "\n디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.",
                ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        CartStore store = new CartStore(cart);
        store.open();
        // ifnull turns a never-set upload_status into 0, so both null and 0 pass as not uploaded.
        try (Cursor row = store.db.rawQuery("select ifnull(upload_status, 0) from CART_INFO", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(0));
        }
        store.close();
    }
}
