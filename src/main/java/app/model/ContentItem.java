/*
 * Serializable record of one downloadable content entry, filled from a server JSON object whose
 * fields depend on a mode number. It can be copied field by field. Extra public fields hold
 * split-print options and the paper and frame choices of a cart line.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ContentItem implements Serializable {
	private static final long serialVersionUID = 1;

	public String categoryNo = "";
	public String categoryName = "";
	public String contentId = "";
	public String contentName = "";
	public String contentPath = "";
	public double contentSize = 0;
	public String contentVersion = "";
	public int hotness = 0;
	public String description = "";
	public String imageUrl = "";
	public String xmlUrl = "";
	public String bookType = "";
	public String bookSize = "";

	public ContentItem() {
	}

	/**
	 * Fields are read in a fixed order inside one try. The first missing or mistyped key throws a
	 * JSONException, which is swallowed, so every field after it keeps its default. Example: an
	 * object without "hot" in mode 0 leaves hotness 0, and description, imageUrl, xmlUrl and both
	 * book fields empty.
	 */
	public ContentItem(JSONObject json, int mode) {
		try {
			// Category number and name are read only in modes 2, 3 and 4. In any other mode they
			// stay empty.
			if (mode == 2
					|| mode == 4 || mode == 3) {
				categoryNo = json.getString("category_no");
				categoryName = json.getString("category_name");
			}
			contentId = json.getString("id");
			contentName = json.getString("name");
			contentPath = json.getString("path");
			contentSize = json.getDouble("size");
			contentVersion = json.getString("version");
			hotness = json.getInt("hot");
			description = json.getString("desc");
			imageUrl = json.getString("img");
			xmlUrl = json.getString("xml");
			// Book size and type are read only in mode 0.
			if (mode == 0) {
				bookSize = json.getString("book_size");
				bookType = json.getString("book_type");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies only the thirteen fields declared above it. iconPath, name, the split-print options
	 * and fresh empty paper and frame options keep their defaults in the copy.
	 */
	public ContentItem copy() {
		ContentItem p = new ContentItem();
		p.categoryNo = categoryNo;
		p.categoryName = categoryName;
		p.contentId = contentId;
		p.contentName = contentName;
		p.contentPath = contentPath;
		p.contentSize = contentSize;
		p.contentVersion = contentVersion;
		p.hotness = hotness;
		p.description = description;
		p.imageUrl = imageUrl;
		p.xmlUrl = xmlUrl;
		p.bookSize = bookSize;
		p.bookType = bookType;
		return p;
	}

	public String getBookSize() {
		return bookSize;
	}

	public String getCategoryNo() {
		return categoryNo;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentName() {
		return contentName;
	}

	public String getContentPath() {
		return contentPath;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	/**
	 * Each of these setters ignores null, so a field changed through a setter never becomes null.
	 * Assigning the public field directly skips this check.
	 */
	public void setCategoryNo(String no) {
		if (no != null)
			categoryNo = no;
	}

	public void setContentId(String id) {
		if (id != null)
			contentId = id;
	}

	public void setContentName(String name) {
		if (name != null)
			contentName = name;
	}

	public void setContentPath(String path) {
		if (path != null)
			contentPath = path;
	}

	public void setXmlUrl(String url) {
		if (url != null)
			xmlUrl = url;
	}

    // ---- further fields the screens read and write ----
    public String iconPath = "";
    public String name = "";
    /** Split-print options: size kind, print kind, gloss and retouch (1 = on). */
    public int sizeType;
    public int printType;
    public int glossy;
    public int retouch;
    /** Split-print cart line: the print product as paper and the frame chosen with it (CartStore.saveCartItem fills them). */
    public PrintOption paper = new PrintOption();
    public PrintOption frame = new PrintOption();

    /**
     * Code, name and colour of one print option. All three start empty.
     */
    public static class PrintOption implements Serializable {
        public String code = "";
        public String name = "";
        public String color = "";

        public String getCode() { return code; }
        public String getName() { return name; }
        public String getColor() { return color; }
    }
}
