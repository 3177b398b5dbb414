/*
 * Serializable pack holding a name, a thumbnail and a cover SkinItem, and a list of SkinItems.
 */
package app.cydavo;

import java.io.Serializable;
import java.util.ArrayList;

public class PackInfo implements Serializable {
	public static final long serialVersionUID = 1L;
	public String name;
	public SkinItem thumbnail;
	public SkinItem cover;
	public ArrayList<SkinItem> items = new ArrayList<SkinItem>();
}
