/*
 * Reads what an order left behind for one cart row. order ticks all rows and follows to the
 * delivery form, and it has to run first. folder reads the row's upload_status and basket_no from
 * the cart's SQLite table, asserts status 2, and asks SharedEndpoints for the folder kept under
 * that basket number. orderXml parses belrarel.xml there. sentImages lists the photo file names in
 * its imageFrame elements and asserts that each file sits beside the XML and is not empty.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.cart.CartStore;
import server.SharedEndpoints;

/** The cart's one row, once the cart ordered it: uploaded, its order XML's photos on the storage stand-in. */
public final class OrderedUpload {

    /** Orders the cart's rows, up to the delivery form. */
    public static void order(CartActivity cart) throws Exception {
        // performClick toggles the box, so this ticks every row only when the box starts unticked.
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        // Up to 60 seconds, passing the help screens on the way, until the delivery form starts.
        AppHost.follow(DeliveryInfoInputActivity.class, 60000);
    }

    /** The row keeps upload_status 2 under its basket number; its order's folder on the storage stand-in. */
    private static File folder(CartActivity cart) {
        // The method opens its own CartStore on the cart's database and closes the cursor and the
        // store before returning.
        CartStore store = new CartStore(cart).open();
        Cursor row = store.db.rawQuery("select upload_status, basket_no from CART_INFO", null);
        // Only the first row is read, so with several rows the others go unchecked.
        assertTrue(row.moveToFirst());
        assertEquals(2, row.getInt(0));
        // The basket number is read as text and chooses the folder.
        File folder = SharedEndpoints.folder(row.getString(1));
        row.close();
        store.close();
        return folder;
    }

    /** The row keeps upload_status 2 under its basket number; its order XML (belrarel.xml) on the storage stand-in. */
    public static Document orderXml(CartActivity cart) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder(cart), "belrarel.xml"));
    }

    /** The row keeps upload_status 2 under its basket number; the names of the photos in the order XML's frames, each sent beside it. */
    public static ArrayList<String> sentImages(CartActivity cart) throws Exception {
        File folder = folder(cart);
        NodeList frames = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(folder, "belrarel.xml")).getElementsByTagName("imageFrame");
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < frames.getLength(); i++) {
            NodeList image = ((Element) frames.item(i)).getElementsByTagName("image");
            if (image.getLength() == 0) continue; // a frame the design leaves empty
            String name = ((Element) image.item(0)).getAttribute("filename");
            // File.length is 0 for a missing file, so a missing or empty photo both fail, and the
            // file name is printed.
            assertTrue(name, new File(folder, name).length() > 0);
            names.add(name);
        }
        return names;
    }
}
