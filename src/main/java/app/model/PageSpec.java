/*
 * Holds a page's position, size, rotation and alpha plus a list of Bounds items, and can copy
 * itself.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PageSpec  implements Serializable {
	public float left = 0.0f;
	public float top = 0.0f;
	public float width = 0.0f;
	public float height = 0.0f;
	public float rotation = 0.0f;
	public float alpha = 0.0f;

	public ArrayList<Bounds> items = new ArrayList<Bounds>();

	/**
	 * Items are cloned into the copy's own list, so adding or removing items on either spec leaves
	 * the other unchanged.
	 */
	public PageSpec copy() {
		PageSpec specCopied = new PageSpec();
		specCopied.left = left;
		specCopied.top = top;
		specCopied.width = width;
		specCopied.height = height;
		specCopied.rotation = rotation;
		specCopied.alpha = alpha;
		for (int i = 0; i < items.size(); i++) {
			specCopied.items.add(items.get(i).clone());
		}
		return specCopied;
	}
}
