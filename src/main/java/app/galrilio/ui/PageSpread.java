package app.galrilio.ui;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.TextElement;

/**
 * One page or spread of a book with its design names, images and texts.
 */
public class PageSpread implements Serializable, Cloneable {

    public long id = 0L;

    /**
     * Page number.
     */
    public int pageNumber = 0;

    public String title = "";

    public String bookCode = "";

    public String bookName = "";

    public String layoutName = "";

    public String templateName = "";

    public String colorName = "";

    public String sizeName = "";

    public String paperName = "";

    public String fontName = "";

    public String fontFace = "nanumgothic";

    public int fontStyle = 0;

    public int selectedIndex = -1;

    /**
     * Images on the page.
     */
    public ArrayList<PageImage> images = new ArrayList<>();

    /**
     * Text elements on the page.
     */
    public ArrayList<TextElement> texts = new ArrayList<>();

    public String fileName = "";

    /**
     * Page type (1 cover, 2 prolog, 3 epilog, 7 page) and the design files the page is drawn from.
     */
    public int pageType = 0;

    public String pageFile = "";

    public String frameFile = "";

    public String extraFile = "";

    public String backgroundFile = "";

    public String thumbFile = "";

    public String previewFile = "";

    /**
     * Saved text boxes of the page, laid back onto its text frames when it is loaded again.
     */
    public ArrayList<fenralix.app.galrilio.PageLayout.TextFrame> textElements = new ArrayList<>();

    public PageSpread() {
        // The file name comes from the creation time in milliseconds, so two pages made in the
        // same millisecond share a name.
        this.fileName = "" + System.currentTimeMillis() + ".png";
    }

    /**
     * Copies the page's layout fields into a new page; the image list is shared.
     *
     * @return Copy of the page.
     */
    public PageSpread copy() {
        // id, title, book names, layout name, texts and selection are not copied; the copy gets
        // its own file name.
        PageSpread ps = new PageSpread();
        ps.pageNumber = pageNumber;
        ps.paperName = paperName;
        ps.templateName = templateName;
        ps.colorName = colorName;
        ps.sizeName = sizeName;
        ps.fontStyle = fontStyle;
        ps.fontName = fontName;
        ps.fontFace = fontFace;
        // Both pages then hold the same image list, so edits to one show in the other.
        ps.images = images;
        return ps;
    }
}
