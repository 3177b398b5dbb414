/*
 * Sorts boxed Integer positions in PhotoCache.items by each item's fileName, using fileName's own
 * compareTo.
 */
package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.photoprint.PhotoCache;

public class ImageNameComparator implements Comparator<Object>
{
    public int compare(Object obj, Object obj2)
    {
        int i = ((Integer) obj).intValue();
        // Both arguments must be Integer indexes that are valid for PhotoCache.items.
        return PhotoCache.items.elementAt(i).fileName.compareTo(PhotoCache.items.elementAt(((Integer) (obj2)).intValue()).fileName);
    }

    public ImageNameComparator(GalleryActivity.GalleryLoadTask galleryloadtask)
    {
        super();
    }
}
