/*
 * Writes two small JPEGs with different modification times into a temporary folder and starts the
 * app host on that folder. It then calls the home page's bridge with the 4x6 print code to open
 * the photo picker. Last, it reads the static PhotoCache lists that the picker's gallery query
 * filled, so AppHost.start must have pointed the gallery at this folder before launch.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;

import fenralix.app.photoprint.PhotoCache;

@RunWith(AppRunner.class)
public class PhotoPickerGalleryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The photo print picker's own gallery query lists the device's photos, newest first, in their folder's album. */
    @Test
    public void photoPrintPickerListsTheDevicesPhotosNewestFirst() throws Exception {
        // The folder's name is what the album's bucketName is checked against below.
        File photos = folder.newFolder("camera");
        // newer.jpg gets the later time, so finding it at index 0 of PhotoCache.items shows the
        // newest-first order.
        photo(new File(photos, "older.jpg"), 1_600_000_000_000L);
        photo(new File(photos, "newer.jpg"), 1_700_000_000_000L);
        AppHost.start(photos);
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { });
        home.new WebAppBridge().getClickData("photo_make_4x6"); // as the home page's menu calls it
        // Waits up to 10000 ms for the started activity; the settle after it lets the gallery
        // query finish before PhotoCache is read.
        Activity picker = AppHost.follow(10000);
        AppHost.settle(500);
        assertEquals("fenralix.app.photoprint.PhotoSelectMainActivity", picker.getClass().getName());
        assertEquals(2, PhotoCache.items.size());
        assertTrue(PhotoCache.items.get(0).path.endsWith("newer.jpg"));
        assertEquals("camera", PhotoCache.albums.get(0).bucketName);
        assertEquals(2, PhotoCache.albums.get(0).itemCount);
    }

    /**
     * Writes a 60x40 bitmap as a JPEG at quality 90, then sets the file's last-modified time to
     * taken, in epoch milliseconds, which the ordering assertion relies on.
     */
    private static void photo(File file, long taken) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(taken);
    }
}
