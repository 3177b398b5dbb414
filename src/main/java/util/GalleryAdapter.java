/*
 * Adapts a LayerInfo list to Gallery image views; the list is held, not copied, so changes to it
 * must be followed by notifyDataSetChanged.
 */
package util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

import app.catalog3.PhotoFrameLibrary;
import app.model.LayerInfo;
import imageloader.ImageLoader;

/**
 * Gallery pages of a photo frame library category: one image per item, itemWidth wide, loaded
 * from PhotoFrameLibrary.sourceUrl plus the item's source.
 */
public class GalleryAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<LayerInfo> items;
    /**
     * Starts at 0 and must be set before the gallery lays out items, or the images get zero width.
     */
    public int itemWidth;

    public GalleryAdapter(Context context, ArrayList<LayerInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // Layout params are set on every bind, so a reused view takes the current itemWidth.
        view.setLayoutParams(new Gallery.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The URL is built by plain concatenation, so sourceUrl must end where each source begins.
        ImageLoader.getInstance().displayImage(PhotoFrameLibrary.sourceUrl + items.get(position).source, view);
        return view;
    }
}
