package fenralix.app.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsSpinner;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.cart.CalendarThemeDb;
import app.cart.CartStore;
import app.model.BookmarkStore;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.calendar.CalPhotoSelectMainActivity;
import fenralix.app.calendar.CalendarCoverActivity;
import fenralix.app.calendar.CalendarSelectLargeActivity;
import fenralix.app.gallery.GalleryHelpActivity;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_OptionSelectActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CalendarJobTest.SpinnerAsOnDevice.class)
public class CalendarJobTest {

    /**
     * Robolectric's spinner calls its listener on every setSelection; a device calls it only when the selection
     * changes (so a listener that sets the same selection again doesn't loop).
     */
    @Implements(AbsSpinner.class)
    public static class SpinnerAsOnDevice extends ShadowAbsSpinner {
        @RealObject
        AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            boolean changed = spinner.getSelectedItemPosition() != position;
            reflector(SpinnerDirect.class, spinner).setSelection(position);
            if (changed && spinner.getOnItemSelectedListener() != null && spinner.getAdapter() != null) {
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, spinner.getAdapter().getItemId(position));
            }
        }

        @ForType(AbsSpinner.class)
        interface SpinnerDirect {
            @Direct
            void setSelection(int position);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newCalendarGoesToTheCart() throws Exception {
        MainHomeActivity home = start(13);
        home.new WebAppBridge().getClickData("calendar_make_8x6");
        CalendarDesignSelectActivity designs = AppHost.follow(2000);
        AppHost.settle(3000);
        designs.adapter.getView(0, null, designs.listView).findViewById(R.id.btnTheme).performClick();
        CalendarOptionSelectActivity options = AppHost.follow(2000);
        options.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        CartActivity cart = photosEditAndSave(AppHost.follow(20000));
        assertEquals(9, cart.items.get(0).productType);
    }

    @Test
    public void s8CalendarGoesToTheCart() throws Exception {
        MainHomeActivity home = start(13);
        home.new WebAppBridge().getClickData("calendar_s8_make_8x6");
        CalendarS8_DesignSelectActivity designs = AppHost.follow(2000);
        AppHost.settle(3000);
        designs.themeAdapter.getView(0, null, designs.listView).findViewById(R.id.btnTheme).performClick();
        CalendarS8_OptionSelectActivity options = AppHost.follow(2000);
        AppHost.settle(2000);
        options.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        CartActivity cart = photosEditAndSave(AppHost.follow(20000));
        assertEquals(9, cart.items.get(0).productType);
    }

    @Test
    public void oldCalendarTakesItsPhotosToTheCover() throws Exception {
        start(16);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("TITLE", "").putExtra("URL", "https://app.photobook.example/service/main/main.asp");
        WebViewActivity web = AppHost.open(page);
        web.new JsBridge().getClickData("calendar_make");
        CalendarSelectLargeActivity products = AppHost.follow(2000);
        AppHost.settle(1000);
        products.findViewById(R.id.btnGoEdit).performClick();
        Intent pick = AppHost.nextStarted(2000);
        CalPhotoSelectMainActivity photos = AppHost.open(pick);
        AppHost.settle(2000);
        photos.galleryListLayout.getChildAt(0).performClick(); // the folder of the photos
        photos.findViewById(R.id.btnAllSelect).performClick();
        AppHost.settle(500);
        photos.findViewById(R.id.btnNext).performClick();
        shadowOf(products).receiveResult(pick, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        // the cover screen takes the mini calendar with the sixteen photos in the order picked
        CalendarCoverActivity cover = AppHost.follow(2000);
        assertEquals(16, cover.calendar.pages.size());
        assertEquals(33, cover.calendar.version);
    }

    /**
     * From the photo screen on: closes the gallery help, taps every photo, goes on to the editor, saves and opens
     * the cart; checks the pages' photos, the cart's line and the cover preview that the cart shows.
     */
    private static CartActivity photosEditAndSave(CalendarSelectImageActivity photos) throws Exception {
        AppHost.settle(1000);
        GalleryHelpActivity help = AppHost.follow(2000);
        help.findViewById(R.id.btnClose).performClick();
        for (int i = 0; i < photos.gridItems.size(); i++) {
            if (photos.gridItems.get(i).type == 2) tap(photos.photoRecyclerView, i);
        }
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.follow(20000);
        CalendarEditLandscapeActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        // cover, twelve photo pages with their month pages, closing page; a photo in each photo frame
        assertEquals(26, edit.calendar.pages.size());
        assertNotNull(CalendarEditLandscapeActivity.pages.get(0).photos.get(0));
        assertNotNull(CalendarEditLandscapeActivity.pages.get(23).photos.get(0));
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        assertEquals(1, cart.items.size());
        // the cover's preview that the cart shows: rendered from the cover page with its photo
        assertNotNull(BitmapFactory.decodeFile(StoragePaths.photobookPath + edit.calendar.createdAt + ".png"));
        return cart;
    }

    /** A finger's tap on the list's row at position (scrolled into view first). */
    private static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(50);
    }

    /** The photo store's photos, the server, the cart's tables (as the start makes them), and the home screen. */
    private MainHomeActivity start(int photoCount) throws Exception {
        File photos = tmp.newFolder("photos");
        for (int i = 0; i < photoCount; i++) {
            Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            new Canvas(photo).drawColor(Color.rgb(40 + i * 15, 120, 200 - i * 10));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Files.write(new File(photos, "photo" + i + ".jpg").toPath(), jpeg.toByteArray());
        }
        AppHost.start(photos);
        // each test is a fresh app process: no photos picked, no gallery cursor of an earlier photo store
        BookmarkStore.bookmarks.clear();
        PhotoGalleryActivity.cursor = null;
        // the image library's provider, which its own manifest registers on a device
        Robolectric.setupContentProvider(PicassoProvider.class, "fenralix.app.com.squareup.picasso");
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.database.close();
        CalendarThemeDb themes = new CalendarThemeDb(RuntimeEnvironment.getApplication());
        themes.open();
        themes.createTable();
        themes.db.close();
        // the calendar's price entry, as the start keeps it from the shop's price list
        RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0).edit()
                .putString("CalendarDesk86Price", "{\"book_type\":\"CC\",\"cover\":\"N\",\"size\":\"8x6\","
                        + "\"price\":\"15000\",\"selling_price\":\"15000\",\"discount_price\":\"12000\","
                        + "\"gp\":\"1000\",\"mp\":\"0\",\"editor_page\":\"12D\"}").commit();
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }
}
