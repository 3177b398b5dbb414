package fenralix.app.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.cart.CartStore;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.DeliveryInfoInputActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import server.OthersEndpoints;
import server.SharedEndpoints;
import server.ShopServer;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldPhotoFrameJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** frame_photo_make: the frames' download, a library picture's category and picture, the frame, saved in the cart, ordered. */
    @Test
    public void libraryPictureFrameGoesToTheCart() throws Exception {
        CartActivity cart = frameToCart("frame_photo_make", false);
        assertEquals(1, cart.items.size());
        assertEquals(2, cart.items.get(0).productType);
        // its line: the frame's size and the price its screen showed (frame and library picture)
        assertEquals("4x6 inch " + String.format("%,d원", shownPrice), AppHost.cartLine(cart));
        // the frame's picture: the library picture inside the frame's wooden border
        Bitmap saved = BitmapFactory.decodeFile(StoragePaths.photobookPath + "printframe_" + cart.items.get(0).id + ".png");
        assertEquals(Color.rgb(110, 70, 30), saved.getPixel(saved.getWidth() / 2, 5));
        assertEquals(Color.rgb(30, 120, 220), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertOrderUploaded(cart, "4x6_01_height.xml");
    }

    /** frame_mat_make: a library picture starts at the plain frames; the mat tab (6x8 mat frames) chosen, the order names the mat frame's skin. */
    @Test
    public void matFrameOrderNamesTheMatSkin() throws Exception {
        assertOrderUploaded(frameToCart("frame_mat_make", true), "6x8_02_height.xml");
    }

    /** A search in a category's grid: the found landscape picture takes the cell the portrait one (sea) had, at its own shape. */
    @Test
    public void searchedPictureCellTakesItsOwnShape() throws Exception {
        PhotoFrameLibraryCategoryActivity category = category("frame_photo_make");
        GridView grid = category.findViewById(R.id.PhoneImageGrid);
        FramesHost.row(grid, 1);
        category.searchField.setText("숲");
        category.findViewById(R.id.btnSearch).performClick();
        AppHost.settle(1000);
        assertEquals(1, grid.getCount());
        View cell = FramesHost.row(grid, 0);
        assertEquals(category.gridItemWidth * 800 / 1000, cell.getHeight() - PageRenderer.dpToPx(category, 20), 1);
    }

    /** The price the frame's screen showed. */
    int shownPrice;

    /** The walk from the menu code to the cart: the frames' download, a library picture's category and picture, (the mat tab,) the frame saved. */
    CartActivity frameToCart(String code, boolean mat) throws Exception {
        GridView grid = category(code).findViewById(R.id.PhoneImageGrid);
        FramesHost.row(grid, 0).performClick();
        PhotoFrameLibraryPhotoActivity picture = FramesHost.follow(PhotoFrameLibraryPhotoActivity.class, 60000);
        AppHost.settle(2000);
        picture.findViewById(R.id.btnSelect).performClick();
        PhotoFrameSelectActivity frame = FramesHost.follow(PhotoFrameSelectActivity.class, 60000);
        AppHost.settle(3000);
        if (mat) {
            frame.findViewById(R.id.btnSetFrameType1).performClick();
            AppHost.settle(2000);
        } else { // the frame's detail view, the shop giving no answer: its loading dialog closes, back returns to the frame
            ShopServer.on("/api/preview.class.asp", request -> "");
            try {
                frame.findViewById(R.id.btnDetailView).performClick();
                PhotoFrameDetailViewActivity detail = FramesHost.follow(PhotoFrameDetailViewActivity.class, 60000);
                AppHost.settle(2000);
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                detail.findViewById(R.id.btnBack).performClick();
            } finally {
                OthersEndpoints.register();
            }
        }
        shownPrice = frame.sellingPrice;
        frame.findViewById(R.id.btnSaveCart).performClick();
        FramesHost.clickInDialog(R.id.btnCart, 60000);
        return FramesHost.follow(CartActivity.class, 60000);
    }

    /** The walk from the menu code to the first category's grid: the frames' download, the category chosen. */
    PhotoFrameLibraryCategoryActivity category(String code) throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData(code);
        FramesHost.clickInDialog(R.id.txtOk, 60000);
        PhotoFrameMainActivity main = FramesHost.follow(PhotoFrameMainActivity.class, 60000);
        AppHost.settle(2000);
        ((LinearLayout) main.findViewById(R.id.listLayout)).getChildAt(0).performClick();
        PhotoFrameLibraryCategoryActivity category = FramesHost.follow(PhotoFrameLibraryCategoryActivity.class, 60000);
        AppHost.settle(2000);
        return category;
    }

    /** Orders the cart's frame: the row uploaded, its photo.xml on the server naming the frame's skin and the library picture by its address. */
    static void assertOrderUploaded(CartActivity cart, String skin) throws Exception {
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        FramesHost.follow(DeliveryInfoInputActivity.class, 60000);
        CartStore store = new CartStore(cart);
        store.open();
        Cursor row = store.db.rawQuery("select upload_status, basket_no from CART_INFO", null);
        assertTrue(row.moveToFirst());
        assertEquals(2, row.getInt(0));
        String xml = new String(Files.readAllBytes(new File(SharedEndpoints.folder(row.getString(1)), "photo.xml").toPath()), "UTF-8");
        row.close();
        store.dbHelper.close();
        assertTrue(xml, xml.contains("skin='" + skin + "'"));
        assertTrue(xml, xml.contains("<![CDATA[https://files.example/download/photoframe_library/thumb/sea.png]]></source>"));
    }
}
