/*
 * Adapter for a Gallery: getCount adds one for the leading add tile, and getItem and getView shift
 * positions by one to reach the saved list. The calendars list is held by reference, not copied,
 * so the owner's changes show once the adapter is notified.
 */
package app.calendar.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

import app.model.AppSettings;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.R;
import fenralix.app.calendar.CalendarSelectLargeActivity;

/**
 * Items of the large calendar gallery: position 0 is the new mini calendar tile, position i > 0
 * is the preview of saved calendar i - 1. Each item is as wide as the gallery.
 */
public class CalendarGalleryAdapter extends BaseAdapter {
    public final CalendarSelectLargeActivity activity;
    public final ArrayList<AppSettings> calendars;
    /**
     * Starts at 0 and is never set here; an owner must assign it before items are built, or each
     * item is zero pixels wide.
     */
    public int galleryWidth;

    public CalendarGalleryAdapter(CalendarSelectLargeActivity activity, ArrayList<AppSettings> calendars) {
        this.activity = activity;
        this.calendars = calendars;
    }

    @Override
    public int getCount() {
        // An empty list still yields 1, the add tile.
        return calendars.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 has no data item and returns null.
        return position == 0 ? null : calendars.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is already an ImageView.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        imageView.setLayoutParams(new Gallery.LayoutParams(galleryWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bitmap;
        if (position == 0) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.calendar_mini_add_btn);
        } else {
            AppSettings calendar = calendars.get(position - 1);
            // The preview file is named by lastModified: a value of 42 loads photobookPath +
            // "42.png".
            bitmap = AppUtils.loadBitmap(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(calendar.lastModified)), 512);
        }
        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
