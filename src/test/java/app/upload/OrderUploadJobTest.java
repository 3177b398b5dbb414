/*
 * End-to-end Robolectric tests that carry one product of each kind from the home screen's click
 * code through its screens into the cart. Each then presses Order and checks, through
 * assertOrderUploaded, three things: the CART_INFO row, the order XML that the server saved under
 * the basket number, and the photo file sent with it. The tests differ only in how they reach the
 * cart and in the function that turns a basket number into the expected image folder prefix. The
 * static helpers are public so other product tests can reuse them.
 */
package app.upload;

import java.util.Arrays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import app.cart.CartStore;
import app.render.UploadUtils;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.DeliveryInfoInputActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.aluminum.AluminumEditActivity;
import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;
import fenralix.app.aluminum.AluminumFrameOptionActivity;
import fenralix.app.aluminum.AluminumSelectImageActivity;
import fenralix.app.mask.MaskEditActivity;
import fenralix.app.mask.MaskSelectImageActivity;
import fenralix.app.newphotoframe.PhotoFrameDesignSelectActivity;
import fenralix.app.newphotoframe.PhotoFrameEditActivity;
import fenralix.app.newphotoframe.PhotoFrameSelectImageActivity;
import fenralix.app.photoprint.PhotoPrintJobTest;
import fenralix.app.general.SinglePageSelectImageActivity;
import fenralix.app.xbanner.XbannerDesignSelectActivity;
import fenralix.app.xbanner.XbannerEditActivity;
import fenralix.app.xbanner.XbannerOptionSelectActivity;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;
import fenralix.app.sticker.StickerJobTest;
import server.SharedEndpoints;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderUploadJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** An aluminum frame in the cart, ordered: its order XML and photo on the server, the cart row uploaded, the delivery form. */
    @Test
    public void orderedFrameIsUploadedBeforeTheDeliveryForm() throws Exception {
        // Each test gets a fresh temporary folder, so the photos compared at the end are only the
        // ones this test wrote.
        File photos = temp.newFolder("photos");
        // The 1200 passed here reappears as the src-width that assertOrderUploaded expects in the
        // order XML.
        MainHomeActivity home = FramesHost.start(photos, 2, 1200, 1600);
        // The product is chosen by sending its click code through the home screen's WebAppBridge
        // instead of touching a page.
        home.new WebAppBridge().getClickData("aluminum_make");
        // Long waits leave room for the app's background loading; clickInDialog fails only after
        // the whole 60 s have passed.
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        // settle runs queued looper messages and lets background tasks work before the next screen
        // is looked for.
        AppHost.settle(3000);
        AluminumFrameDesignSelectActivity design = FramesHost.follow(AluminumFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        RecyclerView list = design.findViewById(R.id.listDesign);
        // The design list is a RecyclerView, so the first shown child's theme button picks the
        // first design.
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AluminumFrameOptionActivity option = FramesHost.follow(AluminumFrameOptionActivity.class, 60000);
        AppHost.settle(2000);
        option.findViewById(R.id.btnMake).performClick();
        AluminumSelectImageActivity picker = FramesHost.follow(AluminumSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        // Taps the grid's second shown cell, the index among laid-out children rather than an
        // adapter position.
        FramesHost.tap(picker.recyclerView, 1);
        FramesHost.clickInDialog(R.id.btnOK, 60000);
        AluminumEditActivity edit = FramesHost.follow(AluminumEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);

        // storageFolder is the prefix shared by the frame products; the mask, print, banner and
        // sticker tests each pass their own.
        assertOrderUploaded(cart, photos, OrderUploadJobTest::storageFolder);
    }

    /** A new photo frame (its own order writer) in the cart, ordered: the same upload. */
    @Test
    public void orderedPhotoFrameIsUploaded() throws Exception {
        File photos = temp.newFolder("photos");
        MainHomeActivity home = FramesHost.start(photos, 2, 1200, 1600);
        home.new WebAppBridge().getClickData("simple_lineframe_make");
        PhotoFrameDesignSelectActivity design = FramesHost.follow(PhotoFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        // This design screen uses a ListView, reached through FramesHost.row, and no confirm
        // dialog follows the click code, unlike the aluminum flow.
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        PhotoFrameSelectImageActivity picker = FramesHost.follow(PhotoFrameSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        PhotoFrameEditActivity edit = FramesHost.follow(PhotoFrameEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        // This flow leaves the editor through a dialog's btnCart rather than btnConfirm.
        FramesHost.clickInDialog(R.id.btnCart, 60000);
        assertOrderUploaded(FramesHost.follow(CartActivity.class, 60000), photos, OrderUploadJobTest::storageFolder);
    }

    /** A mask (its writer reads the colour of the mask's layout from the server) in the cart, ordered: the same upload. */
    @Test
    public void orderedMaskIsUploaded() throws Exception {
        File photos = temp.newFolder("photos");
        MainHomeActivity home = FramesHost.start(photos, 2, 1200, 1600);
        home.new WebAppBridge().getClickData("makemask_M^front^white");
        // The mask flow settles before its confirm dialog is looked for.
        AppHost.settle(2000);
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        MaskSelectImageActivity picker = FramesHost.follow(MaskSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        MaskEditActivity edit = FramesHost.follow(MaskEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        // For masks the prefix is the storage path with the basket number appended directly, with
        // no date-style subfolders and no trailing image folder.
        assertOrderUploaded(FramesHost.follow(CartActivity.class, 60000), photos, b -> "https://storage.example/AppStorage/" + b);
    }

    /** A polaroid print (cart type 5, the prints' own order writer) in the cart, ordered: the same upload. */
    @Test
    public void orderedPolaroidPrintIsUploaded() throws Exception {
        File photos = temp.newFolder("photos");
        // The print flow is driven by PhotoPrintJobTest's helpers, which start the home screen
        // with their own red photos in this folder.
        MainHomeActivity home = PhotoPrintJobTest.startHome(photos, android.graphics.Color.RED);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "polaroid_make", ProductPolaroidSelectActivity.class);
        assertOrderUploaded(cart, photos, b -> UploadUtils.buildUploadUrl("https://uploads.example/PhotoStorage/", b));
    }

    /** An x-banner (its edit screen keeps its row as plain columns, which its loader reads) in the cart, ordered: the same upload. */
    @Test
    public void orderedXbannerIsUploaded() throws Exception {
        File photos = temp.newFolder("photos");
        MainHomeActivity home = FramesHost.start(photos, 2, 1200, 1600);
        home.new WebAppBridge().getClickData("xbanner_make_6x13");
        XbannerDesignSelectActivity design = FramesHost.follow(XbannerDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        FramesHost.row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        // The option screen's Next is pressed as soon as the screen is shown, without a settle.
        FramesHost.follow(XbannerOptionSelectActivity.class, 60000).findViewById(R.id.btnNext).performClick();
        SinglePageSelectImageActivity picker = FramesHost.follow(SinglePageSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        // This picker's grid field is photoRecyclerView, not recyclerView.
        FramesHost.tap(picker.photoRecyclerView, 1);
        XbannerEditActivity edit = FramesHost.follow(XbannerEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        assertOrderUploaded(FramesHost.follow(CartActivity.class, 60000), photos, b -> UploadUtils.buildUploadUrl("https://files.example/storage/", b));
    }

    /** A 5x5 sticker (its writer reads the STICKER record the sticker's editor saved) in the cart, ordered: the same upload. */
    @Test
    public void orderedStickerIsUploaded() throws Exception {
        CartActivity cart = StickerJobTest.saveToCart(StickerJobTest.toEditor("sticker_make_5x5"));
        // The sticker helpers write no photos here, so the device photos are read from the folder
        // in the photos system property, which AppHost.start sets.
        assertOrderUploaded(cart, new File(System.getProperty("photos")), b -> UploadUtils.buildUploadUrl("https://storage.example/files/", b));
    }

    /** The order's image folder on files.example, as the frames' writers name it. */
    static String storageFolder(String b) {
        // Splits the basket number into 4, 2 and 2 leading characters. For "201234567890127" this
        // gives the prefix followed by "2012/34/56/201234567890127/image/".
        return "https://files.example/storage/" + b.substring(0, 4) + "/" + b.substring(4, 6) + "/" + b.substring(6, 8) + "/" + b + "/image/";
    }

    /** Orders the cart's one row: the row uploaded, and the order XML's one photo on the server as pp_0000, the first photo's bytes. */
    public static void assertOrderUploaded(CartActivity cart, File photos, Function<String, String> srcFolder) throws Exception {
        assertOrderUploaded(cart, photos, srcFolder, 1);
    }

    /** The same, for an order of frameCount photo frames (the first is checked). */
    public static void assertOrderUploaded(CartActivity cart, File photos, Function<String, String> srcFolder, int frameCount) throws Exception {
        // A click toggles the select-all box, so this relies on the cart opening with no row
        // selected.
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        // Reaching the delivery form is taken as the end of the upload, so the database and the
        // server folder are read only after it.
        FramesHost.follow(DeliveryInfoInputActivity.class, 60000);

        CartStore store = new CartStore(cart);
        store.open();
        // Only the first row is read; the cart is expected to hold the one product the test added.
        Cursor row = store.db.rawQuery("select upload_status, basket_no, url_path from CART_INFO", null);
        assertTrue(row.moveToFirst());
        // Status 2 is the uploaded state; UploadRulesTest checks that a row that could not be sent
        // stays at 0.
        assertEquals(2, row.getInt(0));
        String basketNo = row.getString(1);
        // The basket number is "20", twelve more digits, then the first cart item's id; for id 7
        // that is e.g. "201234567890127". The number itself is the assertion message.
        assertTrue(basketNo, basketNo.matches("20[0-9]{12}" + cart.items.get(0).id));
        assertEquals(UploadDialog.UPLOAD_URL + basketNo, row.getString(2));
        row.close();
        // Closes the helper so the next test's CartStore opens the database anew.
        store.dbHelper.close();

        // the order XML on the server: the photo's image in the frame, by the name it was sent under, at the order's folder
        File folder = SharedEndpoints.folder(basketNo);
        NodeList frames = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(folder, "belrarel.xml")).getElementsByTagName("imageFrame");
        // frameCount lets multi-frame products reuse this check; only the first frame's image is
        // inspected.
        assertEquals(frameCount, frames.getLength());
        Element image = (Element) ((Element) frames.item(0)).getElementsByTagName("image").item(0);
        // The image's src must be exactly the product's folder prefix for this basket followed by
        // its filename.
        assertEquals(srcFolder.apply(basketNo) + image.getAttribute("filename"), image.getAttribute("src"));
        assertEquals("pp_0000.jpg", image.getAttribute("filename"));
        assertEquals("1200", image.getAttribute("src-width"));
        byte[] sent = Files.readAllBytes(new File(folder, image.getAttribute("filename")).toPath());
        boolean picked = false;
        // Passes when the uploaded bytes equal some device photo byte for byte, so the file was
        // sent without being re-encoded.
        for (File photo : photos.listFiles()) picked |= Arrays.equals(Files.readAllBytes(photo.toPath()), sent);
        assertTrue("the uploaded file is one of the device's photos", picked);
    }
}
