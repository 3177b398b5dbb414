/*
 * Stores a calendar project and turns it into the page objects the editor shows. For a saved
 * project, buildPages rebuilds one page per stored CalendarPage after nulling photos whose files
 * are gone; for a new project it generates a first page, the month pages and a closing page,
 * recording each one as it goes. pages and photoGroups are kept index-aligned, so entry i of each
 * describes the same page, and generation rewrites itemCount, startYear and endYear.
 */
package app.calendar.ui;

import android.content.Context;

import app.render.PageRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import fenralix.app.newcalendar.CalendarTheme;

public class CalendarProject implements Serializable {
    public int cardType;
    public String category;
    public long createdAt;
    public int currentMonth;
    public int currentYear;
    public int endYear;
    public String fontName;
    public long lastModified;
    public String memo;
    public String mode;
    public String name;
    public String outputName;
    public int pageCount;
    public Vector<CalendarPage> pages;
    public Vector<PhotoEdit> photos;
    public ArrayList<ArrayList<PhotoEdit>> photoGroups;
    public int startYear;
    public String templateCode;
    public int itemCount;
    public int highlight;
    public CalendarTheme settings;
    public int style;
    public int layout;
    
    public CalendarProject() {
        this.memo = "";
        this.settings = new CalendarTheme();
        this.category = "";
        this.mode = "";
        this.fontName = "nanumgothic";
        this.lastModified = 0L;
        this.photos = new Vector<PhotoEdit>();
        this.photoGroups = new ArrayList<ArrayList<PhotoEdit>>();
        this.pages = new Vector<CalendarPage>();
        this.startYear = 2017;
        this.endYear = 2017;
        this.currentYear = 2016;
        this.currentMonth = 11;
        this.highlight = 1;
        this.createdAt = System.currentTimeMillis();
        this.cardType = 21;
        this.itemCount = 0;
        this.lastModified = 0L;
        // These later assignments win: a new project starts in month 1 of the device's current
        // year, and the years set above are recomputed by buildPages when it generates pages.
        this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
        this.currentMonth = 1;
        this.templateCode = "";
    }
    
