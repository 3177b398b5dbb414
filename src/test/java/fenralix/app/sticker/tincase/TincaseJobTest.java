package fenralix.app.sticker.tincase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.render.StoragePaths;
import app.render.UploadUtils;
import app.upload.OrderUploadJobTest;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerJobTest;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TincaseJobTest {

    /** The small tin case: design, white case, a photo, saved with its case image, put in the cart and ordered. */
    @Test
    public void tinCase() throws Exception {
        StickerEditActivity edit = toEditor();
        edit.findViewById(R.id.btnMenuNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        assertEquals(21, cart.items.get(0).productType);
        // the sticker as made, and on the white case chosen: the case's art around the photo
        assertEquals(140, BitmapFactory.decodeFile(StoragePaths.stickerPath + edit.sticker.createdAt + ".png").getWidth());
        Bitmap onCase = BitmapFactory.decodeFile(StoragePaths.newStickerPath + edit.sticker.createdAt + ".png");
        assertEquals(0xFFF5F5F5, onCase.getPixel(2, 2));
        assertNotEquals(0xFFF5F5F5, onCase.getPixel(35, 50));
        // ordered: the tin case's order (the sticker's writer) and its photo on the server, the row uploaded
        OrderUploadJobTest.assertOrderUploaded(cart, new File(System.getProperty("photos")), b -> UploadUtils.buildUploadUrl("https://storage.example/files/", b));
    }

    /** The large case comes in silver only: its white choice is hidden and the design keeps silver. */
    @Test
    public void largeCaseIsSilverOnly() throws Exception {
        StickerJobTest.startHome().new WebAppBridge().getClickData("tincase_make_large");
        StickerTincaseDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RecyclerView list = select.findViewById(R.id.listDesign);
        assertEquals(1, list.getAdapter().getItemCount()); // the large category's designs only
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        StickerTincaseOptionSelectActivity option = AppHost.follow(5000);
        assertEquals(View.INVISIBLE, option.findViewById(R.id.layoutWhite).getVisibility());
        assertEquals("svr", option.designInfo.description);
    }

    /** The design update left with its close button and yes: the design list shows again, on its first category. */
    @Test
    public void updateLeftShowsTheDesignsAgain() throws Exception {
        StickerTincaseOptionSelectActivity option = firstDesignOptions();
        option.findViewById(R.id.btnMake).performClick();
        StickerDesignUpdateActivity update = AppHost.follow(5000);
        update.findViewById(R.id.imClose).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        StickerTincaseDesignSelectActivity again = AppHost.follow(5000);
        AppHost.settle(3000);
        assertEquals(3, ((android.view.ViewGroup) again.findViewById(R.id.layoutCategory)).getChildCount()); // the tabs
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.listDesign)).getAdapter().getItemCount()); // the small case's design
    }

    /** The tin cases' config doesn't come (no network): the design screen says so. */
    @Test
    public void configFailureShowsTheNetworkMessage() throws Exception {
        StickerJobTest.networkMessageWithout("/download/tincase_s1/config_s1.asp", "tincase_make_small");
    }

    /** The job's steps up to its editor: the small case's first design, white, a photo. */
    public static StickerEditActivity toEditor() throws Exception {
        StickerTincaseOptionSelectActivity option = firstDesignOptions();
        option.findViewById(R.id.layoutWhite).performClick();
        option.findViewById(R.id.btnMake).performClick();
        AppHost.follow(5000);
        return StickerJobTest.photosToEditor();
    }

    /** From the menu code: the small case's first design taken, its options screen. */
    private static StickerTincaseOptionSelectActivity firstDesignOptions() throws Exception {
        StickerJobTest.startHome().new WebAppBridge().getClickData("tincase_make_small");
        StickerTincaseDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the list lays out its rows
        RecyclerView list = select.findViewById(R.id.listDesign);
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        return AppHost.follow(5000);
    }
}
