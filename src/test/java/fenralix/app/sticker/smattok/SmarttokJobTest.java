package fenralix.app.sticker.smattok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.render.StoragePaths;
import app.render.UploadUtils;
import app.upload.OrderUploadJobTest;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerJobTest;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmarttokJobTest {

    /** The smart tok: design, a photo, the editor's Next saves it (five times the design's size) to the cart; ordered, it uploads. */
    @Test
    public void smartTok() throws Exception {
        MainHomeActivity home = StickerJobTest.startHome();
        home.new WebAppBridge().getClickData("smarttok_make");
        SmarttokDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        FramesHost.row(select.designList, 0).findViewById(R.id.btnTheme).performClick();
        AppHost.follow(5000);
        StickerEditActivity edit = StickerJobTest.photosToEditor();
        edit.findViewById(R.id.btnMenuNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        assertEquals(21, cart.items.get(0).productType);
        Bitmap tok = BitmapFactory.decodeFile(StoragePaths.stickerPath + StickerEditActivity.sticker.createdAt + ".png");
        assertEquals(500, tok.getWidth());
        assertEquals(0xFF7BBF69, tok.getPixel(2, 2)); // the preview's frame over the photo
        assertNotEquals(0xFF7BBF69, tok.getPixel(250, 250));
        // ordered: the smart tok's order (the sticker's writer) and its photo on the server, the row uploaded
        OrderUploadJobTest.assertOrderUploaded(cart, new File(System.getProperty("photos")), b -> UploadUtils.buildUploadUrl("https://storage.example/files/", b));

        // a second smart tok is drawn with the same bundled preview
        home.new WebAppBridge().getClickData("smarttok_make");
        select = AppHost.follow(5000);
        AppHost.settle(3000);
        FramesHost.row(select.designList, 0).findViewById(R.id.btnTheme).performClick();
        AppHost.follow(5000);
        StickerJobTest.photosToEditor().findViewById(R.id.btnMenuNext).performClick();
        AppHost.settle(3000);
        assertEquals(0xFF7BBF69, BitmapFactory.decodeFile(StoragePaths.stickerPath + StickerEditActivity.sticker.createdAt + ".png").getPixel(2, 2));
    }

    /** The smart toks' config doesn't come (no network): the design screen says so. */
    @Test
    public void configFailureShowsTheNetworkMessage() throws Exception {
        StickerJobTest.networkMessageWithout("/download/smarttok_s1/config.asp", "smarttok_make");
    }
}
