/*
 * A serializable order record whose buildPages turns it into one PhotoCardPage per card side. The
 * cards vector is the lasting state: it is seeded from attrNames once and then reused, and
 * pageCount is rewritten from its size on every build.
 */
package cards;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.photocard.PhotoCardPage;

/**
 * One photo card order: paper, size, the design of each side (attrNames, fronts and backs in
 * turn), the saved side data and the cart fields.
 */
public class CardInfo implements Serializable {
    public long idx;
    public String title = "";
    public int paperType;
    public int sizeType;
    public int pageCount;
    public int count = 1;
    public String previewFile = "";
    public ArrayList<String> attrNames = new ArrayList<String>();
    /**
     * Vector order is page order; the card at index i becomes the page with index i.
     */
    public Vector<BaseCard> cards = new Vector<BaseCard>();

    /**
     * Builds the editable pages. The first call makes one card per design name and keeps it; later
     * calls rebuild the pages from the kept cards, so photos put on the pages in between (they share
     * the cards' photo lists) are there again.
     */
    public Vector<PhotoCardPage> buildPages(Context context) {
        Vector<PhotoCardPage> pages = new Vector<PhotoCardPage>();
        // This guard makes the seeding run once. With three names in attrNames the first call adds
        // three cards, and later calls add none, even if attrNames has changed since.
        if (cards.isEmpty()) {
            for (String name : attrNames) {
                BaseCard card = new BaseCard();
                card.xmlFileName = name;
                cards.add(card);
            }
        }
        for (int i = 0; i < cards.size(); i++) {
            PhotoCardPage page = new PhotoCardPage(context, cards.get(i), i);
            // The card's copy count is set on the page after construction.
            page.count = cards.get(i).count;
            pages.add(page);
        }
        // Kept in step with the cards; it is zero when attrNames was empty and no cards existed.
        pageCount = pages.size();
        return pages;
    }
}
