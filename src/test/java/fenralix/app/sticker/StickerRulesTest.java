/*
 * Checks the guards in the sticker, photo card and transparent card editors, each reached through
 * its job test's toEditor. A guard is tripped either by clearing a photo in the editor's static
 * page list or by the plus and remove buttons on the bottom list's cards. Its answer is read from
 * the latest toast or dialog text. card runs a frame before reading the list, because its rows
 * exist only after layout.
 */
package fenralix.app.sticker;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.R;
import fenralix.app.photocard.PhotoCardEditActivity;
import fenralix.app.photocard.PhotoCardJobTest;
import fenralix.app.sticker.tincase.TincaseJobTest;
import fenralix.app.transparentphotocard.CardEditActivity;
import fenralix.app.transparentphotocard.TransparentPhotoCardJobTest;

/** The rules the sticker part's editors rest on: the product line they show, the page counts, the empty frames. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerRulesTest {

    /**
     * The sticker editor's product line: its kind, the tin case's size and the colour chosen (white), the design's
     * sale price; a frame without its photo can't be edited or saved.
     */
    @Test
    public void stickerEditorWantsEveryFrameFilled() throws Exception {
        // Opens the tin case editor with the small case, white, and the first design.
        StickerEditActivity edit = TincaseJobTest.toEditor();
        assertEquals("틴케이스 / 사각S / 화이트", text(edit.findViewById(R.id.tvProductName)));
        assertEquals("5,000원", text(edit.findViewById(R.id.tvPrice)));
        // Clearing the image in the static page list empties the first frame without going through
        // the editor's screens.
        StickerEditActivity.pages.get(0).images.set(0, null);
        edit.findViewById(R.id.btnPhotoEdit).performClick();
        // Editing an empty frame is refused with a toast.
        assertEquals("사진을 넣어주세요", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.btnMenuNext).performClick();
        AppHost.settle(3000);
        // Next with an empty frame stops with a dialog instead of saving.
        assertEquals("빈사진틀이 있습니다.\n사진을 모두 채워주세요.", dialogText());
    }

    /**
     * Photo cards: each card is a front and a back page, counted together; the pages must add up to the option's
     * (two cards: four), the last card stays, and a save with an empty frame offers to go to its page.
     */
    @Test
    public void photoCardPagesAddUpToTheOption() throws Exception {
        PhotoCardEditActivity edit = PhotoCardJobTest.toEditor();
        // The editor is already at the option's four pages, so plus on the first card is refused.
        card(edit, 0).findViewById(R.id.imagePlus).performClick();
        assertEquals("더 이상 페이지를 추가할수 없습니다.", ShadowToast.getTextOfLatestToast());
        // Removing the second card leaves two of the four pages, so Next stops with the shortfall.
        card(edit, 1).findViewById(R.id.imageRemove).performClick();
        edit.findViewById(R.id.imageNext).performClick();
        assertEquals("페이지가 부족합니다.\n4페이지를 모두 채워주세요.", dialogText());
        card(edit, 0).findViewById(R.id.imageRemove).performClick();
        // The last remaining card can't be removed.
        assertEquals("기본 페이지로 삭제하실수 없습니다.", ShadowToast.getTextOfLatestToast());
        card(edit, 0).findViewById(R.id.imagePlus).performClick();
        // Plus on the remaining card brings the count back to the full four.
        assertEquals(4, edit.selectedCount);
        // Empties a frame on the second card, whose page is 1.
        PhotoCardEditActivity.photoCards.get(1).images.set(0, null);
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        assertEquals("빈 사진틀이 있습니다.\n해당 페이지로 이동할까요?", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(500);
        // Confirming moves the editor to page 1, where the empty frame is.
        assertEquals(1, edit.currentPage);
    }

    /** Transparent cards: the quantities must add up to the option's card count, the last card stays, every frame wants its photo. */
    @Test
    public void transparentCardsAddUpToTheOption() throws Exception {
        CardEditActivity edit = TransparentPhotoCardJobTest.toEditor();
        card(edit, 0).findViewById(R.id.imagePlus).performClick();
        assertEquals("더 이상 페이지를 추가할수 없습니다.", ShadowToast.getTextOfLatestToast());
        card(edit, 1).findViewById(R.id.imageRemove).performClick();
        edit.findViewById(R.id.imageNext).performClick();
        // The same rule holds with the option's two cards.
        assertEquals("페이지가 부족합니다.\n2장을 모두 채워주세요.", dialogText());
        card(edit, 0).findViewById(R.id.imageRemove).performClick();
        assertEquals("기본 페이지로 삭제하실수 없습니다.", ShadowToast.getTextOfLatestToast());
        card(edit, 0).findViewById(R.id.imagePlus).performClick();
        assertEquals(2, edit.selectedCount);
        // Here an empty frame gets a dialog without the offer to move to its page.
        CardEditActivity.cardPages.get(0).photos.set(0, null);
        edit.findViewById(R.id.imageNext).performClick();
        AppHost.settle(3000);
        assertEquals("빈사진틀이 있습니다.\n사진을 모두 채워주세요.", dialogText());
    }

    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.txtContent));
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** The editor's bottom list's shown card at index, once the list has laid out. */
    private static View card(android.app.Activity edit, int index) {
        // Runs a frame first so the list's children exist before getChildAt is called.
        fenralix.app.galrilio.GalriLioSteps.frame();
        return ((android.view.ViewGroup) edit.findViewById(R.id.listBottom)).getChildAt(index);
    }
}
