package fenralix.app.galrilio;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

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

    /** count photos in the store (photo i in the colour (40 i, 120, 200 - 40 i)), and the app started to its home screen. */
    public static MainHomeActivity home(File photos, int count) throws Exception {
        int[] colours = new int[count];
        for (int i = 0; i < count; i++) colours[i] = Color.rgb(40 * i, 120, 200 - 40 * i);
        return AppHost.home(AppHost.photos(photos, 1200, 900, colours));
    }

    /** Lets the screen draw a frame (layout passes run on the choreographer's clock). */
    public static void frame() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap on an item of a list that takes touches: down and up at its centre. */
    public static void tap(View list, View item) {
        AppHost.tap(list, item);
    }

    /** The editor's auto-edit guide comes a second after it opens; a person closes it. */
    public static void closeEditGuide() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowDialog.getLatestDialog().findViewById(R.id.imageClose).performClick();
    }
}
