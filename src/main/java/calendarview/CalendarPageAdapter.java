/*
 * Feeds a Gallery with pages from the static CalendarCurlActivity.pages list. Pages are rendered
 * through theme.PageRenderer with the settings given at construction. Position 0 is drawn as the
 * cover and every other position as a page. Each getView call renders anew, so scrolling back to a
 * page draws its bitmap again.
 */
package calendarview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.model.AppSettings;
import fenralix.app.calendar.CalendarCurlActivity;
import theme.PageRenderer;

/**
 * Gallery items of the old calendar preview: page i of CalendarCurlActivity.pages, drawn at half
 * size (the cover with drawCover, the others with drawPage) and fitted into the gallery.
 */
public class CalendarPageAdapter extends BaseAdapter {
    public final CalendarCurlActivity activity;
    public final AppSettings calendar;

    public CalendarPageAdapter(CalendarCurlActivity activity, AppSettings calendar) {
        this.activity = activity;
        this.calendar = calendar;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the gallery shows nothing until pages is set.
        return CalendarCurlActivity.pages == null ? 0 : CalendarCurlActivity.pages.size();
    }

    @Override
    public Object getItem(int position) {
        return CalendarCurlActivity.pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view only when it is an ImageView; anything else is replaced by a new
        // one.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        // Layout params and scale type are set again on every call, including on reused views.
        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (position == 0) {
            imageView.setImageBitmap(PageRenderer.drawCover(activity, calendar, CalendarCurlActivity.pages.get(0)));
        } else {
            imageView.setImageBitmap(PageRenderer.drawPage(activity, calendar, position, CalendarCurlActivity.pages.get(position), 2.0f));
        }
        return imageView;
    }
}
