/*
 * A serializable value object for one card side, filled and read through its public fields. Each
 * new card draws a fresh preview name when it is constructed, and markModified draws another.
 * Within one run, two cards, or two states of one card, therefore get distinct preview file names.
 */
package cards;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.galrilio.ui.PageImage;

/**
 * The saved data of one photo card side: its design XML, the background the XML names, the photos
 * in its frames (null for an empty frame), how many copies are ordered, and the name of its preview
 * image. A page built from a card shares the card's photo list.
 */
public class BaseCard implements Serializable {
    /**
     * Static, so it is shared by all cards and not serialized. incrementAndGet keeps names
     * distinct even when two are made in the same millisecond.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    public String cardId = "";
    public String xmlFileName = "";
    public String backgroundFileName = "";
    public String description = "";
    public String category = "";
    public ArrayList<String> options = new ArrayList<String>();
    public ArrayList<PageImage> images = new ArrayList<PageImage>();
    public int count = 1;
    public boolean saved = false;
    /**
     * Assigned per instance at construction, so every card starts with its own preview name.
     */
    public String previewFile = newPreviewName();

    /** A file name no other preview uses. */
    public static String newPreviewName() {
        // The name is the current milliseconds, an underscore and the counter; the seventh name of
        // a run ends in _7.png.
        return System.currentTimeMillis() + "_" + sequence.incrementAndGet() + ".png";
    }

    /**
     * Called on the first change after the card was put in the cart: later previews go to a new
     * file, so the cart keeps the preview of what it holds.
     */
    public void markModified() {
        previewFile = newPreviewName();
    }
}
