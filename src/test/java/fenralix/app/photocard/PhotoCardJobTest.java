package fenralix.app.photocard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.render.StoragePaths;
import app.render.UploadUtils;
import app.upload.OrderUploadJobTest;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.sticker.StickerJobTest;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCardJobTest {

    /** The 3x5 photo card: two cards (a front and a back photo each) picked in the gallery, saved, put in the cart, ordered. */
    @Test
    public void photoCard() throws Exception {
        PhotoCardEditActivity edit = toEditor();
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
        CartActivity cart = AppHost.follow(5000);
        // its cart line: the product's name and its price
        assertEquals("포토카드 5,000원", AppHost.cartLine(cart));
        assertEquals(26, cart.items.get(0).productType);
        Bitmap card = BitmapFactory.decodeFile(StoragePaths.photocardPath + "0.png");
        assertEquals(1000, card.getHeight());
        assertEquals(0xFF69BFB2, card.getPixel(2, 2)); // the card's cut mask
        assertNotEquals(0xFFE6F0FA, card.getPixel(300, 300)); // a photo in the frame
        assertEquals(0xFF28A050, card.getPixel(300, 920)); // the design's icon
        // ordered: the cards' order (createBelrarelFile) and their photos on the server, the row uploaded
        OrderUploadJobTest.assertOrderUploaded(cart, new File(System.getProperty("photos")), b -> UploadUtils.buildUploadUrl("https://files.example/storage/", b), 4);
    }

    /** The editor built anew, as when the phone is turned: each page keeps its card and its frames. */
    @Test
    public void turnedEditorKeepsItsPages() throws Exception {
        PhotoCardEditActivity turned = AppHost.turned(toEditor());
        java.util.Set<Integer> pages = new java.util.HashSet<>();
        for (androidx.fragment.app.Fragment shown : turned.getSupportFragmentManager().getFragments()) {
            if (!(shown instanceof PhotoCardPageFragment)) continue;
            PhotoCardPageFragment page = (PhotoCardPageFragment) shown;
            assertEquals(PhotoCardEditActivity.photoCards.get(page.pageIndex), page.page);
            assertEquals(page.page.frames.size(), page.frameLayout.getChildCount());
            pages.add(page.pageIndex);
        }
        assertEquals(java.util.Set.of(0, 1), pages);
    }

    /** A frame filled with a photo tapped, then its popup's photo edit: the photo editor opens. */
    @Test
    public void filledFramePhotoEditOpensEditor() throws Exception {
        PhotoCardEditActivity edit = toEditor();
        for (androidx.fragment.app.Fragment shown : edit.getSupportFragmentManager().getFragments()) {
            if (!(shown instanceof PhotoCardPageFragment) || ((PhotoCardPageFragment) shown).pageIndex != edit.currentPage) continue;
            PhotoCardPageFragment page = (PhotoCardPageFragment) shown;
            page.frameLayout.getChildAt(0).performClick();
            android.view.View photoEdit = page.rootView.findViewById(R.id.layoutPhotoEdit);
            assertEquals(true, photoEdit.isShown());
            photoEdit.performClick();
            assertEquals(fenralix.app.sticker.StickerPhotoEditActivity.class, AppHost.follow(2000).getClass());
            return;
        }
        throw new AssertionError("no page of the editor is shown");
    }

    /** The job's steps up to its editor: the first option, every photo picked in the gallery. */
    public static PhotoCardEditActivity toEditor() throws Exception {
        StickerJobTest.startHome().new WebAppBridge().getClickData("photocard_make_3x5");
        PhotocardOptionActivity option = AppHost.follow(5000);
        AppHost.settle(3000);
        option.optionGroup.getChildAt(0).performClick();
        option.findViewById(R.id.btnMake).performClick();
        Intent pick = AppHost.nextStarted(2000);
        assertEquals(2, pick.getIntExtra("PAGES", 0));
        Activity gallery = AppHost.open(pick);
        AppHost.settle(2000);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the gallery builds its list once laid out
        AppHost.settle(2000);
        gallery.findViewById(R.id.btnAllSelect).performClick();
        AppHost.settle(2000);
        gallery.findViewById(R.id.btnNext).performClick();
        AppHost.settle(1000);
        // the picker's answer goes back to the option screen, as the system hands it on
        AppHost.answer(option, gallery);
        AppHost.follow(5000);
        PhotoCardEditActivity edit = AppHost.follow(20000);
        AppHost.settle(3000);
        return edit;
    }
}
