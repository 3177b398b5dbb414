/*
 * Drives the new photo book's editors as a person would under Robolectric, then checks both the
 * in-memory book and the order XML it produces. The edit() helper walks from the home menu through
 * the design list, the option screen and the gallery to the edit screen. Each test then opens one
 * editor (layout, background, design, text, photo change or photo edit) and reads the static
 * PhotoBookEditActivity.pageList and photoBookConfig models. Finally ordered() saves, goes to the
 * cart and orders, and page() and framesAndBackground() inspect the resulting XML. The screens and
 * dialogs are reached one after another through AppHost.follow and ShadowDialog.getLatestDialog,
 * so every step must run in screen order, with a settle between steps that start work.
 */
package fenralix.app.newphotobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;


import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Rule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

/** The shared editors, each opened from the new photo book's edit screen as a person opens it. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class PhotoBookEditorsJobTest {

    /**
     * Each test gets its own folder. edit() creates "photos" inside it, so edit() can run only
     * once per test, because newFolder refuses a name that already exists.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** From the menu to the edit screen of an 8x8 hard cover book, its photos picked in the gallery. */
    private PhotoBookEditActivity edit() throws Exception {
        // Green stays at 100 while red rises and blue falls by 5 per photo, so every photo
        // differs. For example, i = 0 gives rgb(40,100,200) and i = 29 gives rgb(185,100,55), both
        // within 0..255.
        int[] colours = new int[30];
        for (int i = 0; i < 30; i++) colours[i] = Color.rgb(40 + 5 * i, 100, 200 - 5 * i);
        // The 1600x1200 JPEGs are written into the folder first, and the home screen is started
        // over them so the gallery lists them.
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 1600, 1200, colours));
        PhotoBookSelectImageActivity pick = PhotoBookJobTest.toPicker(home, "book_make_hard_8x8");
        // Exactly maxSelectCount photos are picked, so every frame is filled and btnNext goes on
        // without the empty-frames question that PhotoBookJobTest.emptyFramesAreAskedAbout shows.
        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), pick.maxSelectCount);
        pick.findViewById(R.id.btnNext).performClick();
        // The first follow takes the screen that makes the product. The second waits up to 30
        // seconds for the edit screen that this screen starts.
        AppHost.follow(5000);
        PhotoBookEditActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        return edit;
    }

    /** The thumbnails a change dialog lists (its views that take a tap), in order. */
    private static java.util.List<View> thumbnails(View view, java.util.List<View> found) {
        // The walk is depth-first and adds a view before its children, so the list keeps layout
        // order. Every view with a click listener is counted, which is why changeProlog checks
        // that there are exactly two.
        if (view.hasOnClickListeners()) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) thumbnails(((android.view.ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Turns the editor past the cover and the prolog to the first spread, where its text button shows; its page index. */
    private static int toFirstSpread(PhotoBookEditActivity edit) throws Exception {
        // Page 0 is the cover and page 1 is the prolog, so two turns should land on page 2. The
        // index is read back from currentPage rather than assumed.
        for (int i = 0; i < 2; i++) {
            edit.findViewById(R.id.btnGoNextPage).performClick();
            AppHost.settle(1000);
        }
        return edit.currentPage;
    }

    /** Opens a change dialog from its button on the book's first inner page (the prolog) and taps its second thumbnail. */
    private static PhotoBookPage changeProlog(PhotoBookEditActivity edit, int button) throws Exception {
        // One turn from the cover reaches the prolog. Its two frames are checked first, so a
        // one-frame result afterwards proves that the change took effect.
        edit.findViewById(R.id.btnGoNextPage).performClick();
        AppHost.settle(1000);
        assertEquals(1, edit.currentPage);
        assertEquals(2, PhotoBookEditActivity.pageList.get(1).imageFrames.size());
        edit.findViewById(button).performClick();
        AppHost.settle(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the dialog's layoutList is searched. Index 1 is the second thumbnail in layout
        // order, and tapping it must also close the dialog.
        java.util.List<View> thumbs = thumbnails(dialog.findViewById(R.id.layoutList), new java.util.ArrayList<>());
        assertEquals(2, thumbs.size());
        thumbs.get(1).performClick();
        AppHost.settle(3000);
        assertFalse(dialog.isShowing());
        // The changed page is read back from the static list after the dialog has closed and the
        // settle has let the change apply.
        return PhotoBookEditActivity.pageList.get(1);
    }

    @Test
    public void layoutChangeGivesThePageTheChosenLayoutsFrames() throws Exception {
        PhotoBookEditActivity edit = edit();
        PhotoBookPage page = changeProlog(edit, R.id.btnLayout);
        // After a layout change, memo names the layout file, while title keeps the page's
        // background design unchanged.
        assertEquals("square_page_layout1.xml", page.memo);
        assertEquals(1, page.imageFrames.size());
        assertEquals(1, page.items.size());      // the photo of the frame that went is dropped
        assertEquals("square_page.xml", page.title);
        // Index 1 of the order is the prolog, matching pageList. The string is the frame count, a
        // space, and the background file name.
        assertEquals("1 square_page_bg.png", framesAndBackground(page(ordered(edit), 1)));
    }

    @Test
    public void backgroundChangeGivesThePageTheChosenBackground() throws Exception {
        PhotoBookEditActivity edit = edit();
        PhotoBookPage page = changeProlog(edit, R.id.btnBackgroundChange);
        // A background change swaps the title and the image file name but keeps the two frames
        // that the prolog's layout gives.
        assertEquals("square_page2.xml", page.title);
        assertEquals("square_cover_bg.png", page.imageFileName);
        assertEquals(2, page.imageFrames.size());
        assertEquals("2 square_cover_bg.png", framesAndBackground(page(ordered(edit), 1)));
    }

    @Test
    public void designChangeGivesThePageTheDesignsBackgroundAndLayout() throws Exception {
        PhotoBookEditActivity edit = edit();
        PhotoBookPage page = changeProlog(edit, R.id.btnDesign);
        // A design change sets both the background (title) and the layout (memo), so the frame
        // count drops to the layout's one.
        assertEquals("square_page2.xml", page.title);
        assertEquals("square_page_layout1.xml", page.memo);
        assertEquals(1, page.imageFrames.size());
        assertEquals("1 square_cover_bg.png", framesAndBackground(page(ordered(edit), 1)));
    }

    @Test
    public void textInputPutsTheTypedTextWithItsFontSizeAndColourOnThePage() throws Exception {
        PhotoBookEditActivity edit = edit();
        // The new box is appended, so its index equals the count of boxes before the input. The
        // same index finds it in the model and in the order XML.
        int at = toFirstSpread(edit);
        int boxes = PhotoBookEditActivity.pageList.get(at).textFrames.size();
        // One tap on sizePlus is made later, so the box must end at this size plus 1.
        int size = PhotoBookEditActivity.pageList.get(at).titleFrame.fontSize; // the page's text style, which the box starts from
        fenralix.app.general.InputTextLandActivity input = AppHost.textInput(edit);
        ((android.widget.EditText) input.findViewById(R.id.editText)).setText("Our summer  ");
        // This swatch must give pure red, which is checked through Color.rgb of the box's
        // channels.
        input.findViewById(R.id.ivTextColor4).performClick();
        input.findViewById(R.id.sizePlus).performClick();
        input.findViewById(R.id.txtFontName).performClick();
        Dialog fonts = ShadowDialog.getLatestDialog();
        String before = input.currentFont.author;
        int other = 0;                                  // a font of the list other than the box's
        while (input.availableFonts.get(other).author.equals(before) || input.availableFonts.get(other).quality == 10) other++;
        for (View row : thumbnails(fonts.findViewById(R.id.radioGroup), new java.util.ArrayList<>())) {
            // Each row's tag holds its list index as an Integer. Integer.equals is false for a
            // null or non-Integer tag, so other views in the group are passed over.
            if (Integer.valueOf(other).equals(row.getTag())) {
                row.performClick();                     // a tap picks it and closes the list
                break;
            }
        }
        AppHost.settle(1000);
        String font = input.currentFont.author;
        assertFalse(font.equals(before));
        input.findViewById(R.id.btnApply).performClick();
        // The edit screen takes in the applied text through AppHost.answer before the model is
        // read.
        AppHost.answer(edit, input);
        AppHost.settle(1000);
        PhotoBookPage.TextFrame box = PhotoBookEditActivity.pageList.get(at).textFrames.get(boxes);
        assertEquals("Our summer", box.text);
        assertEquals(Color.RED, Color.rgb(box.red, box.green, box.blue));
        assertEquals(font, box.fontName);
        assertEquals(size + 1, box.fontSize);
        // the order's spread holds the typed box: its text, colour, size and font
        Element text = (Element) ((Element) page(ordered(edit), at).getElementsByTagName("textFrame").item(boxes)).getElementsByTagName("text").item(0);
        assertEquals("Our summer", text.getTextContent());
        String style = text.getAttribute("style");
        // For example, a box of size 12 must have "font-size:12;" in its style, and its font name
        // appears through PageRenderer's display name inside single quotes.
        assertTrue(style, style.contains("color:rgb(255,0,0);"));
        assertTrue(style, style.contains("font-size:" + box.fontSize + ";"));
        assertTrue(style, style.contains("font-family:'" + app.render.PageRenderer.getFontDisplayName(edit, font) + "';"));
    }

    /** Saves the book, opens the cart and orders it: the order XML (belrarel.xml) that the server stand-in keeps. */
    static Document ordered(PhotoBookEditActivity edit) throws Exception {
        // Each step works only on the screen that the previous step opened: save, then the confirm
        // dialog that leads to the cart, then the cart, then the order.
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        fenralix.app.CartActivity cart = AppHost.follow(5000);
        AppHost.settle(1000);
        fenralix.app.OrderedUpload.order(cart);
        return fenralix.app.OrderedUpload.orderXml(cart);
    }

    /** The order's page at index, in book order. */
    static Element page(Document order, int index) {
        // The search covers all descendants in document order. item returns null past the last
        // page, so a caller fails on its first use of the result.
        return (Element) order.getElementsByTagName("page").item(index);
    }

    /** The photo frames of an order's page and the file name of the background image it lays under them. */
    private static String framesAndBackground(Element page) {
        // The first image element of the page must be the background, which is checked by its src.
        // Its filename is what the string reports, for example "1 square_page_bg.png".
        Element background = (Element) page.getElementsByTagName("image").item(0);
        assertEquals("res:background", background.getAttribute("src"));
        return page.getElementsByTagName("imageFrame").getLength() + " " + background.getAttribute("filename");
    }

    /** The text input's rules: sizes stay within 9..30, a paste holding a symbol outside its list is refused whole, each line loses its trailing spaces, trailing empty lines go. */
    @Test
    public void textInputKeepsItsSizeWithinBoundsAndTrimsLines() throws Exception {
        PhotoBookEditActivity edit = edit();
        int at = toFirstSpread(edit);
        int boxes = PhotoBookEditActivity.pageList.get(at).textFrames.size();
        fenralix.app.general.InputTextLandActivity input = AppHost.textInput(edit);
        TextView size = input.findViewById(R.id.txtFontSize);
        // 25 taps is more than the 21 steps between 9 and 30, so the size reaches each bound
        // whatever it starts from, and further taps leave it there.
        for (int i = 0; i < 25; i++) input.findViewById(R.id.sizePlus).performClick();
        assertEquals("30", size.getText().toString());
        for (int i = 0; i < 25; i++) input.findViewById(R.id.sizeMinus).performClick();
        assertEquals("9", size.getText().toString());
        ((android.widget.EditText) input.findViewById(R.id.editText)).setText("Hi! \u263A");   // '!' is allowed, the smiley is not
        assertEquals("", ((TextView) input.findViewById(R.id.editText)).getText().toString());
        ((android.widget.EditText) input.findViewById(R.id.editText)).setText("first  \n  second \n\n");
        input.findViewById(R.id.btnApply).performClick();
        AppHost.answer(edit, input);
        PhotoBookPage.TextFrame box = PhotoBookEditActivity.pageList.get(at).textFrames.get(boxes);
        assertEquals("first\n  second", box.text);
        // The size left by the last sizeMinus taps, the floor of 9, is the one the box receives.
        assertEquals(9, box.fontSize);
    }

    @Test
    public void photoChangePutsTheGalleryPhotoInTheFrame() throws Exception {
        PhotoBookEditActivity edit = edit();
        // Page 0 is the cover, and item 0 is its first photo.
        String before = PhotoBookEditActivity.pageList.get(0).items.get(0).filePath;
        edit.findViewById(R.id.btnPhotoChange).performClick();
        fenralix.app.general.LandOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        // Tapping a photo both returns its path and finishes the gallery, which the next line
        // checks.
        String chosen = AppHost.tapThirdPhoto(gallery);
        assertTrue(gallery.isFinishing());
        AppHost.answer(edit, gallery);
        AppHost.settle(1000);
        String after = PhotoBookEditActivity.pageList.get(0).items.get(0).filePath;
        assertFalse(before.equals(after));
        assertEquals(chosen, after);
        // Both models must hold the new path: the page's items and the matching group of
        // photoBookConfig.
        assertEquals(after, PhotoBookEditActivity.photoBookConfig.pageItemGroups.get(0).get(0).filePath);
        // the order's first photo (the cover's) is the chosen one, sent beside its XML
        Document order = ordered(edit);
        // On the cover page, image 0 is the background (see framesAndBackground), so image 1 is
        // the first photo. Its name pp_0000.jpg marks it as the first photo sent.
        Element image = (Element) page(order, 0).getElementsByTagName("image").item(1);
        assertEquals("pp_0000.jpg", image.getAttribute("filename"));
        // The order XML's document URI is a file URI. The sent photo lies in the same directory,
        // and its bytes must equal the chosen file's bytes.
        File sent = new File(new File(new URI(order.getDocumentURI())).getParentFile(), "pp_0000.jpg");
        assertArrayEquals(Files.readAllBytes(new File(chosen).toPath()), Files.readAllBytes(sent.toPath()));
    }

    @Test
    public void photoEditTurnsAndZoomsThePhotoInItsFrame() throws Exception {
        PhotoBookEditActivity edit = edit();
        // AppHost.turnAndZoom opens the photo editor through btnPhotoEdit and returns when the
        // editor closes, leaving the cover's first photo changed.
        AppHost.turnAndZoom(edit, R.id.btnPhotoEdit, PhotoBookPhotoEditActivity.class);
        app.model.PlacedImage item = PhotoBookEditActivity.pageList.get(0).items.get(0);
        assertEquals(90, (int) item.rotation);
        assertEquals(90, item.mode);
        // the order's cover photo: turned, and zoomed in (larger than its frame, reaching past its left and top)
        Element frame = (Element) page(ordered(edit), 0).getElementsByTagName("imageFrame").item(0);
        Element image = (Element) frame.getElementsByTagName("image").item(0);
        assertEquals("rotate90", image.getAttribute("rotate-flip"));
        // A zoomed-in photo is wider than its frame and starts left of and above it, so its x and
        // y are smaller than the frame's.
        assertTrue(Float.parseFloat(image.getAttribute("width")) > Float.parseFloat(frame.getAttribute("width")));
        assertTrue(Float.parseFloat(image.getAttribute("x")) < Float.parseFloat(frame.getAttribute("x")));
        assertTrue(Float.parseFloat(image.getAttribute("y")) < Float.parseFloat(frame.getAttribute("y")));
    }
}
