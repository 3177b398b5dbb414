/*
 * Drives the polaroid product through the app's screens under Robolectric. One test runs the whole
 * job from home to cart through the helpers PhotoPrintJobTest shares, and two test the design
 * screen that designScreen reaches. designScreen is the common start: it seeds a photo folder,
 * opens the product by its menu code, confirms the designs' update dialog, and waits until the
 * design activity reports it is loaded. Each test gets a fresh temporary photo folder from the
 * rule, so no run sees another's photos.
 */
package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;

/**
 * Native graphics mode gives the job's bitmaps real pixels, so the seeded photos keep their
 * colours.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PolaroidJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** polaroid_make: the design's frames filled from the photo store, saved and put in the cart. */
    @Test
    public void polaroidPrintGoesToTheCart() throws Exception {
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        CartActivity cart = PhotoPrintJobTest.designPrintToCart(home, "polaroid_make", fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity.class);
        assertEquals(1, cart.items.size());
        // The cart row carries the width 2400, the same value the square and wallet jobs expect.
        assertEquals(2400, cart.items.get(0).width);
    }

    /** The paper options: matte chosen and applied, the options opened again show matte. */
    @Test
    public void paperOptionsShowTheChoiceWhenOpenedAgain() throws Exception {
        android.app.Activity design = designScreen();
        design.findViewById(R.id.ivPaperSetting).performClick();
        // Matte is chosen from the dialog's layoutMPaper row, and Apply confirms it.
        AppHost.inDialog(R.id.layoutMPaper, 5000).performClick();
        AppHost.inDialog(R.id.btnApply, 5000).performClick();
        // The short settle lets the applied choice land before the options are opened a second
        // time.
        AppHost.settle(300);
        design.findViewById(R.id.ivPaperSetting).performClick();
        // The reopened dialog shows matte's check and hides the check on the U row.
        assertTrue(AppHost.inDialog(R.id.imageMCheck, 5000).isShown());
        assertFalse(AppHost.inDialog(R.id.imageUCheck, 5000).isShown());
    }

    /** A size with no design (medium): its list is empty, and back on the original size the design goes on to the photos. */
    @Test
    public void sizeWithoutDesignsShowsNone() throws Exception {
        android.app.Activity design = designScreen();
        android.widget.Gallery gallery = design.findViewById(R.id.gallery);
        // The medium tab loads that size's designs, and there are none, so the gallery lays out no
        // children.
        design.findViewById(R.id.btnTabMedium).performClick();
        AppHost.settle(500);
        assertEquals(0, gallery.getChildCount());
        design.findViewById(R.id.btnTabOriginal).performClick();
        AppHost.settle(500);
        design.findViewById(R.id.btnNext).performClick();
        // Next, with a design from the original size, starts the photo picker and asks it for a
        // single photo.
        android.content.Intent pick = AppHost.nextStarted(5000);
        assertEquals(fenralix.app.photoprint.id.SelectMainActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("IMG_COUNT", 0));
    }

    /** The polaroid's design screen, from its menu code, its designs' update confirmed. */
    private android.app.Activity designScreen() throws Exception {
        MainHomeActivity home = PhotoPrintJobTest.startHome(temp.newFolder("photos"), Color.RED);
        // The menu code enters through the home screen's WebAppBridge, as a menu tap would.
        home.new WebAppBridge().getClickData("polaroid_make");
        AppHost.settle(1000);
        PhotoPrintJobTest.clickInDialog(R.id.btnConfirm);                     // the designs' update
        android.app.Activity design = PhotoPrintJobTest.followPast(ProductPolaroidSelectActivity.class);
        // Waiting on the loaded check keeps the tests from clicking the screen before its designs
        // are in.
        PhotoPrintJobTest.waitFor(() -> PhotoPrintJobTest.loaded(design));
        return design;
    }
}
