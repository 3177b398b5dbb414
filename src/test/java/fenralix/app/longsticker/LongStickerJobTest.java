package fenralix.app.longsticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.sticker.StickerJobTest;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LongStickerJobTest {

    /** The long sticker: design, two photos for its two frames, three sheets, saved and put in the cart. */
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
    }

    /** The job's steps up to its save, which starts the cart. */
    public static LongStickerEditActivity saveToCart() throws Exception {
        StickerJobTest.startHome().new WebAppBridge().getClickData("long_sticker_make");
        LongStickerDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        select.gridView.getAdapter().getView(0, null, select.gridView).findViewById(R.id.img_design).performClick();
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
        edit.findViewById(R.id.imageNext).performClick();
        // one sheet of the three the order takes: the editor asks for the rest
        assertEquals("페이지가 부족합니다.\n3페이지를 모두 채워주세요.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        Adapter thumbs = ((AdapterView<?>) edit.findViewById(R.id.listBottom)).getAdapter();
        thumbs.getView(0, null, null).findViewById(R.id.imagePlus).performClick();
        thumbs.getView(0, null, null).findViewById(R.id.imagePlus).performClick();
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
        return edit;
    }
}
