/*
 * Serializable container for a document's options, its image list and the index of the selected
 * image, which is -1 until a selection is made.
 */
package app.model;

import app.print.PhotoInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class DocumentState implements Serializable {
    private static final long serialVersionUID = 1L;

    public BookResource options;
    public ArrayList<PhotoInfo> images;
    public int selectedIndex = -1;

    public DocumentState()
    {
        options = new BookResource();
        images = new ArrayList<PhotoInfo>();
    }

    // ---- further fields the screens read and write ----
    public int option;
    public float sizeType;
}