    public Vector<fenralix.app.newcalendar.CalendarPage> buildPages(final Context context, final boolean restorePhotos) {
        int i = 0;
        final Vector<fenralix.app.newcalendar.CalendarPage> vector = new Vector<fenralix.app.newcalendar.CalendarPage>();
        if (this.pages.size() > 0) {
            // Missing files are replaced with null rather than removed, so the positions of the
            // remaining photos do not shift.
            for (int j = 0; j < this.photos.size(); ++j) {
                if (this.photos.get(j) != null && !this.photos.get(j).fileExists()) {
                    this.photos.set(j, null);
                }
            }
            while (i < this.pages.size()) {
                for (int k = 0; k < this.pages.get(i).photos.size(); ++k) {
                    if (this.pages.get(i).photos.get(k) != null && !this.pages.get(i).photos.get(k).fileExists()) {
                        this.pages.get(i).photos.set(k, null);
                        // photoGroups.get(i) must hold at least as many entries as the page's
                        // photo list; the null keeps the saved group in step with the page.
                        this.photoGroups.get(i).set(k, null);
                    }
                }
                final fenralix.app.newcalendar.CalendarPage pageImages = new fenralix.app.newcalendar.CalendarPage(context, this.pages.get(i), this.cardType, this.settings, restorePhotos);
                // The saved group replaces the page's photos whenever restorePhotos is set or the
                // counts differ; for example, a page built with three photo slots but a saved
                // group of two ends up with exactly those two entries, nulls included.
                if (restorePhotos || pageImages.photos.size() != this.photoGroups.get(i).size()) {
                    pageImages.photos.clear();
                    for (int l = 0; l < this.photoGroups.get(i).size(); ++l) {
                        pageImages.photos.add(this.photoGroups.get(i).get(l));
                    }
                    // Only for template S8 are the controls shown when highlight is above zero;
                    // highlight starts at 1 in the constructor.
                    if (this.templateCode != null && this.templateCode.equals("S8")) {
                        if (this.highlight > 0) {
                            pageImages.showControls = true;
                        }
                        else {
                            pageImages.showControls = false;
                        }
                    }
                }
                vector.add(pageImages);
                ++i;
            }
        }
        else {
            // Months after June move the calendar to the following year: with currentYear Y and
            // currentMonth 7, startYear and endYear both become Y+1, while month 6 keeps them at
            // Y.
            if (this.currentMonth > 6) {
                this.startYear = this.currentYear + 1;
                this.endYear = this.currentYear + 1;
            }
            else {
                this.startYear = this.currentYear;
                this.endYear = this.currentYear;
            }
            this.itemCount = 0;
            // Type 1 is the first page, built with the year range; itemCount is reset above and
            // then sums the image frames of every generated page.
            final fenralix.app.newcalendar.CalendarPage pageImages2 = new fenralix.app.newcalendar.CalendarPage(context, 1, this.cardType, this.settings, this.startYear, this.endYear);
            this.itemCount += pageImages2.imageFrames.size();
            vector.add(pageImages2);
            this.pages.add(pageImages2.toPageData());
            // Each generated page goes into the returned vector, into pages, and into photoGroups
            // as a new list copied from its photos, keeping all three aligned.
            this.photoGroups.add(new ArrayList<PhotoEdit>(pageImages2.photos));
            // n and l are the year and month cursor, starting from currentYear and currentMonth
            // rather than startYear; n2 counts the month pages generated so far.
            int n = this.currentYear;
            int l = this.currentMonth;
            int n2 = 0;
            int n3;
            while (true) {
                // Single mode, or an editor page string containing S, gives one type 9 page per
                // month; otherwise each month gets a type 8 page followed by a type 9 page, and
                // the counter rises by two.
                if (this.mode.equals("single") || PageRenderer.getEditorPage(context, this.cardType).contains("S")) {
                    final fenralix.app.newcalendar.CalendarPage pageImages3 = new fenralix.app.newcalendar.CalendarPage(context, 9, this.settings, this.cardType, n, l);
                    this.itemCount += pageImages3.imageFrames.size();
                    if (this.templateCode != null && this.templateCode.equals("S8")) {
                        if (this.highlight > 0) {
                            pageImages3.showControls = true;
                        }
                        else {
                            pageImages3.showControls = false;
                        }
                    }
                    vector.add(pageImages3);
                    this.pages.add(pageImages3.toPageData());
                    this.photoGroups.add(new ArrayList<PhotoEdit>(pageImages3.photos));
                    n3 = n2 + 1;
                }
                else {
                    final fenralix.app.newcalendar.CalendarPage pageImages4 = new fenralix.app.newcalendar.CalendarPage(context, 8, this.settings, this.cardType, n, l);
                    this.itemCount += pageImages4.imageFrames.size();
                    if (this.templateCode != null && this.templateCode.equals("S8")) {
                        if (this.highlight > 0) {
                            pageImages4.showControls = true;
                        }
                        else {
                            pageImages4.showControls = false;
                        }
                    }
                    vector.add(pageImages4);
                    this.pages.add(pageImages4.toPageData());
                    this.photoGroups.add(new ArrayList<PhotoEdit>(pageImages4.photos));
                    ++n2;
                    final fenralix.app.newcalendar.CalendarPage pageImages5 = new fenralix.app.newcalendar.CalendarPage(context, 9, this.settings, this.cardType, n, l);
                    this.itemCount += pageImages5.imageFrames.size();
                    if (this.templateCode != null && this.templateCode.equals("S8")) {
                        if (this.highlight > 0) {
                            pageImages5.showControls = true;
                        }
                        else {
                            pageImages5.showControls = false;
                        }
                    }
                    vector.add(pageImages5);
                    this.pages.add(pageImages5.toPageData());
                    this.photoGroups.add(new ArrayList<PhotoEdit>(pageImages5.photos));
                    n3 = n2 + 1;
                }
                // After month 12 the cursor wraps to month 1 of the next year.
                if (++l == 13) {
                    l = 1;
                    ++n;
                }
                n2 = n3;
                // The check follows the body, so at least one month is always generated, and two
                // slots are left for the first and last pages: with pageCount 14, single mode
                // makes 12 month pages and the two-page layout makes 6 months of 2 pages each.
                if (n3 >= this.pageCount - 2) {
                    break;
                }
            }
            // Type 3 closes the calendar and uses the same year range as the first page.
            final fenralix.app.newcalendar.CalendarPage pageImages6 = new fenralix.app.newcalendar.CalendarPage(context, 3, this.cardType, this.settings, this.startYear, this.endYear);
            this.itemCount += pageImages6.imageFrames.size();
            if (this.templateCode != null && this.templateCode.equals("S8")) {
                if (this.highlight > 0) {
                    pageImages6.showControls = true;
                }
                else {
                    pageImages6.showControls = false;
                }
            }
            vector.add(pageImages6);
            this.pages.add(pageImages6.toPageData());
            this.photoGroups.add(new ArrayList<PhotoEdit>(pageImages6.photos));
        }
        return vector;
    }
}
