package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageSpread;
import app.render.StoragePaths;
import fenralix.app.AppRunner;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProBookLeatherJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** makeprobook with the second leather tapped: the book's cover is that leather's cover page, drawn for the cart. */
    @Test
    public void theChosenLeatherIsTheCover() throws Exception {
        Book book = ProBookJobTest.makeProBook(temp.newFolder("photos"), 1);
        assertEquals("BR", book.templateName);
        assertEquals(2, book.bookId);
        PageSpread cover = book.pageSpreads.get(0);
        assertEquals("app_leather_cover_14x11_center001.xml", cover.pageFile);
        assertEquals("leather_cover_14x11_2.jpg", cover.backgroundFile);
        assertTrue(new File(StoragePaths.photobookPath + book.createdAt + ".png").isFile());
    }
}
