/*
 * Sorts Integer indices into PhotoCache.items newest first: compare looks up each index's
 * dateTaken and compares them in reverse order, and the constructor argument is ignored.
 */
package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.photoprint.PhotoCache;

public class ImageDateComparator implements Comparator<Object> {

	public ImageDateComparator(GalleryActivity.GalleryLoadTask owner) {}

	@Override
	public int compare(Object o1, Object o2) {
		Integer e1 = (Integer)o1;
		Integer e2 = (Integer)o2;
		return PhotoCache.items.elementAt(e2).dateTaken.compareTo(PhotoCache.items.elementAt(e1).dateTaken);
	}
}
