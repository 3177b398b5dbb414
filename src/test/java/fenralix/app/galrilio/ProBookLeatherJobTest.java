/*
 * Checks that the leather chosen on the pro book's option screen becomes the book's cover. It also
 * checks that a cover change made in the editor carries into the cart and into the pages the
 * upload rebuilds. It reuses ProBookJobTest.openEditor with leather index 1 and then
 * ProBookJobTest.saveToCart. The editor's book is checked before the change and the cart's book
 * after it.
 */
package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageSpread;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProBookLeatherJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * makeprobook with the second leather tapped: the book's cover is that leather's cover page; then the editor's
     * cover change (커버변경) to the black leather: the cart keeps it, and the cover that the upload rebuilds from the
     * cart (createPageViews(context, false)) has the black leather's background.
     */
    @Test
    public void theChosenLeatherIsTheCover() throws Exception {
        // The cast holds only while openEditor ends on a GalriLioEditActivity.
        GalriLioEditActivity edit = (GalriLioEditActivity) ProBookJobTest.openEditor(temp.newFolder("photos"), 1);
        assertEquals("brn", edit.galriLio.templateName);
        assertEquals(2, edit.galriLio.bookId);
        // pages is a static list on the editor class, and its index 0 is the cover page.
        assertEquals("app_leather_cover_14x11_center001.xml", GalriLioEditActivity.pages.get(0).pageFile);
        assertEquals("leather_cover_14x11_2.jpg", GalriLioEditActivity.pages.get(0).backgroundFile);

        edit.findViewById(R.id.btnLayout).performClick();
        AppHost.settle(3000);
        GalriLioSteps.frame();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.layoutList);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        GalriLioSteps.frame();

        Book book = ProBookJobTest.saveToCart(edit);
        assertEquals("blk", book.templateName);
        PageSpread cover = book.pageSpreads.get(0);
        assertEquals("app_leather_cover_14x11_center001.xml", cover.pageFile);
        assertEquals("leather_cover_black_14x11.jpg", cover.backgroundFile);
        assertEquals("leather_cover_black_14x11.jpg", book.createPageViews(RuntimeEnvironment.getApplication(), false).get(0).backgroundFile);
        // The save also writes a PNG under photobookPath, named by the book's creation time.
        assertTrue(new File(StoragePaths.photobookPath + book.createdAt + ".png").isFile());
    }
}
