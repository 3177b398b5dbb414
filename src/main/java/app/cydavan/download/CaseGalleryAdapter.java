/*
 * Adapter for an Android Gallery over a list of CacheEntry items. Positions double as item ids,
 * and each page decodes its image from disk again whenever it is shown.
 */
package app.cydavan.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Gallery of phone case samples: one page per entry, showing the sample image stored at the
 * entry's fileName (a local path under the case sample folder).
 */
public class CaseGalleryAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<CacheEntry> items;

    public CaseGalleryAdapter(Context context, ArrayList<CacheEntry> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when it is an ImageView, otherwise builds a new one.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height, so a 2000 by 1000 image loads as 1000 by 500, a
        // quarter of the memory.
        options.inSampleSize = 2;
        // A missing or unreadable file yields null, which leaves the page blank.
        Bitmap bitmap = BitmapFactory.decodeFile(items.get(position).fileName, options);
        view.setImageBitmap(bitmap);
        return view;
    }
}
