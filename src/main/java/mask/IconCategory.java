/*
 * Serializable group of media items under a display name; both the name and the list start empty.
 */
package mask;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.MediaItem;

public class IconCategory implements Serializable, Cloneable {
    public String name = "";
    public ArrayList<MediaItem> items = new ArrayList();

    public IconCategory() {
        System.currentTimeMillis();
    }
}
