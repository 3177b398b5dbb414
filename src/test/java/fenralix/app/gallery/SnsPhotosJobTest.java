package fenralix.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

import app.model.BookmarkStore;
import app.model.ImageItem2;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.newphotobook.PhotoBookEditActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;
import fenralix.app.newphotobook.PhotoBookSelectImageActivity;

/** A picker's SNS source: the photo book's picker shows the signed-in Instagram account's photos, and they go into the book. */
@RunWith(AppRunner.class)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class SnsPhotosJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void signedOut() {
        for (String key : new String[]{"sns.id", "sns.name", "sns.email", "sns.photos"}) System.clearProperty(key);
    }

    @Test
    public void instagramPhotosGoIntoTheBook() throws Exception {
        // the Instagram account of the settings, its 30 photos (green), and the device's 3 photos
        int[] green = new int[30];
        for (int i = 0; i < green.length; i++) green[i] = Color.rgb(20, 180, 40 + i);
        System.setProperty("sns.id", "17841400000000002");
        System.setProperty("sns.name", "jun.park");
        System.setProperty("sns.email", "jun@mail.example");
        System.setProperty("sns.photos", AppHost.photos(temp.newFolder("instagram"), 1200, 900, green).getPath());
        MainHomeActivity home = AppHost.home(PhotoBookJobTest.photos(temp.newFolder("photos"), 3));
        PhotoBookSelectImageActivity pick = PhotoBookJobTest.toPicker(home, "book_make_hard_8x8");

        // the sources' list, its Instagram button: Instagram's page signs the account in
        pick.findViewById(R.id.txtDetailTitle).performClick();
        pick.findViewById(R.id.btnSNSInstagram).performClick();
        InstagramLoginActivity login = AppHost.follow(2000);
        AppHost.tapLink(login.webView, "allow");
        for (int i = 0; i < 100 && !login.isFinishing(); i++) AppHost.settle(100);
        AppHost.answer(pick, login);
        AppHost.settle(1000);
        // the picker lists the account's photos
        assertEquals(4, pick.sourceType);
        assertEquals(30, BookmarkStore.sessions.elementAt(4).entries.size());
        assertEquals(1200, BookmarkStore.sessions.elementAt(4).entries.get(0).width);

        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), pick.maxSelectCount);
        assertEquals(pick.maxSelectCount, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.follow(5000);
        PhotoBookEditActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        // the book's pages hold the Instagram photos, downloaded to the device
        int photos = 0;
        for (java.util.ArrayList<ImageItem2> spread : PhotoBookEditActivity.photoBookConfig.pageItemGroups) {
            for (ImageItem2 photo : spread) {
                if (photo == null) continue;
                assertTrue(photo.filePath, photo.filePath.startsWith(StoragePaths.sessionDirs[4]));
                assertTrue(photo.filePath, new File(photo.filePath).length() > 0);
                photos++;
            }
        }
        assertEquals(pick.maxSelectCount, photos);
    }
}
