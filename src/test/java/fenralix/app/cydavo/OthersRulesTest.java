/*
 * Drives the app from its home screen with menu codes to check rules that the cydavo and
 * neighbouring jobs depend on: which case tab and price a menu code opens on, how many photos a
 * pack picker demands, and that a name sheet will not go on until it is full. Each test builds a
 * home activity with AppHost and fires a click code through its WebAppBridge. It then follows the
 * activity that code starts and waits with AppHost.settle before reading views. Refusals appear as
 * dialogs, which the message helper reads and then closes through their confirm button, so one
 * test can check several messages in a row.
 */
package fenralix.app.cydavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.cydavan.CydaVanSelectActivity;
import fenralix.app.vallalix.VallaLixEditActivity;
import fenralix.app.vallalix.VallaLixJobTest;
import fenralix.app.vallalix.VallaLixWriteActivity;
import fenralix.app.FramesHost;

/** The rules the part's jobs rest on: the case a menu code opens, the photos a pack needs, a full name sheet. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OthersRulesTest {

    /**
     * A fresh folder for the generated device photos, removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** case_tough_make opens the tough cases (the phone's tough price); the hard tab shows the hard case's. */
    @Test
    public void toughMenuOpensTheToughCases() throws Exception {
        // No photo folder is passed, because the case flow never picks a photo.
        MainHomeActivity home = AppHost.home(null);
        home.new WebAppBridge().getClickData("case_tough_make");
        // The menu code first shows a dialog, and its confirm button must be pressed before the
        // select screen starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CydaVanSelectActivity select = AppHost.follow(10000);
        AppHost.settle(2000);
        assertEquals("Galaxy S23", ((TextView) select.findViewById(R.id.txtSelPhone)).getText().toString());
        assertEquals("→14,400원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
        // Switching to the hard tab keeps the selected phone but swaps the price, so the same two
        // labels are read again after the click.
        select.findViewById(R.id.btnTabHard).performClick();
        assertEquals("Galaxy S23", ((TextView) select.findViewById(R.id.txtSelPhone)).getText().toString());
        assertEquals("→12,000원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
    }

    /** A 3x5 pack (the menu's first tab) takes 40 photos: its picker refuses none, or fewer, with the count asked. */
    @Test
    public void packPickerRefusesTooFewPhotos() throws Exception {
        // Only two 600x600 photos, red and blue, far short of the pack's 40, so the picker can be
        // made to refuse.
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 600, 600, Color.RED, Color.BLUE));
        home.new WebAppBridge().getClickData("cydavo_3x5_H_make");
        CydaVoThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(3000);
        ListView list = themes.findViewById(R.id.layoutList);
        // The theme's button is pressed twice: the first press starts its download, which gets
        // 5000 of settling, and the second press, once the theme is downloaded, opens the picker.
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        CydaVoSelectImageActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        // Next with nothing selected gives the empty-selection message.
        pick.findViewById(R.id.btnNext).performClick();
        assertEquals("사진을 선택해 주십시오.", message());
        // One photo tapped is still short of 40, so next now names the count the pack needs.
        AppHost.tap(pick.recyclerView, 1);
        pick.findViewById(R.id.btnNext).performClick();
        assertEquals("40장을 선택해 주십시오.", message());
        // The picker stays open after both refusals.
        assertFalse(pick.isFinishing());
    }

    /** Both soft pack codes open on the 3x5 tab, and every tab of both covers lists its theme; the soft 3x5 theme downloaded opens its photo picker. */
    @Test
    public void everyPackSizeListsAThemeThatOpensItsPicker() throws Exception {
        MainHomeActivity home = AppHost.home(null);
        CydaVoThemeMainActivity themes = null;
        // All four codes open from the same home, and themes keeps the screen of the last one; the
        // assertion in the loop shows that screen opens on its 3x5 tab, so the theme picked after
        // the loop is a soft 3x5 one.
        for (String code : new String[] {"cydavo_3x5_H_make", "cydavo_5x5_H_make", "cydavo_3x5_S_make", "cydavo_5x5_S_make"}) {
            home.new WebAppBridge().getClickData(code);
            themes = AppHost.follow(2000);
            AppHost.settle(3000);
            // The code is passed as the failure message, so a failing check names the menu code
            // that broke.
            assertEquals(code, "3x5", themes.sizeType);
            // Each tab gets 500 of settling before its list is counted, and each tab must list
            // exactly one theme.
            themes.findViewById(R.id.btnTabSquare).performClick();
            AppHost.settle(500);
            assertEquals(code, 1, ((ListView) themes.findViewById(R.id.layoutList)).getAdapter().getCount());
            themes.findViewById(R.id.btnTabPolaroid).performClick();
            AppHost.settle(500);
            assertEquals(code, 1, ((ListView) themes.findViewById(R.id.layoutList)).getAdapter().getCount());
        }
        ListView list = themes.findViewById(R.id.layoutList);
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        FramesHost.row(list, 0).findViewById(R.id.btnTheme).performClick();
        CydaVoSelectImageActivity pick = AppHost.follow(5000);
        // The picker receives its pack through the SEL_CONFIG extra, whose name joins size, kind
        // and theme with carets; IMG_COUNT carries the 40 photos a 3x5 pack takes.
        assertEquals("3x5^S^basic", ((app.cydavo.PackInfo) pick.getIntent().getSerializableExtra("SEL_CONFIG")).name);
        assertEquals(40, pick.getIntent().getIntExtra("IMG_COUNT", 0));
    }

    /** A name sheet goes on to its preview only once all its 33 cells are given to stickers. */
    @Test
    public void nameSheetGoesOnOnlyWhenFull() throws Exception {
        // The write screen is reached through VallaLixJobTest's helper, so this test shares that
        // set-up.
        VallaLixWriteActivity write = VallaLixJobTest.openWriteScreen();
        ((EditText) write.findViewById(R.id.et_name)).setText("하늘");
        write.findViewById(R.id.imageNext).performClick();
        VallaLixEditActivity edit = AppHost.follow(3000);
        AppHost.settle(2000);
        // Next on a fresh edit screen, before stickers fill all 33 cells, must be refused.
        edit.findViewById(R.id.imageNext).performClick();
        assertEquals("새 디자인을 추가하거나 수량을 조절하여 33개를 모두 편집해주세요.", message());
        // No activity may start within 500 after the refusal, so the preview is never opened.
        assertNull(AppHost.nextStarted(500));
    }

    /** The shown message's text; the message is then closed by its button. */
    private static String message() throws InterruptedException {
        // The text is read before the confirm press closes the dialog; inDialog is given 2000 to
        // find txtContent in it.
        String text = ((TextView) AppHost.inDialog(R.id.txtContent, 2000)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        return text;
    }
}
