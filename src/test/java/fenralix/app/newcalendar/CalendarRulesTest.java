package fenralix.app.newcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.calendar.CalPhotoSelectMainActivity;
import fenralix.app.calendar.CalendarCoverActivity;
import fenralix.app.calendar.CalendarSelectLargeActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_OptionSelectActivity;
import fenralix.app.FramesHost;

/**
 * The rules the calendar jobs rest on: the month pages' dates from the start month, the month count's pages and
 * price, the old calendar's check of its title.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class CalendarRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A calendar started in November runs month by month over the new year: each month page's grid is named after
     * its year and two-digit month, the closing page's after the next year (a start after June), and the photo
     * screen names the pages December, then January.
     */
    @Test
    public void monthPagesRunFromTheStartMonthIntoTheNextYear() throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(tmp.newFolder("photos"), 16, 12));
        home.new WebAppBridge().getClickData("calendar_make_8x6");
        CalendarDesignSelectActivity designs = AppHost.follow(2000);
        AppHost.settle(3000);
        FramesHost.row(designs.listView, 0).findViewById(R.id.btnTheme).performClick();
        CalendarOptionSelectActivity options = AppHost.follow(2000);
        options.findViewById(R.id.txtStartYearMonth).performClick();
        ViewGroup months = ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
        int november = 0;
        while (!text(months.getChildAt(november)).endsWith(" 11월")) november++;
        YearMonth start = YearMonth.of(Integer.parseInt(text(months.getChildAt(november)).substring(0, 4)), 11);
        months.getChildAt(november).performClick();
        AppHost.settle(100);
        options.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        CalendarSelectImageActivity photos = AppHost.follow(20000);
        Vector<CalendarPage> pages = CalendarSelectImageActivity.calendarPages;
        List<String> grids = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (CalendarPage page : pages) if (page.index == 9) grids.add(page.icons.get(0).fileName);
        for (int i = 0; i < 12; i++) expected.add(grid(start.plusMonths(i)));
        assertEquals(expected, grids);
        assertEquals("gridicon_simple_" + (start.getYear() + 1) + "_epilog.png", pages.lastElement().icons.get(0).fileName);
        photos.updatePageLabel(2);
        assertEquals("12월", photos.pageLabelText.getText().toString());
        photos.updatePageLabel(3);
        assertEquals("1월", photos.pageLabelText.getText().toString());
    }

    /**
     * The S8 calendar's month count: the choices run from the size's least to its most months, each month past
     * twelve adds its page price; fourteen months make two pages a month plus cover and closing page, the last
     * month thirteen months after the start, its grid fetched.
     */
    @Test
    public void s8MonthCountSetsThePriceAndTheMonthPages() throws Exception {
        CalendarS8_OptionSelectActivity options = s8Options("calendar_s8_make_8x6");
        options.findViewById(R.id.txtPage).performClick();
        ViewGroup counts = ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
        assertEquals(4, counts.getChildCount());
        assertEquals("15개월", ((TextView) counts.getChildAt(3).findViewById(R.id.tvSize)).getText().toString());
        assertEquals("(+2,000원)", ((TextView) counts.getChildAt(2).findViewById(R.id.tvInfo)).getText().toString());
        counts.getChildAt(2).performClick();
        AppHost.settle(100);
        assertEquals("14개월", ((TextView) options.findViewById(R.id.txtPage)).getText().toString());
        assertEquals("14,000원", ((TextView) options.findViewById(R.id.txtDiscountPrice)).getText().toString());
        YearMonth start = YearMonth.parse(options.startSetting.items.get(options.startMonthIndex).name);
        options.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        AppHost.follow(20000);
        Vector<CalendarPage> pages = CalendarSelectImageActivity.calendarPages;
        assertEquals(30, pages.size());
        String last = grid(start.plusMonths(13));
        assertEquals(last, pages.get(28).icons.get(0).fileName);
        assertTrue(new File(StoragePaths.calendarGridPath, last).exists());
    }

    /** The S8 size chooser takes the size picked, also the list's first when the calendar's own size is another. */
    @Test
    public void s8SizePickedIsTaken() throws Exception {
        CalendarS8_OptionSelectActivity options = s8Options("calendar_s8_make_11x8D");
        assertEquals("탁상 라지", ((TextView) options.findViewById(R.id.txtProductType)).getText().toString());
        options.findViewById(R.id.txtProductType).performClick();
        ViewGroup sizes = ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
        assertEquals("탁상 스탠다드", ((TextView) sizes.getChildAt(0).findViewById(R.id.tvSize)).getText().toString());
        sizes.getChildAt(0).findViewById(R.id.radioPaper).performClick();
        AppHost.settle(100);
        assertEquals("탁상 스탠다드", ((TextView) options.findViewById(R.id.txtProductType)).getText().toString());
        assertEquals("8x6", options.selectedSize.size);
    }

    /** The S8 calendar form turned off, its chooser opened again and closed by its X: no choice, no second notice. */
    @Test
    public void s8FormChooserClosedUnpickedChoosesNothing() throws Exception {
        CalendarS8_OptionSelectActivity options = s8Options("calendar_s8_make_8x6");
        options.findViewById(R.id.txtForm).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        AppHost.settle(100);
        assertEquals(0, options.formMode);
        int notices = ShadowToast.shownToastCount();
        options.findViewById(R.id.txtForm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        AppHost.settle(100);
        assertEquals(notices, ShadowToast.shownToastCount());
    }

    /** From the home menu's S8 code to the option screen of the first design listed. */
    private CalendarS8_OptionSelectActivity s8Options(String code) throws Exception {
        MainHomeActivity home = AppHost.home(AppHost.photos(tmp.newFolder("photos"), 16, 12));
        home.new WebAppBridge().getClickData(code);
        CalendarS8_DesignSelectActivity designs = AppHost.follow(2000);
        AppHost.settle(3000);
        FramesHost.row(designs.listView, 0).findViewById(R.id.btnTheme).performClick();
        CalendarS8_OptionSelectActivity options = AppHost.follow(2000);
        AppHost.settle(2000);
        return options;
    }

    /** The old calendar's cover title: an empty one and one over 25 letters are refused, emoji letters kept out. */
    @Test
    public void oldCalendarCoverTitleIsChecked() throws Exception {
        AppHost.home(AppHost.photos(tmp.newFolder("photos"), 800, 600, new int[16]));
        WebViewActivity web = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("TITLE", "").putExtra("URL", "https://app.photobook.example/service/main/main.asp"));
        web.new JsBridge().getClickData("calendar_make");
        CalendarSelectLargeActivity products = AppHost.follow(2000);
        AppHost.settle(1000);
        products.findViewById(R.id.btnGoEdit).performClick();
        CalPhotoSelectMainActivity photos = AppHost.open(AppHost.nextStarted(2000));
        AppHost.settle(2000);
        photos.galleryListLayout.getChildAt(0).performClick();
        photos.findViewById(R.id.btnAllSelect).performClick();
        AppHost.settle(500);
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.answer(products, photos);
        CalendarCoverActivity cover = AppHost.follow(2000);
        cover.findViewById(R.id.btnChangeTitle).performClick();
        assertEquals("제목을 입력해 주세요.", message());
        cover.titleEdit.setText("우리집의 열두 달 사진 달력, 이천이십칠년 판본!");
        cover.findViewById(R.id.btnChangeTitle).performClick();
        assertEquals("제목을 25자 이내로 입력해 주세요.", message());
        cover.titleEdit.setText("우리집\u2648");
        assertEquals("", cover.titleEdit.getText().toString());
        assertEquals("이모티콘 문자는 사용하실수 없습니다.", message());
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString();
    }

    private static String grid(YearMonth month) {
        return "gridicon_simple_month_" + month.format(DateTimeFormatter.ofPattern("yyyyMM")) + "B.png";
    }

    private static String text(android.view.View row) {
        return ((TextView) row.findViewById(R.id.tvSize)).getText().toString();
    }
}
