package fenralix.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.model.BookmarkStore;
import app.model.PlacedImage;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.newphotobook.PhotoBookEditActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;
import fenralix.app.newphotobook.PhotoBookSelectImageActivity;
import fenralix.app.photoprint.PhotoPrintJobTest;
import fenralix.app.photoprint.PhotoSelectMainActivity;

/** A picker's SNS sources: the signed-in account's Instagram photos go into the photo book, its Google Drive photos into photo prints. */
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
        // its grid shows them, each cell the photo's thumbnail (from the address the sign-in keeps it under)
        assertEquals(1200, ((BitmapDrawable) pick.<ImageView>findViewById(R.id.iv_animal).getDrawable()).getBitmap().getWidth());

        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), pick.maxSelectCount);
        assertEquals(pick.maxSelectCount, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.follow(5000);
        PhotoBookEditActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        // the book's pages hold the Instagram photos, downloaded to the device
        int photos = 0;
        for (java.util.ArrayList<PlacedImage> spread : PhotoBookEditActivity.photoBookConfig.pageItemGroups) {
            for (PlacedImage photo : spread) {
                if (photo == null) continue;
                assertTrue(photo.filePath, photo.filePath.startsWith(StoragePaths.sessionDirs[4]));
                assertTrue(photo.filePath, new File(photo.filePath).length() > 0);
                photos++;
            }
        }
        assertEquals(pick.maxSelectCount, photos);
    }

    /** photo_make_4x6's picker showing the Drive of the settings' Google account: its 2 photos (blue, green); the device's 2 (red, yellow). */
    private PhotoSelectMainActivity drivePicker() throws Exception {
        AppHost.googleAccount(AppHost.photos(temp.newFolder("drive"), 1200, 1800, Color.BLUE, Color.GREEN).getPath());
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.YELLOW);
        home.new WebAppBridge().getClickData("photo_make_4x6");
        PhotoSelectMainActivity pick = AppHost.follow(2000);

        // the sources' list, its Google Drive button: Play services' sign-in signs the account in, the Drive's photos are listed
        pick.findViewById(R.id.txtDetailTitle).performClick();
        AppHost.driveSignIn(pick);
        assertEquals(2, pick.sourceType);
        return pick;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drivePhotosGoToPhotoPrints() throws Exception {
        PhotoSelectMainActivity pick = drivePicker();
        // both picked (the first tap threw), printed as 4x6 and ordered: the Drive's photos are the order's
        Activity setting = PhotoPrintJobTest.pickedToSettings(pick);
        CartActivity cart = PhotoPrintJobTest.toCart(setting.findViewById(R.id.btnNext), "4x6 2장");
        File folder = PhotoPrintJobTest.orderUploaded(cart);
        java.util.Set<Integer> sent = new java.util.HashSet<>();
        for (String name : new String[]{"pp_0000.jpg", "pp_0001.jpg"}) {
            android.graphics.Bitmap photo = BitmapFactory.decodeFile(new File(folder, name).getPath());
            sent.add(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2) | 0x0f0f0f);
        }
        assertEquals(java.util.Set.of(Color.BLUE | 0x0f0f0f, Color.GREEN | 0x0f0f0f), sent);
    }

    /** Both Drive photos picked, then one deleted from the Drive: its download at Next fails, and the picker stays with the message. */
    @Test
    public void aDrivePhotoThatDoesNotDownloadStopsAtThePicker() throws Exception {
        PhotoSelectMainActivity pick = drivePicker();
        RecyclerView list = pick.findViewById(R.id.recyclerView);
        AppHost.settle(1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == 2) PhotoPrintJobTest.tap(list, list.getChildAt(i));
        }
        assertEquals("2장 / 2장", pick.<TextView>findViewById(R.id.txtSelInfo).getText().toString());
        assertTrue(new File(System.getProperty("sns.photos"), "photo0.jpg").delete());
        while (AppHost.nextStarted(0) != null) ;                                       // the gallery's help
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        assertEquals("SNS 파일다운 오유.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppHost.nextStarted(500));
    }
}
