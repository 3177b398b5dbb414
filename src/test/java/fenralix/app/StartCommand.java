/*
 * Drives the app from launch to the home screen so a person can watch it, printing each screen's
 * views as AppHost.launch passes them to printViews. With a menu code, it posts the bridge call to
 * a separate looper thread, so the call reaches the activity off the main thread. It then waits
 * with AppHost.follow for the screen the call opens. If no screen opens, follow throws an
 * AssertionError, and the test prints its message and any showing dialog instead. The last screen
 * reached is always saved as a PNG.
 */
package fenralix.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (its name keeps it out of the tests that CI runs):
 * {@code mvn -B -ntp test -Dtest=StartCommand [-Dmenu=CODE] [-Dphotos=DIR]}. It starts the host (the shop's server
 * stand-in, the photo store over DIR), launches the app and follows its start to the home screen; with -Dmenu it
 * makes the call that the home page's menu makes, getClickData(CODE), on the web view's own thread ("JavaBridge")
 * as on a device, and follows to the screen that opens (or
 * prints the dialog that it shows). It prints each screen's visible views and saves the last one as target/start.png.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {

    @Test
    public void start() throws Exception {
        AppHost.start(null);
        Activity screen = AppHost.launch(AppHost::printViews);
        // launch returns null when the start never leaves LogoActivity, and the latest toast is
        // the only hint of why.
        if (screen == null) {
            throw new AssertionError("the start stopped at LogoActivity (last message: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        AppHost.settle(1000);
        String menu = System.getProperty("menu", "");
        if (!menu.isEmpty()) {
            // WebAppBridge is an inner class, so it is built on the home screen; the cast holds
            // because launch returned a screen past the logo.
            MainHomeActivity.WebAppBridge page = ((MainHomeActivity) screen).new WebAppBridge();
            HandlerThread bridge = new HandlerThread("JavaBridge");
            bridge.start();
            new Handler(bridge.getLooper()).post(() -> page.getClickData(menu));
            try {
                // Waits up to 30 seconds for the activity the menu starts; a menu that only shows
                // a dialog lands in the catch below.
                screen = AppHost.follow(30000);
                AppHost.settle(2000);
                AppHost.printViews(screen);
            } catch (AssertionError noScreen) {
                System.out.println(noScreen.getMessage());
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) AppHost.printViews(dialog);
            }
        }
        // On the dialog path, screen is still the home screen, so that is the picture saved.
        File png = new File("target/start.png");
        AppHost.savePng(screen, png);
        System.out.println("saved " + png.getAbsolutePath());
    }
}
