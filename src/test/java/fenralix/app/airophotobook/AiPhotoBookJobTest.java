package fenralix.app.airophotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import app.cart.CartStore;
import app.model.BookmarkStore;
import app.model.PlacedImage;
import app.model.OrderItem;
import fenralix.app.CartActivity;
import help.PhotoBookData;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.gallery.GalleryJobTest;
import fenralix.app.gallery.ImageZoomViewerAiroActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;
import fenralix.app.photoprint.PhotoCache;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class AiPhotoBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aiPhotoBookGoesToTheCart() throws Exception {
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 24));
        MainHomeActivity home = PhotoBookJobTest.home();
        home.new WebAppBridge().getClickData("ai_photobook_make");
        AiroDesignSelectActivity guide = AppHost.follow(2000);
        guide.findViewById(R.id.btnStart).performClick();
        AiroSelectImageActivity pick = AppHost.follow(2000);
        AppHost.settle(2000);
        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), 24);
        assertEquals(24, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        AiroMakePhotobookActivity make = AppHost.follow(5000);
        // the planner asks for the book's title once it has laid out the pages
        for (int t = 0; t < 100 && make.findViewById(R.id.layoutTitle).getVisibility() != View.VISIBLE; t++) AppHost.settle(200);
        ((EditText) make.findViewById(R.id.editTitle)).setText("Our year");
        make.findViewById(R.id.txtTitleOk).performClick();
        for (int t = 0; t < 100 && !make.completed; t++) AppHost.settle(200);
        // the notice to check the preview, closed with its button
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AiroPortraitEditActivity edit = AppHost.follow(5000);
        AppHost.settle(3000);
        assertEquals("Our year", ((TextView) edit.findViewById(R.id.txtTitle)).getText().toString());
        // the covers to choose from (the book's own and the design's other one) are drawn as previews
        assertEquals(2, edit.previewFlipper.getChildCount());
        for (int i = 0; i < 2; i++) assertTrue(new java.io.File(app.render.StoragePaths.photobookPreviewAiroPath + AiroPortraitEditActivity.currentBook.createTime + "_cover_" + i + ".png").exists());
        edit.findViewById(R.id.txtSave).performClick();
        CartActivity cart = AppHost.follow(10000);
        AppHost.settle(1000);
        assertEquals(1, ((ViewGroup) cart.findViewById(R.id.layoutList)).getChildCount());

        // the cart's line holds the planned book: its title, a spread for each group of photos, all photos placed
        CartStore store = new CartStore(cart);
        store.open();
        ArrayList<OrderItem> lines = store.loadItems();
        PhotoBookData book = lines.get(0).getProductInfo(store);
        store.dbHelper.close();
        assertEquals(1, lines.size());
        assertEquals(12, lines.get(0).productType);
        assertEquals("Our year", book.title);
        // cover, prolog, the planned spreads, epilog
        assertEquals(book.maxPages / 2 + 2, book.pageItemGroups.size());
        int placed = 0;
        for (ArrayList<PlacedImage> spread : book.pageItemGroups) placed += spread.size();
        assertTrue(placed >= 24);
        // ordered: uploaded as the new photo book (one record, one page writer), a photo in each of its pages' 28 frames
        PhotoBookJobTest.assertBookUploaded(cart, 28);
    }

    /** From the launcher and the menu to the AI book's pick screen, count photos on the device. */
    private AiroSelectImageActivity picker(int count) throws Exception {
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), count));
        PhotoBookJobTest.home().new WebAppBridge().getClickData("ai_photobook_make");
        AiroDesignSelectActivity guide = AppHost.follow(2000);
        guide.findViewById(R.id.btnStart).performClick();
        AiroSelectImageActivity pick = AppHost.follow(2000);
        AppHost.settle(1000);
        return pick;
    }

    /** The planner needs at least 23 photos: with fewer the pick screen says so and goes nowhere. */
    @Test
    public void tooFewPhotosStayOnThePickScreen() throws Exception {
        AiroSelectImageActivity pick = picker(5);
        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), 5);
        pick.findViewById(R.id.btnNext).performClick();
        assertEquals("23장의 사진을 선택해 주십시오.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        assertNull(AppHost.nextStarted(500));
    }

    /** 23 photos picked from the Drive of the settings' Google account, one then taken off the Drive: its download at Next fails, and the pick screen stays with the message. */
    @Test
    public void aDrivePhotoThatDoesNotDownloadStaysOnThePickScreen() throws Exception {
        File drive = PhotoBookJobTest.photos(temp.newFolder("drive"), 23);
        AppHost.googleAccount(drive.getPath());
        try {
            AiroSelectImageActivity pick = picker(0);
            pick.findViewById(R.id.layoutDetailTitle).performClick();
            AppHost.driveSignIn(pick);
            AppHost.settle(1000);
            PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), 23);
            assertEquals(23, BookmarkStore.bookmarks.size());
            assertTrue(new File(drive, "photo0.jpg").delete());
            pick.findViewById(R.id.btnNext).performClick();
            AppHost.settle(3000);
            assertEquals("SNS 파일다운 오유.", ShadowToast.getTextOfLatestToast());
            assertNull(AppHost.nextStarted(500));
            assertFalse(pick.isFinishing());
        } finally {
            AppHost.noGoogleAccount();
        }
    }

    /** A photo picked in the zoom viewer (a long press opens it) and let go there again is no longer marked picked. */
    @Test
    public void aPhotoLetGoInTheZoomViewerIsNoLongerMarked() throws Exception {
        AiroSelectImageActivity pick = picker(3);
        GalleryJobTest.press(pick.findViewById(R.id.recyclerView), 1, 1000);
        ImageZoomViewerAiroActivity zoom = AppHost.follow(2000);
        AppHost.settle(1000);
        zoom.gallery.getSelectedView().findViewById(R.id.bv_select).performClick();   // 사진선택
        AppHost.settle(300);
        assertEquals(1, BookmarkStore.bookmarks.size());
        zoom.gallery.getSelectedView().findViewById(R.id.bv_select).performClick();   // 선택취소
        AppHost.settle(300);
        assertEquals(0, BookmarkStore.bookmarks.size());
        assertFalse(PhotoCache.items.elementAt(pick.photoAdapter.getData().get(1).value).selected);
    }
}
