package book;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.TextElement;

/**
 * A book project; fileName defaults to the current millis plus ".png".
 */
public class BookProject implements Serializable {
    public long timestamp = 0;
    public int widthPx = 0;
    public int heightPx = 0;
    public String title = "";
    public int selectedIndex = -1;
    public ArrayList<PageData> pages = new ArrayList<>();
    public ArrayList<TextElement> stickers = new ArrayList<>();
    public int templateId = -1;
    public String fileName = "";
    /** Theme suffix of the paper shadow file (shadow/photobook_paper..._shadow_app<suffix>.png) and 1 when it ships
     *  in assets/photobook rather than the theme folder; read by PageRenderer.renderPageWithShadow. */
    public String shadowSuffix = "";
    public int fromAssets = 0;

	public BookProject() {
		this.fileName = "" + System.currentTimeMillis() + ".png";
	}

	// Shallow copy: the page and sticker lists are shared with the original.
	public BookProject copy() {
		// timestamp, selectedIndex and fileName are not copied; the copy has its own new file
		// name.
		BookProject copy = new BookProject();
		copy.widthPx = this.widthPx;
		copy.heightPx = this.heightPx;
		copy.title = this.title;
		// Shared lists: edits to pages in the copy show up in the original.
		copy.pages = this.pages;
		copy.stickers = this.stickers;
		copy.templateId = this.templateId;
		copy.shadowSuffix = this.shadowSuffix;
		copy.fromAssets = this.fromAssets;
		return copy;
	}
}
