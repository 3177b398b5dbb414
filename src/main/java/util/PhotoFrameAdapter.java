/*
 * Feeds a Gallery one full-size, white-backed ImageView per slot of the caller's bitmaps vector. A
 * null slot is filled the first time it is shown, by rendering photoItem into the frame at the
 * same index of PhotoFrameSelectActivity.frameList, and the result is written back into the
 * vector. Because the adapter holds the caller's vector rather than a copy, the caller sees every
 * page rendered here, and emptying the vector empties the gallery.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Vector;

import app.model.MediaItem;
import app.render.PageRenderer;
import fenralix.app.photoframe.PhotoFrameSelectActivity;

/**
 * Gallery of the photo frame screen: one page per frame (bitmaps holds one slot per frame), each
 * showing the chosen photo in that frame (PhotoFrameSelectActivity.frameList). A page is rendered
 * once and kept in its slot until the screen recycles the list.
 */
public class PhotoFrameAdapter extends BaseAdapter {

    public Context context;
    public Vector<Bitmap> bitmaps;
    public MediaItem photoItem;

    public PhotoFrameAdapter(Context context, Vector<Bitmap> bitmaps, MediaItem photoItem) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.photoItem = photoItem;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids stay unique only while slots are not inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already an ImageView; its layout, scaling and
        // background are set again anyway, so a reused view never keeps other settings.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundColor(Color.WHITE);
        Bitmap bitmap = bitmaps.get(position);
        // With no photo or no file path the slot stays null and setImageBitmap(null) shows an
        // empty white page; once a slot is non-null it is never rendered again.
        if (bitmap == null && photoItem != null && photoItem.filePath != null) {
            // Slot i of bitmaps must match entry i of frameList, so frameList needs at least as
            // many entries as bitmaps has slots.
            bitmap = PageRenderer.renderPhoto(context, PhotoFrameSelectActivity.frameList.get(position), photoItem);
            bitmaps.set(position, bitmap);
        }
        view.setImageBitmap(bitmap);
        return view;
    }
}
