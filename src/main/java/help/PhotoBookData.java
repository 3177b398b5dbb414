/*
 * Holds the serializable state of one photo book: size, margins, text, styles and the stored
 * pages, plus pageItemGroups, which keeps for each page the photos it was made with. buildPages
 * and rebuildPages turn the stored pages into PhotoBookPage objects. When no pages are stored,
 * both first create a fresh set and record its page data, so later calls take the restore path.
 * pages and pageItemGroups are read by the same index and must stay aligned. The two methods
 * differ only in the number passed to each page.
 */
package help;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.model.PlacedImage;
import fenralix.app.galrilio.BookData;
import fenralix.app.newphotobook.PhotoBookPage;

public class PhotoBookData implements Serializable {

    public long createTime;
    public boolean doubleSided;
    public long lastEditTime = 0l;
    public float marginBottom;
    public float marginLeft;
    public float marginRight;
    public float marginTop;
    public float sizeWidth;
    public ArrayList<ArrayList<PlacedImage>> pageItemGroups = new ArrayList();
    public String paperSize = "9mm";
    public int pagesPerSpread = 3;
    public String title = "";
    public String subtitle = "";
    public String coverText = "";
    public String backText = "";
    public BookData coverStyle = new BookData();
    public BookData innerStyle = new BookData();
    public String backCoverImage = "";
    public boolean bindingEnabled = false;
    public int coverPageCount = 0;
    public String fontName = "nanumgothic";
    public Vector<PlacedImage> imageItems = new Vector<>();
    public int maxPages = 16;
    public int currentPageIndex = 0;
    public Vector<PhotoPageData> pages = new Vector<>();
    public String fileName = "";
    /** Cart line shown when the book has no title, and whether the book was made with Airo auto edit. */
    public String defaultTitle = "";
    public boolean useAiro = false;

    /**
     * createTime is the construction time in epoch milliseconds.
     */
    public PhotoBookData() {
        this.createTime = System.currentTimeMillis();
    }

    public Vector<PhotoBookPage> buildPages(Context context, boolean recalculate) {
        Vector<PhotoBookPage> result = new Vector<>();
        // With no stored pages, a new book is built from type code 1, then 2, then (maxPages / 2)
        // - 1 pages of code 7 numbered from 1, then code 3. With maxPages 16 that is 1 + 1 + 7 + 1
        // = 10 pages.
        if (this.pages.size() <= 0) {
            // coverPageCount is reset here and then adds up the image frames of every page created
            // below, not only the first two.
            this.coverPageCount = 0;
            PhotoBookPage coverPage = new PhotoBookPage(context, 1, this.pagesPerSpread, this.coverStyle, this.fileName);
            this.coverPageCount += coverPage.imageFrames.size();
            result.add(coverPage);
            // Each new page's data is appended to pages as the page is made, so pages and the
            // returned vector have the same order.
            this.pages.add(coverPage.toPageData());
            PhotoBookPage backCover = new PhotoBookPage(context, 2, this.pagesPerSpread, this.coverStyle);
            this.coverPageCount += backCover.imageFrames.size();
            result.add(backCover);
            this.pages.add(backCover.toPageData());
            for (int i = 0; i < (this.maxPages / 2) - 1; i++) {
                PhotoBookPage interior = new PhotoBookPage(context, 7, this.coverStyle, this.pagesPerSpread, i + 1);
                this.coverPageCount += interior.imageFrames.size();
                result.add(interior);
                this.pages.add(interior.toPageData());
            }
            PhotoBookPage blankPage = new PhotoBookPage(context, 3, this.pagesPerSpread, this.coverStyle);
            this.coverPageCount += blankPage.imageFrames.size();
            result.add(blankPage);
            this.pages.add(blankPage.toPageData());
            // Starting at the current size tops pageItemGroups up with one copy of each new page's
            // item list and leaves existing groups untouched. The restore path reads
            // pageItemGroups.get(j) and needs an entry for every page.
            for (int j = this.pageItemGroups.size(); j < this.pages.size(); j++) {
                this.pageItemGroups.add(new ArrayList<PlacedImage>(this.pages.get(j).items));
            }
        } else {
            // On the restore path, items whose exists() is false are set to null instead of being
            // removed. This keeps the indices used by pages and pageItemGroups the same.
            for (int i = 0; i < this.imageItems.size(); i++) {
                PlacedImage imgItem = this.imageItems.get(i);
                if (imgItem != null && !imgItem.exists()) {
                    this.imageItems.set(i, null);
                }
            }
            for (int j = 0; j < this.pages.size(); j++) {
                for (int k = 0; k < this.pages.get(j).items.size(); k++) {
                    if (this.pages.get(j).items.get(k) != null && !this.pages.get(j).items.get(k).exists()) {
                        this.pages.get(j).items.set(k, null);
                        // A page's item group holds the photos it was made with, so a photo added
                        // later has no entry there.
                        if (k < this.pageItemGroups.get(j).size()) this.pageItemGroups.get(j).set(k, null);
                    }
                }
                PhotoBookPage restored = new PhotoBookPage(context, this.pages.get(j), this.pagesPerSpread, this.coverStyle, recalculate, j + 1);
                // When recalculate is set, the page's original photos from pageItemGroups are
                // appended to restored.items after the page is built from its stored data.
                if (recalculate) {
                    for (int l = 0; l < this.pageItemGroups.get(j).size(); l++) {
                        restored.items.add(this.pageItemGroups.get(j).get(l));
                    }
                }
                result.add(restored);
            }
        }
        return result;
    }

