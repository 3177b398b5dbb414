/*
 * Serializable project holding images, saved pages and layout settings, which buildPages turns
 * into BookPage objects. When the saved ProjectPage list has entries, buildPages rebuilds one
 * BookPage per entry. When it is empty, it lays the images out into new pages and appends copies
 * to pages, so later calls take the rebuild path. It then links style-10 text frames to the image
 * in the same group and writes their text back into the saved pages.
 */
package app.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Vector;

public class Project implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * The closing page takes images[pageLimit - 1], so this is one past the index of the last
     * image used.
     */
    public int pageLimit;
    public Vector<PlacedImage> images;
    public Vector<ProjectPage> pages;
    public int startIndex;
    public String title;
    public int margin;
    public String fontName;

    public String directory;
    public int width;
    public int height;
    public long createdTime;
    public int layoutType;
    public int itemCount;
    public boolean enabled;
    public String tag;
    public int selectedIndex;
    /** Cover kind the coupon screen checks (1 = the "HA" cover, else "HB"). */
    public int coverType;

    /**
     * Starts at 2016 by 2016 with layoutType 2, margin 1 and selectedIndex -1, and createdTime is
     * set to the current clock in milliseconds.
     */
    public Project() {
        this.startIndex = 0;
        this.title = "";
        this.margin = 1;
        this.fontName = "nanumgothic";
        this.images = new Vector<>();
        this.pages = new Vector<>();
        this.width = 2016;
        this.height = 2016;
        this.createdTime = System.currentTimeMillis();
        this.layoutType = 2;
        this.itemCount = 0;
        this.enabled = false;
        this.directory = "";
        this.tag = "";
        this.selectedIndex = -1;
    }

    /**
     * With useProjectTitle set, every rebuilt page uses the project title and the imageIndex
     * argument instead of its own name and imageIndex, and page numbering is turned on.
     */
    public Vector<BookPage> buildPages(Context context, int imageIndex, boolean preview, boolean useProjectTitle) {
        BookPage bookPage;
        Vector<BookPage> vector = new Vector<>();
        if (this.pages.size() > 0) {
            int pageNumber = 1;
            for (int i = 0; i < this.pages.size(); i++) {
                ProjectPage page = this.pages.get(i);
                String pageTitle;
                int pageImageIndex;
                if (useProjectTitle) {
                    pageTitle = this.title;
                    pageImageIndex = imageIndex;
                } else {
                    pageTitle = page.name;
                    pageImageIndex = page.imageIndex;
                }
                BookPage bookPage2 = new BookPage(context, page, this.layoutType, pageTitle, pageImageIndex, preview);
                // Only type-0 pages are numbered, and only with useProjectTitle. Between them, the
                // two checks subtract 11 whenever the count passes 11, whatever the layoutType, so
                // numbering runs 1 to 11 and then restarts: the 12th such page gets 1 and the 13th
                // gets 2.
                if (bookPage2.pageType == 0 && useProjectTitle) {
                    if (pageNumber > 11 && this.layoutType != 1) {
                        pageNumber -= 11;
                    }
                    if (pageNumber > 11 && this.layoutType == 1) {
                        pageNumber -= 11;
                    }
                    page.index = pageNumber;
                    bookPage2.reloadPage(context, pageNumber, this.title, this.margin);
                    pageNumber++;
                }
                if (bookPage2.pageType == 1) {
                    for (int j = 0; j < bookPage2.textFrames.size(); j++) {
                    }
                }
                vector.add(bookPage2);
            }
        } else {
            // Layouts below 10 get a type-1 page with image 0 and a type-2 page with image 1.
            // Layouts of 10 and up get only the type-1 page, built with width and height, and
            // image 1 is not placed.
            if (this.layoutType < 10) {
                BookPage bookPage3 = new BookPage(context, 1, this.layoutType, this.title, this.margin);
                bookPage3.images.add(this.images.get(0));
                vector.add(bookPage3);
                this.pages.add(bookPage3.copy());
                BookPage bookPage4 = new BookPage(context, 2, 0, true, this.title, this.margin, this.layoutType);
                bookPage4.images.add(this.images.get(1));
                vector.add(bookPage4);
                this.pages.add(bookPage4.copy());
                // Pages i = 1 to itemCount/2 - 1 each take images 2i and 2i+1; with itemCount 6
                // that is i = 1 and 2, using images 2 to 5. images must hold every index used here
                // and pageLimit - 1, or Vector.get throws.
                for (int i = 1; i < this.itemCount / 2; i++) {
                    BookPage bookPage5 = new BookPage(context, 0, i, true, this.title, this.margin, this.layoutType);
                    bookPage5.images.add(this.images.get(i * 2));
                    bookPage5.images.add(this.images.get((i * 2) + 1));
                    vector.add(bookPage5);
                    this.pages.add(bookPage5.copy());
                }
                bookPage = new BookPage(context, 3, 0, true, this.title, this.margin, this.layoutType);
            } else {
                BookPage bookPage6 = new BookPage(context, 1, this.layoutType, this.title, this.width, this.height);
                bookPage6.images.add(this.images.get(0));
                vector.add(bookPage6);
                this.pages.add(bookPage6.copy());
                for (int i = 1; i < this.itemCount / 2; i++) {
                    BookPage bookPage7 = new BookPage(context, 0, i, true, this.title, this.margin, this.layoutType);
                    bookPage7.images.add(this.images.get(i * 2));
                    bookPage7.images.add(this.images.get((i * 2) + 1));
                    vector.add(bookPage7);
                    this.pages.add(bookPage7.copy());
                }
                bookPage = new BookPage(context, 3, 0, true, this.title, this.margin, this.layoutType);
            }
            bookPage.images.add(this.images.get(this.pageLimit - 1));
            vector.add(bookPage);
            this.pages.add(bookPage.copy());
        }
        // In both branches pages has one entry per entry of vector, so index i addresses the
        // matching saved page.
        for (int i = 0; i < vector.size(); i++) {
            for (int j = 0; j < vector.get(i).textFrames.size(); j++) {
                BookPage.TextFrame textFrame = vector.get(i).textFrames.get(j);
                if (textFrame.style == 10) {
                    for (int k = 0; k < vector.get(i).imageFrames.size(); k++) {
                        // The k-th image is taken as the one in the k-th image frame. An empty
                        // text gets that image's label, and the text is copied to the saved page
                        // when that page has a j-th text.
                        if (vector.get(i).imageFrames.get(k).group.equals(textFrame.group)) {
                            if (vector.get(i).images.get(k) != null) {
                                String text = textFrame.text;
                                if (text == null || text.equals("")) {
                                    textFrame.text = vector.get(i).images.get(k).label;
                                }
                                Vector<ProjectPage> pageList = this.pages;
                                if (pageList != null && pageList.size() > 0 && this.pages.get(i).texts.size() > j) {
                                    this.pages.get(i).texts.get(j).text = textFrame.text;
                                }
                            }
                            // ✅ "해당 group 텍스트/이미지 매칭"은 성공/실패 여부와 상관없이 한 번만 처리 후 종료
                            break;
                        }
                    }
                }
            }
        }
        return vector;
    }
}
