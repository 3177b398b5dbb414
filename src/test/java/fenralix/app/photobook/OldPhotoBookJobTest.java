package fenralix.app.photobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

import app.model.BookmarkStore;
import app.model.Project;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;

@RunWith(AppRunner.class)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class OldPhotoBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The shop's web page (here the events page) asks for a photo book: the theme list of its size. */
    @Test
    public void oldPhotoBookFromTheWebPage() throws Exception {
        File photos = PhotoBookJobTest.photos(temp.newFolder("photos"), 30);
        AppHost.start(photos);
        MainHomeActivity home = PhotoBookJobTest.home();
        home.new WebAppBridge().getClickData("event_list");
        WebViewActivity web = AppHost.follow(2000);
        web.new JsBridge().getClickData("book_make_hard_8x8");
        PhotoBookThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(3000);
        assertEquals(1, themes.themesByCategory.get(0).size());
        assertEquals("simple", themes.themesByCategory.get(0).get(0).suffix);
        View row = themes.themeListView.getAdapter().getView(0, null, themes.themeListView);
        row.findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        row = themes.themeListView.getAdapter().getView(0, null, themes.themeListView);
        row.findViewById(R.id.btnTheme).performClick();
        // the theme downloaded and chosen: its photos are picked next (20 for its pages)
        Intent pickIntent = AppHost.nextStarted(5000);
        PhotoSelectMainActivity pick = AppHost.open(pickIntent);
        AppHost.settle(1000);
        assertEquals(20, pick.maxSelect);
        pick.findViewById(R.id.relativeGallery).performClick(); // the phone's photo folder
        for (int i = 0; i < 20; i++) pick.photoAdapter.getView(i, null, pick.imageGrid).performClick();
        assertEquals(20, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        assertTrue(pick.isFinishing());
        shadowOf(themes).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // the book with its 20 photos goes to the cover screen
        PhotoBookCoverActivity cover = AppHost.follow(5000);
        Project book = (Project) cover.getIntent().getSerializableExtra("PHOTO_BOOK");
        assertEquals(20, book.images.size());
        assertTrue(book.images.get(19).filePath.startsWith(photos.getPath()));
    }
}
