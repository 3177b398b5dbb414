package fenralix.app.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsSpinner;

import androidx.recyclerview.widget.RecyclerView;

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

import app.cart.CartStore;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.gallery.GalleryHelpActivity;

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
        CalendarDesignUpdateActivity update = AppHost.follow(2000);
        CalendarSelectImageActivity photos = AppHost.follow(20000);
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
        assertEquals(9, cart.items.get(0).productType);
        // the cover's preview that the cart shows: rendered from the cover page with its photo
        Bitmap cover = BitmapFactory.decodeFile(StoragePaths.photobookPath + edit.calendar.createdAt + ".png");
        assertNotNull(cover);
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
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.database.close();
        // the calendar's price entry, as the start keeps it from the shop's price list
        RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0).edit()
                .putString("CalendarDesk86Price", "{\"book_type\":\"CC\",\"cover\":\"N\",\"size\":\"8x6\","
                        + "\"price\":\"15000\",\"selling_price\":\"15000\",\"discount_price\":\"12000\","
                        + "\"gp\":\"1000\",\"mp\":\"0\",\"editor_page\":\"12D\"}").commit();
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }
}
