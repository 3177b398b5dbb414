/*
 * Holds the serializable state of one photo book: its spreads, the images placed in each spread's
 * slots, and the cover, design, paper and print choices its screens fill in. createPageViews turns
 * this into one PageLayout per spread. On a book with no spreads it first builds a default
 * sequence and stores it back into pageSpreads, so later calls take the rebuilding path.
 * PageRenderer.isSpecialCover(version) chooses between the special-cover and plain sequences.
 */
package app.galrilio.ui;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.PageLayout;
import app.render.PageRenderer;

public class Book implements Serializable {
    /**
     * Spreads in page order; createPageViews builds one layout per entry, and fills this list
     * itself when it is empty.
     */
    public Vector<PageSpread> pageSpreads = new Vector<>();

    public ArrayList<PageItem> pageItems = new ArrayList<>();

    public int columnCount = 2;

    /**
     * Creation timestamp.
     */
    public long createdAt = System.currentTimeMillis();

    public int bookId = 0;
    public int version = 1;

    public String templateName = "";
    public String extraInfo = "";

    public String coverTitle = "";
    public String coverSubtitle = "";
    public String coverAuthor = "";

    public String designName = "";
    public String backgroundName = "";
    public String frameName = "";
    public String borderName = "";
    public String stickerName = "";
    public String paperName = "";
    public String paperCode = "";

    public BookData bookData = new BookData();

    public String paperUnit = "9mm";

    public String fontFace = "nanumgothic";

    public long updatedAt = 0L;
    public String storageKey = "";

    /**
     * Sets how many inner spreads the default build makes: maxPages / 2 for a plain book, maxPages
     * / 2 - 1 for a special cover.
     */
    public int maxPages = 16;
    /**
     * Sum of the image frames of the layouts made by the default build; it restarts at zero each
     * time that build runs.
     */
    public int slotCount = 0;
    public int selectedCount = 0;

    /**
     * Images of the book; createPageViews nulls an entry whose file is gone instead of removing
     * it, so positions stay the same.
     */
    public Vector<PageImage> pageImages = new Vector();

    /**
     * One row per spread and one entry per slot, null for an empty slot; row i belongs to
     * pageSpreads entry i.
     */
    public ArrayList<ArrayList<PageImage>> pageImageGrid = new ArrayList<>();

    public BookData templateBook = new BookData();

    public DesignCatalog designCatalog = new DesignCatalog();

    public float ratio;

    public String bookName = "";

    public String memo = "";

    /**
     * Design data chosen for the cover and inner pages, and the catalogs and book data the
     * settings screen switches between.
     */
    public BookData coverBook, coverData, selectedBook, coverDesign, innerDesign, design;

    public BookData sourceBookData, leatherBookData, hardBookData;

    public DesignCatalog catalog, leatherCover, leatherData;

    public String styleName = "", selectedStyle = "", designCode = "", groupId = "";

    public String coverId = "", imageName = "", decoFile = "", folder = "";

    /**
     * Book and layout keys that special covers use in their icon file names.
     */
    public String bookKey = "", layoutKey = "";

    public String innerDesignCode = "", coverDesignCode = "";

    public String groupName = "", thumbnailName = "", coverGroupName = "", coverGroupThumbnail = "";

    public String coverColor = "", coverImage = "", coverStyle = "", fontStyle = "";

    /**
     * Cover icon numbering and size, filled in from the first cover icon that is drawn.
     */
    public String coverNumber = "0", coverSuffix = "", pageNumber = "0";

    public String sourceWidth = "", sourceHeight = "";

    public int bookType = 0;

    public int layoutMode = 0;

    public int paperInfo = 0;

    public Vector<PageSpread> extraPages = new Vector<>();

    /**
     * Print options the payment page lists for the book (coating index into StoragePaths.glossyOptions,
     * cover option 1 for a soft cover, the pro book's logo position, leather and foil); the book's
     * screens set none of them, so the defaults show.
     */
    public int coating = 0, coverOption = 0;

    public String logoPosition = "", leatherColor = "", foilColor = "", foilText = "";

    public Book() {
        storageKey = "";
        updatedAt = 0L;
    }

