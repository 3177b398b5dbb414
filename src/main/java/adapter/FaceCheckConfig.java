/*
 * Adapter that reads the global BookmarkStore.bookmarks list on every call, so the strip shows
 * whatever the list holds when the view refreshes. For each row, getView resolves the bookmark to
 * an image source through sourceOf and asks the image loader to display it. It also tags the
 * remove button with the bookmark, so the one shared remove listener can tell which photo was
 * tapped.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.model.BookmarkStore;
import app.model.EntryList;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;

/**
 * The strip of chosen photos (BookmarkStore.bookmarks) under the photo picker: each photo's
 * thumbnail with a remove button whose tag is the photo's bookmark; a click on it goes to the
 * screen's remove listener.
 */
public class FaceCheckConfig extends BaseAdapter {
    public final Context context;
    public final View.OnClickListener removeListener;
    public final DisplayOptions options;
    public final ImageLoader imageLoader;

    public FaceCheckConfig(Context context, View.OnClickListener removeListener, DisplayOptions options, ImageLoader imageLoader) {
        this.context = context;
        this.removeListener = removeListener;
        this.options = options;
        this.imageLoader = imageLoader;
    }

    /** For screens that give their own click handling object and preferences. */
    public FaceCheckConfig(Context context, Object removeListener, Object prefs, ImageLoader imageLoader) {
        // A removeListener is kept only if it is a View.OnClickListener; otherwise the buttons get
        // no listener. prefs is not used, and the display options are left null.
        this(context, removeListener instanceof View.OnClickListener ? (View.OnClickListener) removeListener : null, null, imageLoader);
    }

    @Override
    public int getCount() {
        return BookmarkStore.bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return BookmarkStore.bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Where the bookmarked photo's picture is: the gallery file, or the album entry's thumbnail URL. */
    static String sourceOf(BookmarkStore.Bookmark b) {
        // Page 0 marks a gallery photo, looked up in PhotoCache by bookId; any other page is an
        // index into BookmarkStore.sessions.
        if (b.page == 0) {
            PhotoCache.PhotoItem item = PhotoCache.findItem(b.bookId);
            return item == null ? null : item.path;
        }
        // A page past the end of sessions gives null instead of throwing; for example, page 3 with
        // 2 sessions.
        if (b.page < BookmarkStore.sessions.size()) {
            EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(b.page).findEntry(b.bookId);
            return entry == null ? null : entry.tag;
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one, so the image and the remove tag are set again
        // on every call below.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_selected_photo, parent, false);
        BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(position);
        ImageView image = view.findViewById(R.id.imgPhoto);
        // A null source from sourceOf is still passed to the loader. With no loader, the thumbnail
        // is left as the layout or the recycled row had it.
        if (imageLoader != null) imageLoader.displayImage(sourceOf(bookmark), image, options);
        View remove = view.findViewById(R.id.btnRemove);
        // Setting the tag on every call keeps a recycled button pointing at this row's bookmark
        // rather than the previous row's.
        remove.setTag(bookmark);
        remove.setOnClickListener(removeListener);
        return view;
    }
}
