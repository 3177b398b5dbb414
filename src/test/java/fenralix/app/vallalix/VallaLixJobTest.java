/*
 * Tests the 39x13 name sticker job under Robolectric with native graphics. openWriteScreen opens
 * the design list from the home screen's web bridge, with no photos, and clicks the first design.
 * openEditScreen types a name on that write screen and moves on to the edit screen. One test fills
 * the sheet and reaches the cart, one adds and then removes a design in the bottom strip, and one
 * checks the write screen's refusals and their toasts.
 */
package fenralix.app.vallalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.webianks.library.scroll_choice.ScrollChoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.FramesHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.utils.HorizontalListView;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VallaLixJobTest {

    /** vallalix_make_39x13: the server's 39x13 name sticker, a name written, the sheet filled, the sticker in the cart. */
    @Test
    public void nameStickerGoesToTheCart() throws Exception {
        VallaLixEditActivity edit = openEditScreen("하늘");
        // the sheet's 33 cells: this sticker's count picked in the chooser that its plus opens
        edit.findViewById(R.id.imagePlus).performClick();
        ScrollChoice counts = edit.findViewById(R.id.sc_vallalix_count);
        // The chooser's rows count from 0, so row 32 is the 33rd; that matches the text 33 that is
        // asserted below.
        AppHost.tap(counts, FramesHost.row(counts, 32)); // the list scrolled to 33, and its row tapped
        AppHost.settle(500);
        // The mask is clicked before txtSelectedNo is read, so the check below sees the count only
        // after that click.
        edit.findViewById(R.id.layout_scrollchoice_mask).performClick();
        assertEquals("33", ((TextView) edit.findViewById(R.id.txtSelectedNo)).getText().toString());
        edit.findViewById(R.id.imageNext).performClick();
        VallaLixPreviewActivity preview = AppHost.follow(3000);
        AppHost.settle(2000);
        preview.findViewById(R.id.btnSave).performClick();
        CartActivity cart = AppHost.follow(5000);
        // its cart line: the product's name and its price
        assertEquals("네임스티커 4,000원", AppHost.cartLine(cart));
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        // There must be one cart item, with product type 27 for this sticker.
        assertEquals(27, cart.items.get(0).productType);
    }

    /** A design added and then deleted again from the strip: the write button opens the sticker that is left. */
    @Test
    public void deletedLastDesignLeavesTheOneBeforeIt() throws Exception {
        VallaLixEditActivity edit = openEditScreen("하늘");
        // This adds a second design, so the strip's child at index 1 is the new one whose remove
        // button is clicked next.
        edit.findViewById(R.id.layoutNewCard).performClick();
        AppHost.settle(1000);
        HorizontalListView strip = edit.findViewById(R.id.listBottom);
        strip.getChildAt(1).findViewById(R.id.imageRemove).performClick();
        AppHost.settle(1000);
        // After the removal, the write button must open a write screen that still shows the first
        // design's name, 하늘.
        edit.findViewById(R.id.imageWrite).performClick();
        VallaLixWriteActivity again = AppHost.follow(3000);
        assertEquals("하늘", ((EditText) again.findViewById(R.id.et_name)).getText().toString());
    }

    /** The name is refused past the design's limit (4 letters) and in letters other than Korean, English and digits. */
    @Test
    public void nameOverItsLimitOrInOtherLettersIsRefused() throws Exception {
        VallaLixWriteActivity write = openWriteScreen();
        ((EditText) write.findViewById(R.id.et_name)).setText("하늘바다별");
        // Five letters against the design's limit of four must give the length toast.
        write.findViewById(R.id.imageNext).performClick();
        assertEquals("이름은 최대 4자까지 입력 가능합니다.", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.et_name)).setText("日本");
        // Two letters are within the limit, so only the letter check can refuse them, with the
        // second toast.
        write.findViewById(R.id.imageNext).performClick();
        assertEquals("한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", ShadowToast.getTextOfLatestToast());
        // Neither refusal may start a screen: nothing may be started within 500.
        assertNull(AppHost.nextStarted(500));
    }

    /** From the menu through the write screen, the name written, to the edit screen. */
    private static VallaLixEditActivity openEditScreen(String name) throws Exception {
        VallaLixWriteActivity write = openWriteScreen();
        ((EditText) write.findViewById(R.id.et_name)).setText(name);
        write.findViewById(R.id.imageNext).performClick();
        VallaLixEditActivity edit = AppHost.follow(3000);
        AppHost.settle(2000);
        return edit;
    }

    /** From the menu to the write screen of the server's first 39x13 design. */
    public static VallaLixWriteActivity openWriteScreen() throws Exception {
        // null is passed where the photo jobs pass a photo folder.
        MainHomeActivity home = AppHost.home(null);
        home.new WebAppBridge().getClickData("vallalix_make_39x13");
        VallaLixSizeLayoutActivity sizes = AppHost.follow(2000);
        AppHost.settle(3000);
        RecyclerView list = sizes.findViewById(R.id.listDesign);
        // A RecyclerView has no child views until it is measured and laid out; forcing a 1080 by
        // 1920 layout makes getChildAt(0) below return the first design's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        VallaLixWriteActivity write = AppHost.follow(3000);
        AppHost.settle(2000);
        return write;
    }
}
