/*
 * Serializable holder for one page design: its metadata, a background path and lists of images and
 * elements. Its file name is the creation time in milliseconds followed by .png.
 */
package app.sticker2;

import java.io.Serializable;
import java.util.ArrayList;

import app.galrilio.ui.PageImage;
import app.model.BaseElement;
import app.model.ShapeElement;
import app.model.TextElement;

public class Project implements Serializable, Cloneable
{
	public long timestamp = 0;
	public int layoutType = 0;
	public String label = "";
	public String backgroundPath = "";
	public ArrayList<PageImage> images = new ArrayList<PageImage>();
	public ArrayList<TextElement> stickers = new ArrayList<TextElement>();
	public ArrayList<ShapeElement> texts = new ArrayList<ShapeElement>();
	public ArrayList<BaseElement> shapes = new ArrayList<BaseElement>();
	
	public String fileName = "";
	
	public Project()
	{
		fileName += System.currentTimeMillis() + ".png";
	}
	
	public Project copy()
	{
		Project np = new Project();
		np.backgroundPath = backgroundPath;
		// The copy shares these four lists with the original instead of duplicating them, and it
		// gets its own new file name, a zero timestamp and layout, and an empty label.
		np.images = images;
		np.stickers = stickers;
		np.texts = texts;
		np.shapes = shapes;
		return np;
	}
}
