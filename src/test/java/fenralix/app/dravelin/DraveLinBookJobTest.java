/*
 * Checks the kids-linked photo book opened by dravelin_make_hard_8x8 in three cases, keyed on the
 * kidsgomkey value in the fenralix_photo preferences: no key, a key the partner service knows, and
 * a key it refuses. GalriLioSteps builds the home with a given number of device photos and opens
 * the design list. With a known key, the test drives the option, post picker, make and edit
 * screens in turn, reading the edit screen's static pages list between steps. The long test ends
 * by decoding the saved cart picture, reading the cart line, and parsing the uploaded order's XML
 * to check each image's recorded source size.
 */
package fenralix.app.dravelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioSteps;

@RunWith(AppRunner.class)
public class DraveLinBookJobTest {

    /**
     * A fresh folder for the device photos each test creates.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Without the kids app's key the menu code opens no screen: a message says to join through the kids app. */
    @Test
    public void withoutTheKidsKeyAMessageShows() throws Exception {
        // No device photos are needed, because no screen opens.
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        home.new WebAppBridge().getClickData("dravelin_make_hard_8x8");
        // The menu code must start nothing, since the refusal is a dialog rather than a new
        // screen.
        assertNull(AppHost.nextStarted(500));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtContent);
        // Only the message's first line is compared, so later lines can change without failing the
        // test.
        assertEquals("키즈곰곰앱으로 참여한 내역이 없습니다.", message.getText().toString().split("\n")[0]);
    }

    /**
     * With the key the kids app hands over (its link to the launcher keeps it), the partner service knows the account:
     * the option screen shows the child, the post picker asks for the book's 22 posts, the make screen fetches
     * the picked posts' images and builds the pages, a device photo goes on the cover's empty frame, the editor's save
     * draws the cover as the book's cart picture and puts the book in the cart, and its order uploads.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void withTheKidsKeyTheChildsPostsGoToTheCart() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 3);
        // The key is stored where the app reads it, as the kids app would hand it over, before the
        // design is tapped.
        home.getSharedPreferences("fenralix_photo", 0).edit().putString("kidsgomkey", "KIDS-0001").commit();
        GalriLioSteps.designs(home, "dravelin_make_hard_8x8").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(3000);

        // The partner screens are followed as plain Activity objects and read through their view
        // ids.
        Activity option = AppHost.follow(2000);
        assertEquals("Minji", ((TextView) option.findViewById(R.id.txtKidSel)).getText().toString());
        option.findViewById(R.id.btnMake).performClick();
        AppHost.settle(3000);
        Activity posts = AppHost.follow(5000);
        AppHost.settle(3000);
        // The title counts the picked posts against the 22 the book needs.
        assertEquals("포스트 선택(0/22)", ((TextView) posts.findViewById(R.id.txtDetailTitle)).getText().toString());
        android.widget.GridView grid = posts.findViewById(R.id.ImageGrid);
        // Each post is scrolled to and given a frame so that its cell is laid out; the child is
        // found relative to the first visible position, because the grid only holds views for
        // visible cells.
        for (int i = 0; i < 22; i++) {
            grid.setSelection(i);
            GalriLioSteps.frame();
            grid.getChildAt(i - grid.getFirstVisiblePosition()).performClick();
        }
        assertEquals("포스트 선택(22/22)", ((TextView) posts.findViewById(R.id.txtDetailTitle)).getText().toString());
        posts.findViewById(R.id.btnNext).performClick();
        // The make screen is followed but not kept, since it only fetches images and builds pages
        // before the edit screen starts.
        AppHost.follow(5000);
        AppHost.settle(8000);
        // the make screen fetches the picked posts' images from the partner to the book's image folder
        assertTrue(new java.io.File(app.render.StoragePaths.dravelinImagePath + "1kids_cover.jpg").isFile());

        // the pages built (cover, prologue, 11 spreads of two posts, epilogue), the editor saves the book to the cart
        DraveLinEditActivity edit = AppHost.follow(DraveLinEditActivity.class, 20000);
        AppHost.settle(3000);
        // 14 pages: the cover, the prologue, 11 spreads of two posts for the 22 posts, and the
        // epilogue.
        assertEquals(14, DraveLinEditActivity.pages.size());
        // the cover's empty frame opens the device's photos; the photo picked shows there
        ((android.view.ViewGroup) edit.findViewById(R.id.image_cell1)).getChildAt(0).performClick();
        fenralix.app.general.LandOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        // The picked photo's path is kept so it can be compared with the cover frame once the
        // gallery's result is handed back to the edit screen.
        String picked = AppHost.tapThirdPhoto(gallery);
        AppHost.answer(edit, gallery);
        AppHost.settle(2000);
        // The cover is page 0, and its frame is the first item on that page.
        assertEquals(picked, DraveLinEditActivity.pages.get(0).pages.get(0).filePath);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        // the cart picture (the cover drawn at save) shows the photo in the cover's frame, at its centre
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(String.format("%s%s.png",
                app.render.StoragePaths.photobookPath, edit.draveLin.createdTime));
        // The picked photo's corner colour must be near the picture's centre pixel, which lies
        // inside the cover's frame.
        assertTrue(GalriLioSteps.near(android.graphics.BitmapFactory.decodeFile(picked).getPixel(0, 0), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
        // Saving leaves a confirm dialog, and pressing it opens the cart.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(2000);
        // its cart line: the product's name and its price
        assertEquals("kids 23,200원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        assertEquals(11, cart.items.get(0).productType);
        // The cart item points back to the book through its creation time.
        assertEquals(edit.draveLin.createdTime, cart.items.get(0).productRowId);
        // ordered: the book's XML on the server with the photos it names, the cover's (1200x900), the prologue's and the
        // 22 posts', each with its image's size (32x16)
        java.io.File order = GalriLioSteps.orderUploaded(cart);
        // 24 photos: the cover's, the prologue's and the 22 posts'.
        assertEquals(24, GalriLioSteps.photosSent(order));
        org.w3c.dom.NodeList images = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.File(order, "belrarel.xml")).getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            org.w3c.dom.Element image = (org.w3c.dom.Element) images.item(i);
            // Only pp_ images are checked: pp_0000 is the cover photo at 1200x900, and every other
            // one is a 32x16 image; the filename is the failure message.
            if (image.getAttribute("filename").startsWith("pp_")) {
                assertEquals(image.getAttribute("filename"), image.getAttribute("filename").startsWith("pp_0000") ? "1200x900" : "32x16", image.getAttribute("src-width") + "x" + image.getAttribute("src-height"));
            }
        }
    }

    /** A key the kids app's service doesn't know: the service refuses it and the app says the link has ended. */
    @Test
    public void anUnknownKidsKeyIsRefused() throws Exception {
        // No photos are needed, because the refusal comes before any picking.
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        home.getSharedPreferences("fenralix_photo", 0).edit().putString("kidsgomkey", "KIDS-9999").commit();
        GalriLioSteps.designs(home, "dravelin_make_hard_8x8").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(3000);
        assertNull(AppHost.nextStarted(500));
        // This refusal is a toast, unlike the dialog in the keyless case, and again only its first
        // line is compared.
        assertEquals("키즈곰곰 연결이 종료되었습니다.", ShadowToast.getTextOfLatestToast().split("\n")[0]);
    }
}
