package fenralix.app.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.FramesHost;
import server.ShopServer;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJobTest {

    /** The colour of the placeholder background the server's designs name (sticker_bg.png). */
    static final int BACKGROUND = 0xFFE6F0FA;

    /** The 5x5 sticker: design chosen, photo picked, edited, saved (once more after editing on) as its image and put in the cart. */
    @Test
    public void stickerFiveByFive() throws Exception {
        StickerEditActivity edit = toEditor("sticker_make_5x5");
        String price = ((TextView) edit.findViewById(R.id.tvPrice)).getText().toString();
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick(); // stays to edit on
        CartActivity cart = saveToCart(edit);
        assertEquals(1, cart.items.size());
        assertEquals(21, cart.items.get(0).productType);
        // its line: the sticker's kind and the price its editor showed
        assertEquals("빅사각형 스티커 " + price, AppHost.cartLine(cart));
        // the sticker's image: the design's background around the picked photo
        Bitmap sticker = BitmapFactory.decodeFile(StoragePaths.stickerPath + StickerEditActivity.sticker.createdAt + ".png");
        assertEquals(500, sticker.getWidth());
        assertEquals(BACKGROUND, sticker.getPixel(2, 2));
        assertNotEquals(BACKGROUND, sticker.getPixel(250, 250));
    }

    /**
     * The 5x5 sticker's editors as a person uses them: another photo from the one-photo picker, then that photo
     * turned right and zoomed in. Saved and ordered: the uploaded belrarel.xml's frame holds that photo, turned, in
     * a box larger than the frame.
     */
    @Test
    public void editorChangesReachTheOrder() throws Exception {
        StickerEditActivity edit = toEditor("sticker_make_5x5");
        String before = StickerEditActivity.pages.get(0).images.get(0).name;
        edit.findViewById(R.id.btnPhotoChange).performClick();
        fenralix.app.general.PortOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        int other = 0;          // the first photo of the device that is not the sticker's
        while (grid.getAdapter().getItemViewType(other) != 2
                || fenralix.app.photoprint.PhotoCache.items.get(gallery.photoAdapter.getData().get(other).value).path.equals(before)) other++;
        grid.scrollToPosition(other);
        AppHost.settle(100);
        AppHost.tap(grid, grid.findViewHolderForAdapterPosition(other).itemView);
        AppHost.settle(1000);
        String chosen = ((app.print.PhotoInfo) org.robolectric.Shadows.shadowOf(gallery).getResultIntent().getSerializableExtra("SelFile")).path;
        org.junit.Assert.assertNotEquals(before, chosen);
        AppHost.answer(edit, gallery);
        AppHost.settle(1000);
        AppHost.turnAndZoom(edit, R.id.btnPhotoEdit, StickerPhotoEditActivity.class);

        CartActivity cart = saveToCart(edit);
        fenralix.app.OrderedUpload.order(cart);
        File order = fenralix.app.galrilio.GalriLioSteps.uploadedFolder(cart);
        org.w3c.dom.Element frame = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(order, "belrarel.xml")).getElementsByTagName("imageFrame").item(0);
        org.w3c.dom.Element image = (org.w3c.dom.Element) frame.getElementsByTagName("image").item(0);
        org.junit.Assert.assertArrayEquals(Files.readAllBytes(new File(chosen).toPath()), Files.readAllBytes(new File(order, image.getAttribute("filename")).toPath()));
        assertEquals("rotate90", image.getAttribute("rotate-flip"));
        assertEquals("stretch", image.getAttribute("align"));
        org.junit.Assert.assertTrue(image.getAttribute("width") + " > " + frame.getAttribute("width"),
                Float.parseFloat(image.getAttribute("width")) > Float.parseFloat(frame.getAttribute("width")));
    }

    /**
     * The 5x5 sticker of the device's newest photo, a landscape file (left red, right blue) that its EXIF
     * orientation turns upright: the saved image shows it upright, red above blue, in the round frame.
     */
    @Test
    public void turnedPhotoIsDrawnUpright() throws Exception {
        File photos = Files.createTempDirectory("photos").toFile();
        File turned = new File(photos, "turned.jpg");
        Bitmap halves = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLUE);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.RED);
        new android.graphics.Canvas(halves).drawRect(0, 0, 600, 900, red);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(turned)) {
            halves.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(turned.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        MainHomeActivity home = startHome(photos);
        StickerEditActivity edit = toEditor(home, "sticker_make_5x5");
        assertEquals(turned.getPath(), StickerEditActivity.pages.get(0).images.get(0).name);
        saveToCart(edit);
        Bitmap sticker = BitmapFactory.decodeFile(StoragePaths.stickerPath + StickerEditActivity.sticker.createdAt + ".png");
        assertEquals(Color.RED | 0x3f3f3f, sticker.getPixel(330, 170) | 0x3f3f3f);     // upper right
        assertEquals(Color.BLUE | 0x3f3f3f, sticker.getPixel(170, 330) | 0x3f3f3f);    // lower left
    }

    /**
     * The 5x5 sticker's photo change from a Google Drive photo whose download fails (the photo was taken off the
     * Drive after the list was shown): the one-photo picker stays, with the failure message, and gives no photo.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the native decoder leaves an empty file where the tap reads the photo's size
    public void aDrivePhotoThatFailsToDownloadIsNotGiven() throws Exception {
        File drive = AppHost.photos(Files.createTempDirectory("drive").toFile(), 1200, 900, Color.GREEN);
        AppHost.googleAccount(drive.getPath());
        try {
            StickerEditActivity edit = toEditor("sticker_make_5x5");
            edit.findViewById(R.id.btnPhotoChange).performClick();
            fenralix.app.general.PortOnePhotoSelectActivity gallery = AppHost.follow(2000);
            AppHost.settle(3000);
            gallery.findViewById(R.id.txtDetailTitle).performClick();
            AppHost.driveSignIn(gallery);
            AppHost.settle(2000);
            for (File photo : drive.listFiles()) assertTrue(photo.delete());
            int first = 0;
            while (gallery.recyclerView.getAdapter().getItemViewType(first) != 2) first++;
            AppHost.tap(gallery.recyclerView, gallery.recyclerView.findViewHolderForAdapterPosition(first).itemView);
            AppHost.settle(3000);
            assertEquals("사진을 내려받지 못했습니다. 다시 시도해 주십시오.", ShadowToast.getTextOfLatestToast());
            assertFalse(gallery.isFinishing());
        } finally {
            AppHost.noGoogleAccount();
        }
    }

    /** The custom sticker: designs by category; the page's icon and the cut frame (index) drawn over the photo. */
    @Test
    public void customSticker() throws Exception {
        StickerEditActivity edit = toEditor("custom_sticker_make");
        assertEquals(1, StickerEditActivity.pages.get(0).iconFrames.size());
        assertEquals(21, saveToCart(edit).items.get(0).productType);
        Bitmap sticker = BitmapFactory.decodeFile(StoragePaths.stickerPath + StickerEditActivity.sticker.createdAt + ".png");
        assertEquals(480, sticker.getHeight());
        assertEquals(0xFF787878, sticker.getPixel(6, 100));
        assertEquals(0xFF28A050, sticker.getPixel(40, 450));
        assertNotEquals(BACKGROUND, sticker.getPixel(150, 200));
    }

    /** The 9x8 sticker starts from the menu with the catalog's sheet count of its design; each frame needs a photo. */
    @Test
    public void bigStickerNeedsAPhotoForEachSheet() throws Exception {
        startHome().new WebAppBridge().getClickData("sticker_make_9x8");
        AppHost.open(AppHost.nextStarted(5000));
        StickerSelectImageActivity photos = AppHost.follow(20000);
        assertEquals(2, StickerSelectImageActivity.stickerPages.size());
        assertEquals(2, photos.maxCount);
        photos.findViewById(R.id.btnNext).performClick();
        assertEquals("사진을 2장 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(500));
    }

    /** The photo screen's select-all answered no: a photo tapped then is still taken. */
    @Test
    public void photoTappedAfterSelectAllDeclinedIsTaken() throws Exception {
        startHome().new WebAppBridge().getClickData("sticker_make_9x8");
        AppHost.open(AppHost.nextStarted(5000));
        StickerSelectImageActivity photos = AppHost.follow(20000);
        AppHost.settle(2000);
        photos.findViewById(R.id.btnAllSelect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        AppHost.settle(1000);
        AppHost.tap(photos.imageGrid, FramesHost.row(photos.imageGrid, 0));
        AppHost.settle(1000);
        assertEquals("1 / 2", ((TextView) photos.findViewById(R.id.txtSelInfo)).getText().toString());
    }

    /** A size of two sheets: Next wants exactly two designs, plus stops at two. */
    @Test
    public void designChoiceWantsTheSheetCount() throws Exception {
        startHome().new WebAppBridge().getClickData("sticker_make_2x2");
        StickerDesignSelectActivity select = AppHost.follow(5000);
        AppHost.settle(3000);
        select.findViewById(R.id.btnNext).performClick();
        assertEquals("디자인을 총 2매 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        View item = FramesHost.row(select.gridView, 0);
        item.findViewById(R.id.img_design).performClick();
        item.findViewById(R.id.btnPlus).performClick();
        item.findViewById(R.id.btnPlus).performClick();
        assertEquals("총2매까지만 선택가능합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, select.design.photos.size());
        select.findViewById(R.id.btnNext).performClick();
        assertEquals(StickerDesignUpdateActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
    }

    /** The sheets' catalog doesn't come (no network): the design screen says so. */
    @Test
    public void catalogFailureShowsTheNetworkMessage() throws Exception {
        networkMessageWithout("/download/sticker_s1/config_s1.asp", "sticker_make_5x5");
    }

    /** The menu code chosen while the shop doesn't answer path (no network): its design screen says so. */
    public static void networkMessageWithout(String path, String code) throws Exception {
        MainHomeActivity home = startHome();
        offline(path, () -> {
            home.new WebAppBridge().getClickData(code);
            AppHost.follow(5000);
            AppHost.settle(3000);
            return null;
        });
        assertEquals("네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    /** The 9x8 sticker's template file doesn't come (no network) while the design update runs: it says it failed and keeps no version of it. */
    @Test
    public void aFailedDesignDownloadIsShown() throws Exception {
        startHome().new WebAppBridge().getClickData("sticker_make_9x8");
        Intent update = AppHost.nextStarted(5000);
        offline("/download/sticker_s2/download/sticker_bg.png", () -> {
            AppHost.open(update);
            return AppHost.nextStarted(20000);
        });
        assertEquals("디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0).getInt("sticker_bg.png", 0));
    }

    /** The 9x8 sticker's catalog doesn't come (no network): the home screen says so and opens nothing. */
    @Test
    public void bigStickerCatalogFailureShowsTheNetworkMessage() throws Exception {
        MainHomeActivity home = startHome();
        offline("/download/sticker_s2/config_s2.asp", () -> {
            home.new WebAppBridge().getClickData("sticker_make_9x8");
            AppHost.settle(3000);
            return null;
        });
        assertEquals("네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(500));
    }

    /** The menu's magnet entry opens no screen: the home screen leaves magnets out (its own code returns). */
    @Test
    public void magnetMenuOpensNothing() throws Exception {
        startHome().new WebAppBridge().getClickData("makemagnet");
        assertNull(AppHost.nextStarted(1000));
    }

    /** From the menu code to the sticker editor: the first design, then the first photo for each frame. */
    public static StickerEditActivity toEditor(String code) throws Exception {
        return toEditor(startHome(), code);
    }

    /** From the menu code on the home screen to the sticker editor: the first design, then the first photo for each frame. */
    static StickerEditActivity toEditor(MainHomeActivity home, String code) throws Exception {
        home.new WebAppBridge().getClickData(code);
        Intent next = AppHost.nextStarted(5000);
        if (next.getComponent().getClassName().equals(StickerDesignSelectActivity.class.getName())) {
            StickerDesignSelectActivity select = AppHost.open(next);
            AppHost.settle(3000);
            FramesHost.row(select.gridView, 0).findViewById(R.id.img_design).performClick();
            next = AppHost.nextStarted(5000);
        }
        AppHost.open(next);
        return photosToEditor();
    }

    /** From the design update on (it runs now) to the editor: the first photo for each frame. */
    public static StickerEditActivity photosToEditor() throws Exception {
        StickerSelectImageActivity photos = AppHost.follow(20000);
        AppHost.settle(2000);
        photos.findViewById(R.id.btnAllSelect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(1000);
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.follow(10000);
        StickerEditActivity edit = AppHost.follow(20000);
        AppHost.settle(3000);
        return edit;
    }

    /** Saves the sticker from its editor and goes on to the cart as the save's dialog offers. */
    public static CartActivity saveToCart(StickerEditActivity edit) throws Exception {
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        return AppHost.follow(5000);
    }

    /** The shop doesn't answer path (no network) while steps run; then it serves its file again. */
    public static void offline(String path, java.util.concurrent.Callable<?> steps) throws Exception {
        ShopServer.on(path, request -> null);
        try {
            steps.call();
        } finally {
            ShopServer.on(path, request -> Files.readAllBytes(new File(new File(ShopServer.files(), request.host), request.path).toPath()));
        }
    }

    public static MainHomeActivity startHome() throws Exception {
        return startHome(Files.createTempDirectory("photos").toFile());
    }

    /** The home screen of a device whose photos are those of the folder photos and four newer 1200x900 ones. */
    public static MainHomeActivity startHome(File photos) throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(photos, 1200, 900, Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW));
        // the gallery's help screen was seen before (it shows until then)
        RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0).edit().putBoolean("gallery_help", false).commit();
        return home;
    }
}
