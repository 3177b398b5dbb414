/*
 * Covers the older photo book flow, reached from the events web page. toThemes starts the app with
 * a photo folder, opens the events page through the home bridge and asks it for a hard 8x8 book,
 * which lands on its theme list. chooseFirstTheme presses the first theme twice, once to download
 * it and once to choose it, and then the photo picker is started. The main test picks 25 photos
 * and hands the picker's result back to the theme screen by hand. It then passes the cover, the
 * title and the page screens, saves, and checks the cart and the order's upload status.
 */
package fenralix.app.photobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowDialog;

import app.cart.CartStore;
import app.model.OrderItem;
import app.render.StoragePaths;
import fenralix.app.CartActivity;

import app.model.BookmarkStore;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class OldPhotoBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The shop's web page (here the events page) asks for a photo book: the theme list of its size. */
    @Test
    public void oldPhotoBookFromTheWebPage() throws Exception {
        // 30 photos are made, enough to pick the 25 that the theme asks for.
        PhotoBookThemeMainActivity themes = toThemes(30);
        assertEquals(1, themes.themesByCategory.get(0).size());
        assertEquals("simple", themes.themesByCategory.get(0).get(0).suffix);
        chooseFirstTheme(themes);
        // the theme downloaded and chosen: its photos are picked next (25 for its pages)
        Intent pickIntent = AppHost.nextStarted(5000);
        PhotoSelectMainActivity pick = AppHost.open(pickIntent);
        AppHost.settle(1000);
        assertEquals(25, pick.maxSelect);
        pick.findViewById(R.id.relativeGallery).performClick(); // the phone's photo folder
        // Each of the first 25 grid rows is pressed once, and BookmarkStore.bookmarks must then
        // hold all 25.
        for (int i = 0; i < 25; i++) FramesHost.row(pick.imageGrid, i).performClick();
        assertEquals(25, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        assertTrue(pick.isFinishing());
        // The picker was opened by hand, so its result intent is delivered to the theme screen
        // here, paired with the intent that started it.
        shadowOf(themes).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // the book with its 25 photos goes to the cover screen, which builds its pages from the theme's files
        PhotoBookCoverActivity cover = AppHost.follow(5000);
        AppHost.settle(5000);
        assertEquals(25, cover.photoBook.images.size());
        // PhotoBookCurlActivity.pages is filled while the cover screen settles: 25 photos give 14
        // pages here.
        assertEquals(14, PhotoBookCurlActivity.pages.size());
        // no title: the cover asks for one
        cover.findViewById(R.id.btnNext).performClick();
        // Next with no title shows a message dialog, and the cover screen stays open.
        assertEquals("포토북 제목을 입력해 주십시오.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        cover.titleEdit.setText("여름");
        // The typed title is applied with btnChangeTitle before Next is pressed again.
        cover.findViewById(R.id.btnChangeTitle).performClick();
        AppHost.settle(3000);
        cover.findViewById(R.id.btnNext).performClick();
        PhotoBookCurlActivity curl = AppHost.follow(3000);
        AppHost.settle(2000);
        curl.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        // the cover's picture is saved with the book, the theme's cover colour drawn
        Bitmap saved = BitmapFactory.decodeFile(StoragePaths.photobookPath + curl.photoBook.createdTime + ".png");
        // The pixel is compared with its alpha included, so it must match exactly.
        assertEquals(0xFF2E5E8C, saved.getPixel(2, 2));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        AppHost.settle(1000);
        assertEquals(1, ((ViewGroup) cart.findViewById(R.id.layoutList)).getChildCount());
        CartStore store = new CartStore(cart);
        store.open();
        // loadItems reads the lines from the database rather than the cart screen, which confirms
        // the line was stored.
        ArrayList<OrderItem> lines = store.loadItems();
        store.dbHelper.close();
        assertEquals(1, lines.size());
        assertEquals(12, lines.get(0).productType);
        // ordered: its record (the old book's Project) has no order writer, so the order goes on to the delivery form, not uploaded
        OrderedUpload.order(cart);
        store.open();
        // uploadStatus stays 0 after ordering.
        assertEquals(0, store.loadItems().get(0).uploadStatus);
        store.dbHelper.close();
    }

    /** The picker's counter reads the photos picked of those asked for, in plain words. */
    @Test
    public void thePickersCounterShowsTheCount() throws Exception {
        // Only 3 photos exist here, yet the counter is still measured against 25.
        chooseFirstTheme(toThemes(3));
        PhotoSelectMainActivity pick = AppHost.open(AppHost.nextStarted(5000));
        AppHost.settle(1000);
        pick.findViewById(R.id.relativeGallery).performClick();
        FramesHost.row(pick.imageGrid, 0).performClick();
        assertEquals("1장 / 25장", ((TextView) pick.findViewById(R.id.txtSelInfo)).getText().toString());
    }

    /** The app started with photoCount photos, and the events page's hard 8x8 book: its theme list. */
    private PhotoBookThemeMainActivity toThemes(int photoCount) throws Exception {
        File photos = PhotoBookJobTest.photos(temp.newFolder("photos"), photoCount);
        AppHost.start(photos);
        MainHomeActivity home = PhotoBookJobTest.home();
        home.new WebAppBridge().getClickData("event_list");
        WebViewActivity web = AppHost.follow(2000);
        web.new JsBridge().getClickData("book_make_hard_8x8");
        PhotoBookThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(3000);
        return themes;
    }

    /** The theme list's first theme tapped (downloaded), then tapped again (chosen): its photo picker is started next. */
    private static void chooseFirstTheme(PhotoBookThemeMainActivity themes) throws Exception {
        View row = FramesHost.row(themes.themeListView, 0);
        row.findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        // The row is looked up again after the settle instead of reusing the first reference,
        // since the list may have rebuilt its views during the download.
        row = FramesHost.row(themes.themeListView, 0);
        row.findViewById(R.id.btnTheme).performClick();
    }
}
