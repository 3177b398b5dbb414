/*
 * Serializable group of PhotoInfo items with an order, name and label; an order of -1 and empty
 * strings mark a group whose values have not been set yet.
 */
package app.model;

import app.print.PhotoInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int order; 									// 순서
	public String name; 								// 이름
	public String label;								// 라벨
	public ArrayList<PhotoInfo> items;	// 아이템
	
	public ContentGroup() {
		this.order = -1;
		this.name = "";
		this.label = "";
		this.items = new ArrayList<PhotoInfo>(); 
	}
}
