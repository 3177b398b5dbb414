package fenralix.app.gallery;

import java.util.Comparator;

import fenralix.app.photoprint.PhotoCache;

/**
 * Orders Integer positions into PhotoCache.items by the name of the item each one indexes.
 */
public class ImageNameComparator implements Comparator<Object>
{
    public int compare(Object obj, Object obj2)
    {
        int i = ((Integer) obj).intValue();
        return PhotoCache.items.elementAt(i).name.compareTo(PhotoCache.items.elementAt(((Integer) (obj2)).intValue()).name);
    }

    public ImageNameComparator(GalleryActivity.GalleryLoadTask galleryloadtask)
    {
        super();
    }
}
