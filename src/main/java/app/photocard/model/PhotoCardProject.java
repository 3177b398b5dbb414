/*
 * Stores a photo card project and turns it into loader pages. With saved pages, buildPages clears
 * photos whose files no longer exist and wraps each page together with its position. Without them,
 * it creates one loader per entry of fileNames, totals their frames in itemCount and records a
 * matching PhotoCardPage for each, so a later call takes the saved path.
 */
package app.photocard.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.galrilio.ui.PageImage;

import fenralix.app.transparentphotocard.PhotoCardLoader;

public class PhotoCardProject implements Serializable {
    public int cardCount;
    public long createdAt;
    public ArrayList<String> fileNames;
    public long lastSaved;
    public int pageLimit;
    public Vector<PageImage> photos;
    public Vector<PhotoCardPage> pages;
    public int sequence;
    public int itemCount;
    // Product content label the order export reads (PageRenderer, type 13); nothing in this program sets it yet.
    public String content = "";
    
    public PhotoCardProject() {
        this.fileNames = new ArrayList<String>();
        this.lastSaved = 0L;
        this.photos = new Vector<PageImage>();
        this.pages = new Vector<PhotoCardPage>();
        this.createdAt = System.currentTimeMillis();
        this.sequence = 0;
        this.itemCount = 0;
        this.cardCount = 0;
        this.lastSaved = 0L;
    }
    
    public Vector<PhotoCardLoader> buildPages(final Context context) {
        final Vector<PhotoCardLoader> vector = new Vector<PhotoCardLoader>();
        if (this.pages.size() > 0) {
            int i = 0;
            while (i < this.pages.size()) {
                for (int j = 0; j < this.pages.get(i).photos.size(); ++j) {
                    // Missing photos become null in place, so the remaining photos keep their
                    // slots.
                    if (this.pages.get(i).photos.get(j) != null && !this.pages.get(i).photos.get(j).exists()) {
                        this.pages.get(i).photos.set(j, null);
                    }
                }
                vector.add(new PhotoCardLoader(context, this.pages.get(i), i));
                ++i;
            }
        }
        else {
            // itemCount is recomputed only on this path; the saved path leaves the stored value as
            // it is.
            this.itemCount = 0;
            for (int k = 0; k < this.fileNames.size(); ++k) {
                final PhotoCardLoader transBackgroundPage = new PhotoCardLoader(context, this.fileNames.get(k));
                this.itemCount += transBackgroundPage.frames.size();
                vector.add(transBackgroundPage);
                final PhotoCardPage page = new PhotoCardPage();
                page.index = transBackgroundPage.index;
                page.frameName = transBackgroundPage.frameName;
                page.caption = transBackgroundPage.caption;
                // The page stores the loader's own photo list, so changes made through the loader
                // appear in the saved page.
                page.photos = transBackgroundPage.photos;
                this.pages.add(page);
            }
        }
        return vector;
    }
}
