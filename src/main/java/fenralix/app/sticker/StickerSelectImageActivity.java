/*
 * Lets the user fill every photo frame of a sticker or magnet product with phone photos before the
 * product is made. buildSlots turns the static stickerPages into selectionGrid and imageSizes;
 * grid taps and "select all" pass bookmarks to ImageImportListener; refreshSelectedStrip then
 * redraws the strip of chosen photos, the count and the dimmed grid after each change.
 * BookmarkStore.bookmarks, PhotoCache.items and the two static fields are shared with other
 * screens, so stickerPages and stickerProduct must be set before this screen starts. Next proceeds
 * only once every slot holds a photo: ImageDownloadTask loads missing photo sizes, then
 * openProductMaker passes the groups on.
 */
package fenralix.app.sticker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import app.galrilio.ui.PageImage;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.sticker2.ImageImportListener;
import app.upload.LabeledConfirmDialog;
import fenralix.app.R;
import fenralix.app.magnet.MagnetMakeProductActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import items.ImageSize;

/**
 * Photo choice for stickers and magnets that have photo frames. Every image frame of every sticker
 * page is one slot (selectionGrid row = page, column = frame); a tapped phone photo fills the
 * first free slot, and "select all" offers the photos in gallery order. Next hands the photos to
 * the product as one group per page (stickerGroups) and opens the product maker: the magnet
 * maker when the design screen passed a magnet size (BOOKSIZE), the sticker maker otherwise.
 */
