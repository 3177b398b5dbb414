package fenralix.app.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.render.PageRenderer;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * makemask_M^front^white: the mask's download, a photo too small for its print at 150 dpi refused, one big enough,
     * the edit screen, in the cart with its name and price.
     */
    @Test
    public void maskGoesToTheCart() throws Exception {
        File photos = AppHost.photos(temp.newFolder("photos"), 600, 400, Color.BLUE);
        MaskSelectImageActivity picker = toPicker(FramesHost.start(photos, 2, 1200, 1600));
        FramesHost.tap(picker.recyclerView, 3); // the oldest photo, the small one
        assertEquals("출력할수 없는 파일입니다.", ((TextView) AppHost.inDialog(R.id.txtComment, 10000)).getText().toString());
        assertEquals("권장 사이즈 : 708X472 이상", ((TextView) AppHost.inDialog(R.id.txtRecommendsize, 1000)).getText().toString());
        assertFalse(AppHost.inDialog(R.id.btnOK, 1000).isShown());
        FramesHost.clickInDialog(R.id.btnCancel, 1000);
        FramesHost.tap(picker.recyclerView, 1);
        MaskEditActivity edit = FramesHost.follow(MaskEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        assertEquals(29, cart.items.get(0).productType);
        assertEquals("포토 마스크 4,000원", AppHost.cartLine(cart));
        // the mask's picture: the photo on the mask of the chosen colour
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getMaskPath(cart.items.get(0).id));
        assertEquals(Color.rgb(235, 235, 245), saved.getPixel(2, 2));
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        // ordered: the order XML's mask page keeps its background picture, under the photo's frame
        OrderedUpload.order(cart);
        org.w3c.dom.Element background = (org.w3c.dom.Element) OrderedUpload.orderXml(cart).getElementsByTagName("image").item(0);
        assertEquals("res:background mask_white.png", background.getAttribute("src") + " " + background.getAttribute("filename"));
    }

    /**
     * makemask_M^front^white, a Google Drive photo picked whose download fails (the photo was taken off the Drive
     * after the list was shown): the picker stays, with the failure message, and no editor opens without the photo.
     */
    @Test
    public void aDrivePhotoThatFailsToDownloadOpensNoEditor() throws Exception {
        File drive = AppHost.photos(temp.newFolder("drive"), 1200, 800, Color.GREEN);
        AppHost.googleAccount(drive.getPath());
        try {
            MaskSelectImageActivity picker = toPicker(FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600));
            picker.findViewById(R.id.txtDetailTitle).performClick();
            AppHost.driveSignIn(picker);
            AppHost.settle(2000);
            for (File photo : drive.listFiles()) assertTrue(photo.delete());
            FramesHost.tap(picker.recyclerView, 0);
            AppHost.settle(3000);
            assertEquals("사진을 내려받지 못했습니다. 다시 시도해 주십시오.", ShadowToast.getTextOfLatestToast());
            for (android.content.Intent next; (next = AppHost.nextStarted(1000)) != null; ) {
                assertFalse(String.valueOf(next.getComponent()).endsWith("MaskEditActivity}"));
            }
            assertFalse(picker.isFinishing());
        } finally {
            AppHost.noGoogleAccount();
        }
    }

    /** From the home screen's menu code to the mask's photo picker, past its download dialog. */
    static MaskSelectImageActivity toPicker(MainHomeActivity home) throws Exception {
        home.new WebAppBridge().getClickData("makemask_M^front^white");
        AppHost.settle(2000);
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        MaskSelectImageActivity picker = FramesHost.follow(MaskSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        return picker;
    }
}