    public Vector<PhotoBookPage> rebuildPages(Context context, boolean recalculate) {
        Vector<PhotoBookPage> result = new Vector<>();
        // The restore here is the same as in buildPages except for the page number below.
        if (this.pages.size() > 0) {
            for (int i = 0; i < this.imageItems.size(); i++) {
                PlacedImage imgItem = this.imageItems.get(i);
                if (imgItem != null && !imgItem.exists()) {
                    this.imageItems.set(i, null);
                }
            }
            for (int j = 0; j < this.pages.size(); j++) {
                if (this.pages.get(j).items.size() > 0) {
                    for (int k = 0; k < this.pages.get(j).items.size(); k++) {
                        if (this.pages.get(j).items.get(k) != null && !this.pages.get(j).items.get(k).exists()) {
                            this.pages.get(j).items.set(k, null);
                            if (k < this.pageItemGroups.get(j).size()) this.pageItemGroups.get(j).set(k, null);
                        }
                    }
                }
                // Page numbers cycle through 1 to 11: j = 1 gives 0, which becomes 11; j = 2 gives
                // 1; j = 12 gives 11; and j = 13 gives 1 again.
                int pageNum = (j - 1) % 11;
                if (pageNum == 0) {
                    pageNum = 11;
                }
                PhotoBookPage restored = new PhotoBookPage(context, this.pages.get(j), this.pagesPerSpread, this.coverStyle, recalculate, pageNum);
                if (recalculate) {
                    for (int l = 0; l < this.pageItemGroups.get(j).size(); l++) {
                        restored.items.add(this.pageItemGroups.get(j).get(l));
                    }
                }
                result.add(restored);
            }
        } else {
            this.coverPageCount = 0;
            PhotoBookPage coverPage = new PhotoBookPage(context, 1, this.pagesPerSpread, this.coverStyle, this.fileName);
            this.coverPageCount += coverPage.imageFrames.size();
            result.add(coverPage);
            this.pages.add(coverPage.toPageData());
            PhotoBookPage backCover = new PhotoBookPage(context, 2, this.pagesPerSpread, this.coverStyle);
            this.coverPageCount += backCover.imageFrames.size();
            result.add(backCover);
            this.pages.add(backCover.toPageData());
            for (int i = 0; i < (this.maxPages / 2) - 1; i++) {
                // Interior numbers also cycle: i = 0 to 10 give 1 to 11 and i = 11 gives 1. With
                // maxPages 16 only 1 to 7 are used.
                int interiorNum = (i % 11) + 1;
                PhotoBookPage interior = new PhotoBookPage(context, 7, this.coverStyle, this.pagesPerSpread, interiorNum);
                this.coverPageCount += interior.imageFrames.size();
                result.add(interior);
                this.pages.add(interior.toPageData());
            }
            PhotoBookPage blankPage = new PhotoBookPage(context, 3, this.pagesPerSpread, this.coverStyle);
            this.coverPageCount += blankPage.imageFrames.size();
            result.add(blankPage);
            this.pages.add(blankPage.toPageData());
            // As in buildPages, pageItemGroups gains one item-list copy per new page so that the
            // restore branch can index it.
            for (int j = this.pageItemGroups.size(); j < this.pages.size(); j++) {
                this.pageItemGroups.add(new ArrayList<PlacedImage>(this.pages.get(j).items));
            }
        }
        return result;
    }
}