public class StickerSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

    /** Pages of the product being made, built by the design screen before this one opens. */
    public static Vector<StickerPage> stickerPages;
    /** The product being made. */
    public static StickerProject stickerProduct;

    /** Session of the photos being picked: 0 is the phone gallery. */
    public int sessionIndex = 0;
    /** Smallest photo size (pixels) for each slot, indexed like selectionGrid. */
    public ArrayList<ArrayList<ImageSize>> imageSizes = new ArrayList<ArrayList<ImageSize>>();
    /** Page whose slots are being filled. */
    public int currentPage = 0;
    /** Number of slots over all pages. */
    public int maxCount = 0;
    /** This screen has no page preview, only the strip of chosen photos. */
    public boolean previewVisible = false;
    /**
     * While true, grid taps are ignored. It is set before each import or size load and cleared by
     * waitHandler or ImageDownloadTask.
     */
    public boolean waiting = false;

    /**
     * Magnet size from the BOOKSIZE extra; null makes openProductMaker choose the sticker maker.
     */
    public String bookSize;
    public int dpi;
    public GridView imageGrid;
    public PhotoAdapter photoAdapter;

    /** Ends the waiting state after an import. */
    public Handler waitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message clears the flag and redraws, whatever its what code.
            waiting = false;
            refreshSelectedStrip();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gallery);

        // A product already in the static field wins over the intent's copy. The pages have no
        // intent fallback, so a missing stickerPages closes the screen at once.
        if (stickerProduct == null) {
            stickerProduct = (StickerProject) getIntent().getSerializableExtra("Sticker");
        }
        bookSize = getIntent().getStringExtra("BOOKSIZE");
        dpi = getIntent().getIntExtra("DPI", 0);
        if (stickerProduct == null || stickerPages == null) {
            finish();
            return;
        }

        // Selection starts empty, and buildSlots then marks every slot free, so the grid and the
        // bookmark list agree.
        BookmarkStore.bookmarks.clear();
        buildSlots();

        ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진 선택");
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);

        imageGrid = findViewById(R.id.ImageGrid);
        photoAdapter = new PhotoAdapter(this);
        imageGrid.setAdapter(photoAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap during an import is dropped, not queued.
                if (waiting) return;
                ArrayList<BookmarkStore.Bookmark> one = new ArrayList<BookmarkStore.Bookmark>();
                // position indexes PhotoCache.items, the same list PhotoAdapter shows, so the
                // tapped cell and the imported photo match.
                one.add(bookmarkFor(PhotoCache.items.get(position)));
                importPhotos(one);
            }
        });

        // The gallery loads in the background. The strip is drawn now from the empty bookmark
        // list, and the grid refreshes when the task ends.
        new PhotoLoadTask().execute();
        refreshSelectedStrip();
    }

    /** One row of free slots per page, one per image frame, with the smallest photo size for each. */
    public void buildSlots() {
        // Rebuilt from scratch, so calling it again drops all slot state. maxCount ends as the
        // total frame count: pages with 3 and 2 frames give rows of 3 and 2 slots and maxCount 5.
        // With no frames at all, maxCount stays 0, every import is refused and Next opens the
        // maker at once.
        selectionGrid.clear();
        imageSizes.clear();
        maxCount = 0;
        for (StickerPage page : stickerPages) {
            ArrayList<Boolean> row = new ArrayList<Boolean>();
            ArrayList<ImageSize> sizes = new ArrayList<ImageSize>();
            for (StickerPage.ImageFrame frame : page.imageFrames) {
                row.add(Boolean.FALSE);
                ImageSize size = new ImageSize();
                size.width = PageRenderer.computeScaledWidth(150, page.getPageWidth(), page.getPageHeight(), "3x5", frame.frameWidth, "3x5");
                size.height = PageRenderer.computeScaledHeight(150, page.getPageWidth(), page.getPageHeight(), "3x5", frame.frameHeight, "3x5");
                size.minWidth = size.width;
                size.minHeight = size.height;
                sizes.add(size);
                maxCount++;
            }
            selectionGrid.add(row);
            imageSizes.add(sizes);
        }
    }

    /**
     * Only the photo id and page 0 are filled; the slot position fields are not set here.
     */
    public BookmarkStore.Bookmark bookmarkFor(PhotoCache.PhotoItem photo) {
        BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
        bookmark.page = 0;
        bookmark.bookId = photo.id;
        return bookmark;
    }

    /** Puts the photos into free slots, as a confirmed import. */
    public void importPhotos(ArrayList<BookmarkStore.Bookmark> picks) {
        // Compares chosen photos, not selectionGrid cells: once the bookmarks reach maxCount, no
        // photo is handed to the listener.
        if (BookmarkStore.bookmarks.size() >= maxCount) {
            Toast.makeText(this, "모든 사진틀이 채워졌습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        waiting = true;
        // The dialog is never shown. It is marked confirmed and handed straight to onDismiss, so a
        // single tap runs the same import path as a confirmed "select all", without asking.
        LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "", "", "");
        dialog.confirmed = true;
        new ImageImportListener(this, picks).onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnNext) {
            // Every slot must be filled: with maxCount 5 and 4 chosen, a toast asks for 5 photos
            // and nothing opens.
            if (BookmarkStore.bookmarks.size() < maxCount) {
                Toast.makeText(this, "사진을 " + maxCount + "장 선택해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
            new ImageDownloadTask().execute();
        } else if (id == R.id.btnAllSelect) {
            final ArrayList<BookmarkStore.Bookmark> picks = new ArrayList<BookmarkStore.Bookmark>();
            // Picks unselected photos in gallery order, up to the number of free slots. With
            // maxCount 6 and 2 already chosen, the first 4 unselected photos are picked.
            // Already-selected photos are skipped, so this button never doubles one.
            for (int i = 0; i < PhotoCache.items.size() && picks.size() < maxCount - BookmarkStore.bookmarks.size(); i++) {
                if (!PhotoCache.items.get(i).selected) picks.add(bookmarkFor(PhotoCache.items.get(i)));
            }
            // With no free slot or no unselected photo there is no dialog, and waiting stays
            // false.
            if (picks.isEmpty()) return;
            LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, picks.size() + "장의 사진을 넣을까요?", "예", "아니오");
            // The listener runs when the dialog closes. waiting is raised before the dialog shows,
            // so grid taps stay blocked while the question is open.
            dialog.setOnDismissListener(new ImageImportListener(this, picks));
            waiting = true;
            dialog.show();
        } else if (id == R.id.btnAllRemoveSelected) {
            clearSelection();
        }
    }

    public void clearSelection() {
        // Photo flags are reset before the list is cleared, because the bookmarks are the only
        // record of which photos were marked.
        for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
            PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
            if (photo != null) {
                photo.selected = false;
                photo.selectedCount = 0;
            }
        }
        BookmarkStore.bookmarks.clear();
        for (ArrayList<Boolean> row : selectionGrid) {
            for (int i = 0; i < row.size(); i++) row.set(i, Boolean.FALSE);
        }
        currentPage = 0;
        refreshSelectedStrip();
    }

    /** Removes one chosen photo and frees its slot. */
    public void removeBookmark(BookmarkStore.Bookmark bookmark) {
        // positionX is the page row and positionY the frame column of selectionGrid, the same
        // order buildStickerGroups reads.
        BookmarkStore.bookmarks.remove(bookmark);
        selectionGrid.get(bookmark.positionX).set(bookmark.positionY, Boolean.FALSE);
        PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
        // selectedCount counts the slots a photo fills. The photo stays dimmed until its last slot
        // is freed, and the count is held at zero rather than going negative.
        if (photo != null && --photo.selectedCount <= 0) {
            photo.selectedCount = 0;
            photo.selected = false;
        }
        // currentPage only moves back, to the freed slot's page when that page is earlier; it
        // never moves forward.
        currentPage = Math.min(currentPage, bookmark.positionX);
        refreshSelectedStrip();
    }

    /** Shows the chosen photos in slot order with the count; a tap on one removes it. */
    public void refreshSelectedStrip() {
        LinearLayout strip = findViewById(R.id.selPhotoList);
        // All thumbnails are rebuilt on every call, in bookmark list order. Bookmarks whose photo
        // is gone from PhotoCache get no thumbnail but still count in the total.
        strip.removeAllViews();
        int thumb = AppUtils.dipToPx(this, 60);
        for (final BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
            PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
            if (photo == null) continue;
            ImageView view = new ImageView(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(thumb, thumb));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The red background shows only as a 2-pixel frame, because the padding keeps the
            // image inside it.
            if (bookmark.flagged) view.setBackgroundColor(0xFFE53935);
            view.setPadding(2, 2, 2, 2);
            imageLoader.displayImage(photo.path, view, displayOptions, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBookmark(bookmark);
                }
            });
            strip.addView(view);
        }
        ((TextView) findViewById(R.id.txtSelInfo)).setText(BookmarkStore.bookmarks.size() + " / " + maxCount);
        // Guards calls made before onCreate creates the adapter. Redrawing the grid updates which
        // cells are dimmed.
        if (photoAdapter != null) photoAdapter.notifyDataSetChanged();
    }

    /** There is no page preview on this screen: the strip shows the page's photos. */
    public void showPreviewPage(int page) {
        // The page number is kept, but the strip still shows every chosen photo, not just that
        // page's.
        currentPage = page;
        refreshSelectedStrip();
    }

    public void refreshPreviewAdapter() {
        // Redraws the strip, as there is no preview list to refresh.
        refreshSelectedStrip();
    }

    /** The chosen photos as one list per page, one entry per frame (null for an empty frame). */
    public ArrayList<ArrayList<PageImage>> buildStickerGroups() {
        // For each slot, the first bookmark with that position wins, and a photo missing from
        // PhotoCache leaves the slot null. Frames of 2 and 1 with bookmarks at (0,1) and (1,0)
        // give [[null, image], [image]].
        ArrayList<ArrayList<PageImage>> groups = new ArrayList<ArrayList<PageImage>>();
        for (int i = 0; i < selectionGrid.size(); i++) {
            ArrayList<PageImage> group = new ArrayList<PageImage>();
            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                PageImage image = null;
                for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
                    if (bookmark.positionX != i || bookmark.positionY != j) continue;
                    PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                    if (photo == null) break;
                    // Sizes are normally loaded already by ImageDownloadTask; if they are still
                    // zero, they are read here on the calling thread.
                    if (photo.width == 0 || photo.height == 0) photo.loadDimensions();
                    image = new PageImage();
                    // timestamp carries the photo id, and type2 carries the file's EXIF rotation.
                    image.timestamp = photo.id;
                    image.name = photo.path;
                    image.type2 = AppUtils.getExifRotation(photo.path);
                    image.imageWidth = photo.width;
                    image.imageHeight = photo.height;
                    break;
                }
                group.add(image);
            }
            groups.add(group);
        }
        return groups;
    }

    /** Opens the product maker with the chosen photos; phone photos need no download. */
    public void openProductMaker() {
        // The groups are stored on the product before handover, which goes both through a static
        // field and through the Sticker extra.
        stickerProduct.stickerGroups = buildStickerGroups();
        Intent intent;
        // Any BOOKSIZE value, even an empty one, chooses the magnet maker.
        if (bookSize != null) {
            MagnetMakeProductActivity.sticker = stickerProduct;
            intent = new Intent(this, MagnetMakeProductActivity.class);
        } else {
            StickerMakeProductActivity.stickerProduct = stickerProduct;
            intent = new Intent(this, StickerMakeProductActivity.class);
        }
        intent.putExtra("Sticker", stickerProduct);
        // Empty lists, since the photos are local files and nothing was downloaded.
        intent.putExtra("Url_List", new ArrayList<String>());
        intent.putExtra("File_Path", new ArrayList<String>());
        startActivity(intent);
        // This screen closes once the maker starts.
        finish();
        overridePendingTransition(0, 0);
    }

    /** Reads the phone gallery into PhotoCache off the main thread. */
    public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Session 0 is the phone gallery. It is read off the main thread, and the grid
            // refreshes on the main thread afterwards.
            reloadPhotos(0);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            photoAdapter.notifyDataSetChanged();
        }
    }

    /** Gets the chosen photos ready (loads their sizes) and then opens the product maker. */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Blocks grid taps while sizes load.
            waiting = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only sizes still at zero are loaded, off the main thread, so buildStickerGroups
            // seldom reads files on the UI thread.
            for (BookmarkStore.Bookmark bookmark : BookmarkStore.bookmarks) {
                PhotoCache.PhotoItem photo = PhotoCache.findItem(bookmark.bookId);
                if (photo != null && (photo.width == 0 || photo.height == 0)) photo.loadDimensions();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runOnUiThread(new StickerSelectImageTask(this));
            waiting = false;
            // Runs on the main thread after loading: it clears waiting, then hands the photos
            // over.
            openProductMaker();
        }
    }

    /** Grid of the phone's photos; a chosen photo is dimmed. */
    public class PhotoAdapter extends BaseAdapter {
        public final Context context;

        public PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return PhotoCache.items.size();
        }

        @Override
        public Object getItem(int position) {
            return PhotoCache.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return PhotoCache.items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled ImageView is reused. Size, alpha and image are set again every time, so a
            // reused cell never keeps the previous photo's state.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
            int size = AppUtils.dipToPx(context, 100);
            view.setLayoutParams(new AdapterView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PhotoCache.PhotoItem photo = PhotoCache.items.get(position);
            // Chosen photos are drawn at 40% opacity.
            view.setAlpha(photo.selected ? 0.4f : 1f);
            imageLoader.displayImage(photo.path, view, displayOptions, null);
            return view;
        }
    }
}
