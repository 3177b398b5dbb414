/*
 * Serializable record of one page: type, names, image directory, thumbnail, font and image list.
 * Defaults are empty, with the font nanumgothic and a PNG file name taken from the creation time
 * in milliseconds.
 */
package app.layoutchange;

import java.io.Serializable;
import java.util.ArrayList;

import app.galrilio.ui.PageImage;

public class PageData implements Serializable, Cloneable {

	public long id;
	public int type;
	public String name;
	public String subtitle;
	public String layoutName;
	public String imageDir;
	public String thumbnail;
	public String fontName;
	public ArrayList<PageImage> itemList; 
	public String fileName;

	public PageData () {
		this.id = 0;
		this.type = 0;
		this.name = "";
		this.subtitle = "";
		this.layoutName = "";
		this.imageDir = "";
		this.thumbnail = "";
		this.fontName = "nanumgothic";
		this.itemList = new ArrayList<PageImage>();

		this.fileName = "" + System.currentTimeMillis() + ".png";
	}
}
