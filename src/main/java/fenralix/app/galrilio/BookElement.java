/*
 * Serializable description of one placed page element: its kind, label, font, position, image or
 * text value and size, plus tagged offset points.
 */
package fenralix.app.galrilio;

import java.io.Serializable;
import java.util.ArrayList;

public class BookElement implements Serializable {
	
	public static class ElementOffset implements Serializable {
		public String tag;
		public float offsetX; 
		public float offsetY;
		public int index;
	}	
	
	public String kind = "";
	
	public String label;	
	public String fontName;
	public float posX; 
	public float posY; 
	public String imageFile;
	public String textValue;
	public int width;
	public int height;
	
	public ArrayList<ElementOffset> points = new ArrayList<ElementOffset>();
}
