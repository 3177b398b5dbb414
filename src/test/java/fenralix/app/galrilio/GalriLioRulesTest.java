package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;

@RunWith(AppRunner.class)
public class GalriLioRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The design list of a size holds only the designs made for that size and cover: the shop has galrilio designs
     * for 8x8 alone, so the 6x6 menu lists none and says so (and opens nothing).
     */
    @Test
    public void aSizeWithoutDesignsListsNone() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        home.new WebAppBridge().getClickData("galrilio_make_6x6");
        GalriLioDesignSelectActivity select = (GalriLioDesignSelectActivity) AppHost.<Activity>follow(2000);
        AppHost.settle(3000);
        assertEquals(1, select.catalogDesigns.size());
        assertEquals(0, select.designs.size());
        assertEquals("네트워크가 불안정합니다. ", ShadowToast.getTextOfLatestToast().split("\n")[0]);
        assertNull(AppHost.nextStarted(200));
    }
}
