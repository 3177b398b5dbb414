/*
 * Runs the launcher start with no photo folder and checks that it reaches the home screen with the
 * shop's prices loaded.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.render.PageRenderer;

@RunWith(AppRunner.class)
public class StartJobTest {

    /**
     * The app's start as from the launcher: the first run's notice and permissions allowed, the shop's start
     * information and prices taken, then the home screen.
     */
    @Test
    public void startReachesHomeWithTheShopsPrices() throws Exception {
        AppHost.start(null);
        Activity home = AppHost.launch(screen -> { });
        // The message names whatever the start stopped at, or null.
        assertTrue(String.valueOf(home), home instanceof MainHomeActivity);
        // Index 3 picks the print size whose price is read.
        assertEquals(96, PageRenderer.getPrintPrice(home, 3)); // the 4x6 print's discount price in prices.json
    }
}
