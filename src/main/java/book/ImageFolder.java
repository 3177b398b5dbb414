/*
 * Serializable folder record with a name, a path and a key, plus a list of ImageItem entries that
 * starts empty.
 */
package book;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageFolder implements Serializable {
    public String name = "";
    public String path = "";
    public String key = "";
    public ArrayList<ImageItem> images;

    public ImageFolder() {
        ArrayList<ImageItem> tempList = new ArrayList<>();
        this.images = tempList;
        tempList.clear();
    }
}
