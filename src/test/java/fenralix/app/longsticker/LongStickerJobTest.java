package fenralix.app.longsticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.render.StoragePaths;
import app.upload.OrderUploadJobTest;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.sticker.StickerJobTest;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LongStickerJobTest {

    /** The long sticker: design, two photos for its two frames, three sheets, saved, put in the cart and ordered. */
    @Test
    public void longSticker() throws Exception {
        LongStickerEditActivity edit = saveToCart();
        CartActivity cart = AppHost.follow(5000);
        // its cart line: the product's name and its price
        assertEquals("롱포토 스티커 3,500원", AppHost.cartLine(cart));
        assertEquals(30, cart.items.get(0).productType);
        Bitmap sticker = BitmapFactory.decodeFile(StoragePaths.longStickerPath + edit.sticker.createdAt + ".png");
        assertEquals(1200, sticker.getHeight());
        assertNotEquals(sticker.getPixel(200, 300), sticker.getPixel(200, 900)); // one photo a frame
        assertEquals(0xFF28A050, sticker.getPixel(200, 1160)); // the design's icon
        // ordered (its writer reads the LONGSTICKER record; two photos in two frames): uploaded, its page on the three sheets
        OrderUploadJobTest.assertOrderUploaded(cart, new File(System.getProperty("photos")), b -> "https://storage.example/AppStorage/" + b, 2);
        assertEquals(Arrays.asList("3"), sheets(cart));
    }

    /** A second page added, its frames filled from the one-photo picker, raised to two sheets, saved twice: one cart line; ordered, both pages and their sheets. */
    @Test
    public void twoPages() throws Exception {
        android.os.SystemClock.setCurrentTimeMillis(1764547200000L); // the device's clock: 1 December 2025
        LongStickerEditActivity edit = toEditor();
        edit.findViewById(R.id.layoutNewCard).performClick();
        AppHost.settle(3000);
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) shownPage(edit).findViewById(R.id.layoutFrame)).getChildAt(i).performClick();
            PortOnePhotoSelectActivity gallery = AppHost.follow(2000);
            AppHost.settle(3000);
            AppHost.tapThirdPhoto(gallery);
            AppHost.answer(edit, gallery);
            AppHost.settle(2000);
        }
        ((ViewGroup) edit.findViewById(R.id.listBottom)).getChildAt(1).findViewById(R.id.imagePlus).performClick();
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick(); // saved, editing on
        save(edit);
        CartActivity cart = AppHost.follow(5000);
        assertEquals(1, cart.items.size());
        OrderedUpload.order(cart);
        assertEquals(Arrays.asList("1", "2"), sheets(cart));
        assertEquals(4, OrderedUpload.sentImages(cart).size());
    }

    /** The sheet count of each page of the uploaded order XML (its impo-j block's count). */
    static List<String> sheets(CartActivity cart) throws Exception {
        NodeList impo = OrderedUpload.orderXml(cart).getElementsByTagName("impo-j");
        List<String> counts = new ArrayList<String>();
        for (int i = 0; i < impo.getLength(); i++) {
            Matcher count = Pattern.compile("\"count\":\"(\\d+)\"").matcher(impo.item(i).getTextContent());
            assertTrue(count.find());
            counts.add(count.group(1));
        }
        return counts;
    }

    /** The page that the editor's pager shows. */
    static View shownPage(LongStickerEditActivity edit) {
        for (int i = 0; ; i++) {
            if (edit.viewPager.getChildAt(i).getLeft() == edit.viewPager.getScrollX()) return edit.viewPager.getChildAt(i);
        }
    }

    /** The job's steps up to its save, which starts the cart. */
    public static LongStickerEditActivity saveToCart() throws Exception {
        LongStickerEditActivity edit = toEditor();
        edit.findViewById(R.id.imageNext).performClick();
        // one sheet of the three the order takes: the editor asks for the rest
        assertEquals("페이지가 부족합니다.\n3페이지를 모두 채워주세요.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) edit.findViewById(R.id.listBottom)).getChildAt(0).findViewById(R.id.imagePlus).performClick();
            AppHost.settle(500);
        }
        save(edit);
        return edit;
    }

    /** From the menu code to the editor: the first design, two photos. */
    static LongStickerEditActivity toEditor() throws Exception {
        StickerJobTest.startHome().new WebAppBridge().getClickData("long_sticker_make");
        LongStickerDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        FramesHost.row(select.gridView, 0).findViewById(R.id.img_design).performClick();
        AppHost.follow(5000);
        LongStickerSelectImageActivity photos = AppHost.follow(20000);
        AppHost.settle(3000);
        RecyclerView grid = photos.findViewById(R.id.recyclerView);
        AppHost.tap(grid, grid.getChildAt(1));
        AppHost.settle(500);
        AppHost.tap(grid, grid.getChildAt(2));
        AppHost.settle(500);
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.follow(20000);
        LongStickerEditActivity edit = AppHost.follow(20000);
        AppHost.settle(3000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the editor sizes its pages once laid out
        AppHost.settle(500);
        return edit;
    }

    /** Saves from the editor, and goes on to the cart as the save's dialog offers. */
    static void save(LongStickerEditActivity edit) throws Exception {
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
    }
}
