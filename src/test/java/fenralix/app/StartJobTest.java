package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import app.render.PageRenderer;
import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /**
     * The app's start as from the launcher: the first run's notice and permissions allowed, the device registered
     * for push, the shop's start information and prices taken, then the home screen.
     */
    @Test
    public void startReachesHomeWithTheShopsPrices() throws Exception {
        AppHost.start(null);
        Activity home = AppHost.launch(screen -> { });
        assertTrue(String.valueOf(home), home instanceof MainHomeActivity);
        SharedPreferences pref = home.getSharedPreferences("fenralix_photo", 0);
        assertEquals(96, PageRenderer.getPrintPrice(home, 3)); // the 4x6 print's discount price in prices.json
        Properties devices = new Properties();
        try (FileInputStream in = new FileInputStream(new File(ShopServer.data(), "devices.properties"))) {
            devices.load(in);
        }
        assertTrue(devices.containsKey(pref.getString("unique_id", "")));
    }
}
