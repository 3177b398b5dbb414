/*
 * Serializable collection of reader preferences and book attributes. The constructor sets every
 * listed int to 0 and every string to empty, and the ints declared after it default to 0.
 */
package app.model;

import java.io.Serializable;

public class ReaderSettings implements Serializable {
	public static final long serialVersionUID = 1L;
	
	public int layoutMode;
	public String theme;
	public String fontName;
	public String language;
	public String encoding;
	public String lastBookPath;
	public int fontSize;
	public int lineSpacing;
	public int margin;
	public int brightness;
	public String pageOrder[];
	public int zoomLevel;
	public int scrollSpeed;
	public int autoPlay;
	public int volume;
	
	public ReaderSettings() {
		layoutMode = 0;
		theme = "";
		fontName = "";
		language = "";
		encoding = "";
		lastBookPath = "";
		fontSize = 0;
		lineSpacing = 0;
		margin = 0;
		brightness = 0;
		// Three slots that stay null until assigned, unlike the other string fields, which start
		// empty.
		pageOrder = new String[3];
		zoomLevel = 0;
		scrollSpeed = 0;
		autoPlay = 0;
		volume = 0;
	}

    // ---- further fields the screens read and write ----
    public int bookContent;
    public int bookCover;
    public int bookSize;
    public int downloadState;
    public int installFlag;
    public int packType;
    public int pageBorder;
    public int pageCount;
    public int privateIc;
    public int totalPages;
}
