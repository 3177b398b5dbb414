/*
 * Keeps every calendar setting in static fields, so all code reads one shared copy and each new
 * instance overwrites it from the current date. The constructor must run before any field is read,
 * and until then the ints are 0 and the lists empty. It builds the start month choices first and
 * derives the cover years from them. Then it builds the two bundled themes and points the combined
 * lists at them.
 */
package app.catalog3;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import app.model.CalendarTheme;
import app.model.DateStamp;

/**
 * Shared settings of the (old) photo calendar: the month range a calendar covers, the start
 * months a user can pick, the start years that name the cover and last page files, and the theme
 * lists. A calendar runs 12 + 3 months: from (startYear, startMonth) to endMonth + 14 of endYear, so page files are
 * named by year and two-digit month slot (page_YYYYMM). Creating an instance fills the values
 * from the current date and lists the two themes bundled with the app (CalendarTheme
 * isBundledTheme/getXmlUrl): desk sd_app_animal for the standard (11) calendar and mini
 * mn_app_simple for the mini (33) one.
 */
public class CalendarConfig {

    public static int currentYear;
    public static int currentMonth;
    public static int defaultYear;
    public static int defaultMonth;

    public static int startYear;
    public static int startMonth;
    public static int endYear;
    public static int endMonth;

    // the same range as page file name parts: year (page) and month (slot)
    public static int startPage;
    public static int startSlot;
    public static int endPage;
    public static int endOffset;
    public static int endSlotOffset;

    public static ArrayList<DateStamp> dateStamps = new ArrayList<DateStamp>();

    public static ArrayList<Integer> coverIndexes = new ArrayList<Integer>();
    public static ArrayList<Integer> prologIndexes = new ArrayList<Integer>();
    public static ArrayList<Integer> coverPages = new ArrayList<Integer>();
    public static ArrayList<Integer> prologPages = new ArrayList<Integer>();
    public static ArrayList<Integer> interiorPages = new ArrayList<Integer>();

    public static ArrayList<CalendarTheme> themes = new ArrayList<CalendarTheme>();
    public static ArrayList<CalendarTheme> themeList = new ArrayList<CalendarTheme>();
    public static ArrayList<CalendarTheme> coverThemes = new ArrayList<CalendarTheme>();
    public static ArrayList<CalendarTheme> pageThemes = new ArrayList<CalendarTheme>();
    public static ArrayList<CalendarTheme> deskThemes = new ArrayList<CalendarTheme>();
    public static ArrayList<CalendarTheme> miniThemes = new ArrayList<CalendarTheme>();

    public CalendarConfig(Context context) {
        Calendar now = Calendar.getInstance();
        currentYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the + 1 to get 1 to 12.
        currentMonth = now.get(Calendar.MONTH) + 1;

        // a calendar starts with the current month by default
        defaultYear = currentYear;
        defaultMonth = currentMonth;
        startYear = currentYear;
        startMonth = currentMonth;
        endYear = startYear;
        endMonth = startMonth;
        startPage = startYear;
        startSlot = startMonth;
        endPage = endYear;
        endOffset = endMonth;
        endSlotOffset = endMonth;

        // the next twelve months can be chosen as start month
        dateStamps.clear();
        for (int i = 0; i < 12; i++) {
            DateStamp stamp = new DateStamp();
            int month = startMonth + i;
            // Month numbers past 12 roll into the next year. Starting in month 11, i = 2 gives
            // month 13, which becomes month 1 of the following year.
            stamp.year = startYear + (month - 1) / 12;
            stamp.month = (month - 1) % 12 + 1;
            stamp.startYear = stamp.year;
            // Each choice spans into the year after its start year.
            stamp.endYear = stamp.year + 1;
            dateStamps.add(stamp);
        }

        // the cover and last page files are named after a calendar's start year (PageTemplate's cover_/epliog_)
        coverIndexes.clear();
        prologIndexes.clear();
        for (DateStamp stamp : dateStamps) {
            // Duplicates are skipped, so the twelve choices give one year when the range starts in
            // January and two otherwise.
            if (!coverIndexes.contains(stamp.startYear)) coverIndexes.add(stamp.startYear);
        }
        prologIndexes.addAll(coverIndexes);
        coverPages.clear();
        coverPages.add(1);
        prologPages.clear();
        prologPages.add(1);

        CalendarTheme desk = bundledTheme(context, "desk", "sd_app_animal");
        CalendarTheme mini = bundledTheme(context, "mini", "mn_app_simple");
        deskThemes.clear();
        deskThemes.add(desk);
        miniThemes.clear();
        miniThemes.add(mini);
        // These assignments share the list objects rather than copying them. A later change to
        // deskThemes also shows in coverThemes, and the same holds for pageThemes and themeList.
        coverThemes = deskThemes;
        pageThemes = miniThemes;
        themes.clear();
        themes.add(desk);
        themes.add(mini);
        themeList = themes;
    }

    /** A bundled theme; its page files are downloaded from its fixed xml folder. */
    public static CalendarTheme bundledTheme(Context context, String category, String packageName) {
        CalendarTheme theme = new CalendarTheme();
        theme.category = category;
        theme.packageName = packageName;
        // themeName repeats the package name, so the two bundled themes are named by their package
        // names.
        theme.themeName = packageName;
        theme.thumbPath = theme.getXmlUrl(context);
        // the app installs version 2 of the bundled themes (CalendarThemeDb.populateDefaults), which holds no page
        // of the months now offered: the server's version, with them, is newer and is downloaded before use
        theme.mode = 3;
        // its backgrounds and icons lie beside its page files
        theme.iconPath = theme.thumbPath;
        theme.previewPath = theme.thumbPath;
        return theme;
    }
}
