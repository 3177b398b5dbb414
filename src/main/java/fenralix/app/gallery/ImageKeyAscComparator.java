/*
 * Sorts boxed Integer positions in PhotoCache.items by each item's date in ascending order, using
 * the date's own compareTo.
 */
package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.photoprint.PhotoCache;

public class ImageKeyAscComparator implements Comparator<Object>
{
    public int compare(Object obj, Object obj2)
    {
        // Both arguments must be Integer indexes that are valid for PhotoCache.items, or the cast
        // or the lookup throws.
        int i = ((Integer) obj).intValue();
        int j = ((Integer) (obj2)).intValue();
        return PhotoCache.items.elementAt(i).date.compareTo(PhotoCache.items.elementAt(j).date);
    }

    public ImageKeyAscComparator(GalleryActivity.GalleryLoadTask galleryloadtask)
    {
        super();
    }
}
