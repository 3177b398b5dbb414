package fenralix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import photostore.PhotoStoreProvider;
import server.ShopServer;

/**
 * The host's part of a run, as a device and the shop give it: the server stand-in, the photo store under the
 * "media" authority, and the following of each screen that the app starts (the app's own classes do the rest).
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the shop's server stand-in and registers the photo store (photos from -Dphotos, else DIR). */
    public static void start(File photos) throws Exception {
        if (System.getProperty("photos") == null && photos != null) System.setProperty("photos", photos.getPath());
        ShopServer.start();
        Robolectric.setupContentProvider(PhotoStoreProvider.class, "media");
    }

    /** Runs the main looper and lets background tasks work for about ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to ms for the app to start another screen, and returns its intent (null if none). */
    public static Intent nextStarted(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) return next;
            Thread.sleep(20);
        }
    }

    /** Builds and shows the screen that an intent the app started names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the next screen the app starts and shows it. */
    public static <T extends Activity> T follow(long ms) throws Exception {
        Intent next = nextStarted(ms);
        if (next == null) throw new AssertionError("no screen was started");
        return open(next);
    }

    /** Prints each visible view of a screen: id, type, text. */
    public static void printViews(Activity screen) {
        System.out.println("== " + screen.getClass().getName());
        printViews(screen.getWindow().getDecorView(), "");
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException none) {
            return "#" + view.getId();
        }
    }

    /** Saves a PNG of a screen (needs NATIVE graphics to hold pixels). */
    public static void savePng(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
