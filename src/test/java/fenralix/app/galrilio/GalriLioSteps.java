package fenralix.app.galrilio;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.cart.CartStore;
import app.cart.PhotoSelectedDbAdapter;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

/** What the galrilio part's job tests do as the device and a person do: start, draw a frame, tap. */
public final class GalriLioSteps {

    private GalriLioSteps() {
    }

    /** Whether a pixel is the colour rgb, give or take a JPEG's rounding. */
    public static boolean near(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (pixel >> shift & 255)) > 12) return false;
        }
        return true;
    }

    /** The home screen after the start's tables and data folder are made (as LogoActivity does), photos in the store. */
    public static MainHomeActivity home(File photos, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 120, 200 - 40 * i));
            File photo = new File(photos, "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(1600000000000L + i * 60000L); // the picker lists the newest first
        }
        AppHost.start(photos);
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.db.close();
        SQLiteDatabase selected = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(
                RuntimeEnvironment.getApplication()).getWritableDatabase();
        selected.execSQL("create table PHOTOSELECT_INFO (idx integer primary key, type integer)");
        selected.execSQL("create table PHOTOSELECT_ID_INFO (idx integer primary key autoincrement, product_type integer,"
                + " type integer, thumbids long, islow boolean default 0, pageno integer, imageno integer)");
        PageRenderer.ensureDirectory(StoragePaths.appDataPath);
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }

    /** Lets the screen draw a frame (layout passes run on the choreographer's clock). */
    public static void frame() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap on an item of a list that takes touches: down and up at its centre. */
    public static void tap(View list, View item) {
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The editor's auto-edit guide comes a second after it opens; a person closes it. */
    public static void closeEditGuide() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowDialog.getLatestDialog().findViewById(R.id.imageClose).performClick();
    }
}
