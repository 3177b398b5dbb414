package util;

import android.view.ViewGroup;
import android.widget.ImageView;

/** Places a photo slot: gives the view its layout and tags it with its slot index. */
public class GridLayoutUtils {

    public static void setLayoutAndTag(ImageView view, ViewGroup.LayoutParams params, int index) {
        view.setLayoutParams(params);
        view.setTag(Integer.valueOf(index));
    }

    public static void applyFrameLayout(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void applyGridParams(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void applyLayout(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void applyLayoutParams(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void applyParams(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void applySlotLayout(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void setGridPosition(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
    public static void setupFrameView(ImageView v, ViewGroup.LayoutParams p, int i) { setLayoutAndTag(v, p, i); }
}
