/*
 * The tag is a boxed Integer, so readers cast getTag() back to Integer to find the slot.
 */
package util;

import android.view.ViewGroup;
import android.widget.ImageView;

/** Places a photo slot: gives the view its layout and tags it with its slot index. */
public class GridLayoutUtils {

    public static void setLayoutAndTag(ImageView view, ViewGroup.LayoutParams params, int index) {
        view.setLayoutParams(params);
        view.setTag(Integer.valueOf(index));
    }
}
