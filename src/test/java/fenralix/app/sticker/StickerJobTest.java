package fenralix.app.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.cart.CartStore;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJobTest {

    /** The colour of the placeholder background the server's designs name (sticker_bg.png). */
    static final int BACKGROUND = 0xFFE6F0FA;

    /** The 5x5 sticker: design chosen, photo picked, edited, saved as its image and put in the cart. */
    @Test
    public void stickerFiveByFive() throws Exception {
        MainHomeActivity home = startHome();
        home.new WebAppBridge().getClickData("sticker_make_5x5");
        StickerDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        select.gridView.getAdapter().getView(0, null, select.gridView).findViewById(R.id.img_design).performClick();
        AppHost.follow(5000);
        StickerSelectImageActivity photos = AppHost.follow(20000);
        AppHost.settle(2000);
        photos.imageGrid.performItemClick(null, 0, 0);
        AppHost.settle(1000);
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.follow(10000);
        StickerEditActivity edit = AppHost.follow(20000);
        AppHost.settle(3000);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        assertEquals(1, cart.items.size());
        assertEquals(21, cart.items.get(0).productType);
        // the sticker's image: the design's background around the picked photo
        Bitmap sticker = BitmapFactory.decodeFile(StoragePaths.stickerPath + "0.png");
        assertEquals(500, sticker.getWidth());
        assertEquals(BACKGROUND, sticker.getPixel(2, 2));
        assertNotEquals(BACKGROUND, sticker.getPixel(250, 250));
    }

    static MainHomeActivity startHome() throws Exception {
        File photos = Files.createTempDirectory("photos").toFile();
        int[] colours = {Color.RED, Color.BLUE, Color.GREEN};
        for (int i = 0; i < colours.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(new File(photos, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AppHost.start(photos);
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.database.close();
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }
}
