/*
 * Serializable image record with a name, a byte size and a path, all left at default values by the
 * constructor.
 */
package book;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageItem implements Serializable {
    public String name;
    public long size;
    public String path;

    public ImageItem() {
        new ArrayList<>();
        new ArrayList<>();
    }
}