    /**
     * With spreads present it clears images whose files are gone, then rebuilds each spread's
     * layout and, only when enabled, fills the layout's image list from the matching grid row.
     * With no spreads it builds the default sequence, adds its frames to slotCount and appends
     * each layout as a spread.
     */
    public Vector<PageLayout> createPageViews(Context context, boolean enabled) {
        Vector<PageLayout> pageViews = new Vector<PageLayout>();
        if (pageSpreads.size() > 0) {
            // A spread without a grid row gets an empty one, one entry per spread image.
            while (pageImageGrid.size() < pageSpreads.size()) {
                ArrayList<PageImage> row = new ArrayList<>();
                // pageImageGrid.size() is the index the new row will take, so the row gets as many
                // nulls as that spread has images.
                for (int n = 0; n < pageSpreads.get(pageImageGrid.size()).images.size(); n++) {
                    row.add(null);
                }
                pageImageGrid.add(row);
            }
            for (int j = 0; j < pageImages.size(); j++) {
                if (pageImages.get(j) != null && !pageImages.get(j).exists()) {
                    pageImages.set(j, null);
                }
            }

            for (int i = 0; i < pageSpreads.size(); i++) {
                for (int j = 0; j < pageSpreads.get(i).images.size(); j++) {
                    // A missing file is cleared in the spread and at the same position in its grid
                    // row, keeping both in step.
                    if (pageSpreads.get(i).images.get(j) != null && !pageSpreads.get(i).images.get(j).exists()) {
                        pageSpreads.get(i).images.set(j, null);
                        pageImageGrid.get(i).set(j, null);
                    }
                }

                PageLayout bp;
                // Cycles through 14 layout indexes for special covers and 8 otherwise; plain
                // spread 9 gets 9 % 8 = 1, special spread 15 gets (15 - 1) % 14 = 0.
                int pageIndex = PageRenderer.isSpecialCover(version) ? (i - 1) % 14 : i % 8;
                if (PageRenderer.isSpecialCover(version)) {
                    bp = new PageLayout(context, pageSpreads.get(i), version, bookData, designCatalog, templateName, extraInfo, enabled, pageIndex, columnCount, this);
                } else {
                    bp = new PageLayout(context, pageSpreads.get(i), version, bookData, designCatalog, templateName, extraInfo, enabled, pageIndex, columnCount);
                }
                // A grid entry whose file has gone is added as null and also cleared in the grid.
                if (enabled) {
                    for (int n = 0; n < pageImageGrid.get(i).size(); n++) {
                        if (pageImageGrid.get(i).get(n) != null && !pageImageGrid.get(i).get(n).exists()) {
                            bp.images.add(null);
                            pageImageGrid.get(i).set(n, null);
                        } else {
                            bp.images.add(pageImageGrid.get(i).get(n));
                        }
                    }
                }
                pageViews.add(bp);
            }
        } else {
            slotCount = 0;
            PageLayout firstPage;
            if (PageRenderer.isSpecialCover(version)) {
                firstPage = new PageLayout(context, 1, version, bookData, designCatalog, templateName, extraInfo, true, columnCount, this);
            } else {
                firstPage = new PageLayout(context, 1, version, bookData, designCatalog, templateName, extraInfo, true, columnCount);
            }
            slotCount += firstPage.imageFrames.size();
            pageViews.add(firstPage);
            // Storing the new spread means the next call finds a non-empty book and rebuilds from
            // these spreads.
            pageSpreads.add(firstPage.toPageSpread());
            if (PageRenderer.isSpecialCover(version)) {
                PageLayout secondPage = new PageLayout(context, 2, version, bookData, designCatalog, templateName, extraInfo, true, columnCount);
                slotCount += secondPage.imageFrames.size();
                pageViews.add(secondPage);
                pageSpreads.add(secondPage.toPageSpread());
            }

            // With maxPages 16, a special cover gets kinds 1 and 2, then 16 / 2 - 1 = 7 inner
            // spreads indexed 1 to 7, then kind 3, ten spreads in all; a plain book gets kind 1
            // and 8 inner spreads indexed 1 to 8, nine spreads in all.
            if (PageRenderer.isSpecialCover(version)) {
                int normalSpreadCount = maxPages / 2 - 1;
                for (int k = 0; k < normalSpreadCount; k++) {
                    int pageIndex = k % 14 + 1;
                    // Inner spreads take only bookData, version and the cycled index, not the
                    // catalog or template fields.
                    PageLayout bp = new PageLayout(context, 7, bookData, version, pageIndex, true, columnCount);
                    slotCount += bp.imageFrames.size();
                    pageViews.add(bp);
                    pageSpreads.add(bp.toPageSpread());
                }
            } else {
                int normalSpreadCount = maxPages / 2;
                for (int k = 0; k < normalSpreadCount; k++) {
                    int pageIndex = k % 8 + 1;
                    PageLayout bp = new PageLayout(context, 7, bookData, version, pageIndex, true, columnCount);
                    slotCount += bp.imageFrames.size();
                    pageViews.add(bp);
                    pageSpreads.add(bp.toPageSpread());
                }
            }

            if (PageRenderer.isSpecialCover(version)) {
                PageLayout lastPage = new PageLayout(context, 3, version, bookData, designCatalog, templateName, extraInfo, true, columnCount);
                slotCount += lastPage.imageFrames.size();
                pageViews.add(lastPage);
                pageSpreads.add(lastPage.toPageSpread());
            }
        }
        return pageViews;
    }
}
