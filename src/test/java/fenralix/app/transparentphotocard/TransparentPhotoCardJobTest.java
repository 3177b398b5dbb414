package fenralix.app.transparentphotocard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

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
import fenralix.app.FramesHost;
import fenralix.app.R;
import fenralix.app.sticker.StickerJobTest;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransparentPhotoCardJobTest {

    /** The transparent photo card: the photos of two cards picked in the gallery, saved, put in the cart, ordered. */
    @Test
    public void transparentPhotoCard() throws Exception {
        CardEditActivity edit = toEditor();
        long card = CardEditActivity.cardInfo.createdAt;
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        // its cart line: the product's name and its price
        assertEquals("투명포토카드 6,000원", AppHost.cartLine(cart));
        assertEquals(25, cart.items.get(0).productType);
        Bitmap made = BitmapFactory.decodeFile(StoragePaths.transPhotocardPath + card + ".png");
        assertEquals(2000, made.getHeight());
        assertEquals(0xFF69BFB2, made.getPixel(2, 2)); // the card's cut mask
        assertNotEquals(0xFFE6F0FA, made.getPixel(600, 600)); // a photo in the frame
        assertEquals(0xFF28A050, made.getPixel(600, 1840)); // the design's icon
        // ordered: the cards' order (createBelrarelFile2) and their photos on the server, the row uploaded
        OrderUploadJobTest.assertOrderUploaded(cart, new File(System.getProperty("photos")), b -> UploadUtils.buildUploadUrl("https://uploads.example/assets/", b), 2);
    }

    /** The editor built anew, as when the phone is turned: each page keeps its card and its frames. */
    @Test
    public void turnedEditorKeepsItsPages() throws Exception {
        CardEditActivity edit = toEditor(), turned = null;
        edit.recreate();
        AppHost.settle(3000);
        for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (shown instanceof CardEditActivity && shown != edit) turned = (CardEditActivity) shown;
        }
        java.util.Set<Integer> pages = new java.util.HashSet<>();
        for (androidx.fragment.app.Fragment shown : turned.getSupportFragmentManager().getFragments()) {
            if (!(shown instanceof CardEditPageFragment)) continue;
            CardEditPageFragment page = (CardEditPageFragment) shown;
            assertEquals(CardEditActivity.cardPages.get(page.pageIndex), page.card);
            assertEquals(page.card.frames.size(), page.frameLayout.getChildCount());
            pages.add(page.pageIndex);
        }
        assertEquals(java.util.Set.of(0, 1), pages);
    }

    /** The coating chosen in its dialog shows in the preview: sparkle, then gloss. */
    @Test
    public void chosenCoatingShowsInThePreview() throws Exception {
        StickerJobTest.startHome().new WebAppBridge().getClickData("transparency_card_make");
        TransparentPhotoCardOptionActivity option = AppHost.follow(5000);
        AppHost.settle(3000);
        option.findViewById(R.id.txtPaper).performClick();
        FramesHost.clickInDialog(R.id.layoutType2, 2000);
        AppHost.settle(500);
        assertEquals(R.drawable.transparent_sparkle_coating, shadowOf(option.previewImage.getDrawable()).getCreatedFromResId());
        option.findViewById(R.id.txtPaper).performClick();
        FramesHost.clickInDialog(R.id.layoutType1, 2000);
        AppHost.settle(500);
        assertEquals(R.drawable.transparent_gloss_coating, shadowOf(option.previewImage.getDrawable()).getCreatedFromResId());
    }

    /** A 500x300 photo picked for the first card's frame (260x400 of 300x500): below 150 dpi of the frame, the picker warns. */
    @Test
    public void smallPhotoForAFrameIsWarned() throws Exception {
        File photos = AppHost.photos(java.nio.file.Files.createTempDirectory("photos").toFile(), 500, 300, android.graphics.Color.CYAN);
        String small = new File(photos, "photo0.jpg").getAbsolutePath(); // the oldest: the cards take the newer ones
        CardEditActivity edit = toEditor(StickerJobTest.startHome(photos));
        CardEditPageFragment page = null;
        for (androidx.fragment.app.Fragment shown : edit.getSupportFragmentManager().getFragments()) {
            if (shown instanceof CardEditPageFragment && ((CardEditPageFragment) shown).pageIndex == edit.currentPage) page = (CardEditPageFragment) shown;
        }
        page.frameLayout.getChildAt(0).performClick();
        page.pageView.findViewById(R.id.layoutPhotoChange).performClick();
        fenralix.app.general.PortOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        int at = 0;
        while (grid.getAdapter().getItemViewType(at) != 2
                || !fenralix.app.photoprint.PhotoCache.items.get(gallery.photoAdapter.getData().get(at).value).path.equals(small)) at++;
        grid.scrollToPosition(at);
        AppHost.settle(100);
        AppHost.tap(grid, grid.findViewHolderForAdapterPosition(at).itemView);
        AppHost.settle(1000);
        org.junit.Assert.assertTrue(ShadowDialog.getLatestDialog() instanceof app.upload.PhotoCheckDialog);
        org.junit.Assert.assertNull(shadowOf(gallery).getResultIntent());
    }

    /** The job's steps up to its editor: the first option, every photo picked in the gallery. */
    public static CardEditActivity toEditor() throws Exception {
        return toEditor(StickerJobTest.startHome());
    }

    /** The same steps from the home screen given. */
    public static CardEditActivity toEditor(fenralix.app.MainHomeActivity home) throws Exception {
        home.new WebAppBridge().getClickData("transparency_card_make");
        TransparentPhotoCardOptionActivity option = AppHost.follow(5000);
        AppHost.settle(3000);
        option.pageGroup.getChildAt(0).performClick();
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
        CardEditActivity edit = AppHost.follow(20000);
        AppHost.settle(3000);
        return edit;
    }
}
