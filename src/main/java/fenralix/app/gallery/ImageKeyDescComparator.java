/*
 * Sorts boxed Integer positions in PhotoCache.items by each item's date in descending order.
 */
package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.photoprint.PhotoCache;

public class ImageKeyDescComparator implements Comparator<Object>
{
    public int compare(Object obj, Object obj2)
    {
        int i = ((Integer) obj).intValue();
        int j = ((Integer) (obj2)).intValue();
        // Comparing item j against item i, rather than i against j, reverses the ascending order,
        // so larger dates sort first.
        return PhotoCache.items.elementAt(j).date.compareTo(PhotoCache.items.elementAt(i).date);
    }

    public ImageKeyDescComparator(GalleryActivity.GalleryLoadTask galleryloadtask)
    {
        super();
    }
}
