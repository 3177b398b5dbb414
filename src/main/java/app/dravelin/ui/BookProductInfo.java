/*
 * Serializable holder for one book product's settings: XML names, thumbnail, font, page images and
 * text blocks. The constructor names the image file from the current time in milliseconds, for
 * example 12345 gives "12345.png".
 */
package app.dravelin.ui;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.TextElement;
import app.model.PlacedImage;

public class BookProductInfo implements  Serializable, Cloneable  {
	
	public long createdTime = 0;
	public int mode = 0;
	public String sort = "";
	public String backgroundXml = ""; 
	public String layoutXml = "";  
	public String decoXml = ""; 
	public String thumbPath = "";
	public String fontName = "nanumgothic";
	public int size = 0;
	public ArrayList<PlacedImage> pages = new ArrayList<PlacedImage>();
	public int level = -1;
	public int contentType = 0;
	public ArrayList<TextElement> textBlocks = new ArrayList<TextElement>();
	public String imageFileName = ""; 

	public BookProductInfo() {
		imageFileName = "" + System.currentTimeMillis() +".png";
		
	}
	
	/**
	 * The copy shares the same pages and textBlocks lists with this object, so changes to one list
	 * show in both. createdTime, level and imageFileName are not copied; the copy keeps its
	 * constructor values, including a new time-based file name.
	 */
	public BookProductInfo copy()
	{

		BookProductInfo cp = new BookProductInfo();

		cp.mode = this.mode;
		cp.decoXml = this.decoXml; 
		cp.sort = this.sort;
		cp.backgroundXml = this.backgroundXml; 
		cp.layoutXml = this.layoutXml;  
		cp.size = this.size;
		cp.thumbPath = this.thumbPath;
		cp.fontName = this.fontName;
		cp.pages = this.pages;
		cp.textBlocks = this.textBlocks;
		cp.contentType = this.contentType;
		
		
		return cp;
	}
}
