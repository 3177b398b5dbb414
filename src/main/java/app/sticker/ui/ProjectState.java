/*
 * Serializable editing state for a long-sticker project, which buildStickerPages turns into
 * StickerPage objects. On the first call it builds pages from the products whose book_content
 * matches selectedContent and records one StickerInfo per page. Once stickerInfos is non-empty,
 * every later call rebuilds pages from those saved infos instead. Changing products or
 * selectedContent afterwards therefore has no effect until stickerInfos is emptied.
 */
package app.sticker.ui;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.galrilio.ui.PageImage;

import fenralix.app.galrilio.BookData;
import fenralix.app.longsticker.StickerPage;

public class ProjectState implements Serializable {
    public ArrayList<BookData> products = new ArrayList();
    public String selectedContent = "";
    public long lastModified = 0;
    public Vector<PageImage> stickerImages = new Vector();
    public ArrayList<ArrayList<PageImage>> stickerRows = new ArrayList();
    public Vector<StickerInfo> stickerInfos = new Vector<>();
    public long createdAt = System.currentTimeMillis();
    public int maxPages = 3;
    public int totalCount = 0;
    public int stickerCount = 0;

    public Vector<StickerPage> buildStickerPages(Context ctx) {
        Vector<StickerPage> pages = new Vector<>();
        // Example: products with content A, B, A and selectedContent A give two pages, and
        // totalCount is the sum of those pages' imageFrames sizes.
        if (this.stickerInfos.size() <= 0) {
            this.totalCount = 0;
            for (int i = 0; i < this.products.size(); i++) {
                BookData book = this.products.get(i);
                if (book.fontStyle.equals(this.selectedContent)) {
                    StickerPage page = new StickerPage(ctx, book);
                    this.totalCount += page.imageFrames.size();
                    pages.add(page);
                    Vector<StickerInfo> vector = this.stickerInfos;
                    StickerInfo stickerInfo = new StickerInfo();
                    stickerInfo.type = page.type;
                    stickerInfo.subtitle = page.subtitle;
                    stickerInfo.title = page.title;
                    // The info shares the page's items list rather than a copy, so edits made
                    // through either are seen by the other.
                    stickerInfo.items = page.items;
                    vector.add(stickerInfo);
                }
            }
        } else {
            for (int i2 = 0; i2 < this.stickerInfos.size(); i2++) {
                for (int j = 0; j < this.stickerInfos.get(i2).items.size(); j++) {
                    // Null slots and images whose files exist are kept. An image whose file is
                    // gone becomes null, so the rebuilt page receives null there. totalCount is
                    // not recomputed on this path.
                    if (!(this.stickerInfos.get(i2).items.get(j) == null || this.stickerInfos.get(i2).items.get(j).exists())) {
                        this.stickerInfos.get(i2).items.set(j, null);
                    }
                }
                StickerPage newPage = new StickerPage(ctx, this.stickerInfos.get(i2), i2);
                pages.add(newPage);
            }
        }
        return pages;
    }
}
