/*
 * Swipeable full-screen viewer for a list of photos that also lets the user pick or unpick each
 * one. Photos come either from PhotoCache.items when fromSns is 0, or otherwise from the entries
 * of BookmarkStore.sessions at index fromSns. Picks are kept in the shared BookmarkStore.bookmarks
 * list. Adding a photo first runs format, dimension, file-size and minimum-size checks, and a
 * failure shows a PhotoCheckDialog that can still accept the photo. When the caller passes a grid
 * of slots, each pick takes the first free cell. On back, that grid is returned to the caller.
 */
package fenralix.app.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import imagecache.FileNameGenerator;
import display.BitmapDecoder;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import app.model.BookmarkStore;
import app.model.EntryList;

import items.ImageSize;

import image.ImageRequest;
import image.ImageTransformation;


import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.PhotoCheckDialog;

import util.PathUtil;

public class ImageZoomViewerActivity extends FenralixBaseActivity implements View.OnClickListener {

  public OneFlingGallery gallery;
  /**
   * 0 selects the local PhotoCache source; any other value is both the session index and the page
   * stored in each bookmark.
   */
  public int fromSns;
  public PhotoGridAdapter gridAdapter;
  public int currentIndex = 0;
  public int selectedId;
  public int imageCount = 0;
  /**
   * Positions into PhotoCache.items or the session's entries. getView resolves each one to a photo
   * by its position.
   */
  public ArrayList<Integer> imageIds = new ArrayList<Integer>();
  /**
   * Slot-occupancy grid from the caller; true means the cell already holds a photo. It is null
   * when the caller passed none.
   */
  public ArrayList<ArrayList<Boolean>> selectStatus = new ArrayList<ArrayList<Boolean>>();
  /**
   * Minimum width and height for each cell, in the same shape as selectStatus. It is read only
   * when hasSelectStatus is true.
   */
  public ArrayList<ArrayList<ImageSize>> minWidthHeights = new ArrayList<ArrayList<ImageSize>>();
  /**
   * Used only on the path without a grid; the grid path reads its limits from minWidthHeights
   * instead.
   */
  public int minWidth = 0;
  public int minHeight = 0;
  public boolean hasSelectStatus = false;
  /**
   * Passed to the dialog as okVisible, which controls whether a photo that fails a check can still
   * be accepted.
   */
  public boolean allowException = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setFinishOnTouchOutside(false);

    setContentView(R.layout.activity_image_zoom_viewer);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().setGravity(Gravity.CENTER);

    fromSns = getIntent().getIntExtra("FromSNS", 0);
    imageCount = getIntent().getIntExtra("IMG_COUNT", 0);
    // The search loop below dereferences this list, so the caller must supply "ImageList".
    imageIds = (ArrayList<Integer>) getIntent().getSerializableExtra("ImageList");
    selectStatus = (ArrayList<ArrayList<Boolean>>) getIntent().getSerializableExtra("SelectStatus");
    if (selectStatus == null)
      hasSelectStatus = false;
    else
      hasSelectStatus = true;
    minWidthHeights = (ArrayList<ArrayList<ImageSize>>) getIntent().getSerializableExtra("MinWidHet");
    selectedId = getIntent().getIntExtra("Sel", defaultSelection);
    minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
    minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
    allowException = getIntent().getBooleanExtra("ALLOW_EXCEPTION", true);

    // Linear search for the first position holding selectedId; if none matches, currentIndex stays
    // 0. Example: ImageList [4, 7, 9] with Sel 7 gives currentIndex 1.
    int t = 0;
    for (; t < imageIds.size(); ++t) {
      if (selectedId == imageIds.get(t)) {
        currentIndex = t;
        break;
      }
    }

    findViewById(R.id.btnClose).setOnClickListener(this);
    findViewById(R.id.btnGoPrev).setOnClickListener(this);
    findViewById(R.id.btnGoNext).setOnClickListener(this);

    gallery = findViewById(R.id.gallery);
    gallery.setAlwaysDrawnWithCacheEnabled(true);
    gallery.setOnItemSelectedListener(new ZoomPageSelectListener(this));

    // Must come after gallery is assigned, because the first call attaches the new adapter to it.
    refreshAdapter();
    moveToPosition(currentIndex);
  }

  @Override
  public void onBackPressed() {
    // Returning selectStatus lets the caller see the cells taken or freed in this screen.
    if (hasSelectStatus) {
      Intent intent = new Intent();
      intent.putExtra("SelectStatus", selectStatus);
      setResult(RESULT_OK, intent);
    } else {
      setResult(RESULT_OK);
    }
    finish();
  }

  @Override
  public void onClick(View v) {
    int what = v.getId();
    if (what == R.id.btnClose) {
      onBackPressed();
    } else if (what == R.id.btnGoNext) {
      // Only the buttons update currentIndex here; swipes are reported to the
      // ZoomPageSelectListener.
      currentIndex = currentIndex + 1;
      moveToPosition(currentIndex);
    } else if (what == R.id.btnGoPrev) {
      currentIndex = currentIndex - 1;
      moveToPosition(currentIndex);
    }
  }

  public static final int defaultSelection = 0;

  public final void moveToPosition(int pos) {
    if (gallery != null) {
      gallery.setSelection(pos);
      // Rebinds every page so each select button again reflects the current bookmarks.
      gridAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Scales each loaded bitmap to 300dp wide and keeps its aspect ratio. Example: at density 2,
   * desiredWidth is 600, so a 1200x900 bitmap becomes 600x450. The source is recycled only when a
   * new bitmap was produced. getKey is constant because the output depends only on screen density.
   */
  public ImageTransformation transformation = new ImageTransformation() {
    @Override
    public Bitmap transform(Bitmap bitmap) {
      int desiredWidth = PageRenderer.dpToPx(ImageZoomViewerActivity.this, 300.0F);
      int desiredHeight = (int) (desiredWidth / (float) bitmap.getWidth() * bitmap.getHeight());
      Bitmap output = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
      if (output != bitmap) {
        bitmap.recycle();
      }
      return output;
    }

    @Override
    public String getKey() {
      return "transformation desiredWidth";
    }
  };

  /**
   * Gallery pages for imageIds. Each page shows one photo and a button that toggles whether it is
   * picked.
   */
  public class PhotoGridAdapter extends BaseAdapter {
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public Context context;
    public ArrayList<Integer> imageIds;
    public DisplayOptions displayOptions;

    /**
     * Builds display options with memory and disk caching off, three retries and EXIF orientation
     * applied. It initializes the shared ImageLoader singleton with these options and a 100 MiB
     * disk cache size (104857600 bytes).
     */
    public PhotoGridAdapter(Context context, ArrayList<Integer> imageIds) {
      this.context = context;
      this.imageIds = imageIds;
      DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
      builder.imageResOnLoading = R.drawable.stub;
      builder.imageResForEmptyUri = R.drawable.no_image_camera;
      builder.imageResOnFail = R.drawable.no_image_camera;
      builder.cacheInMemory = false;
      builder.cacheOnDisk = false;
      builder.considerExifParams = true;
      builder.resetViewBeforeLoading = true;
      builder.retryCount = 3;
      builder.setBitmapConfig(Bitmap.Config.ARGB_8888);
      builder.bitmapDecoder = new BitmapDecoder();
      builder.handler = new Handler();
      displayOptions = builder.build();
      ImageLoaderConfig.ImageLoaderConfigBuilder configBuilder = new ImageLoaderConfig.ImageLoaderConfigBuilder(this.context.getApplicationContext());
      configBuilder.defaultDisplayOptions = displayOptions;
      configBuilder.fileNameGenerator = new FileNameGenerator();
      configBuilder.setDiskCacheSize(100 * 1024 * 1024);
      ImageLoaderConfig config = configBuilder.build();
      imageLoader.init(config);
      AppUtils.dipToPx(context, 18.0F);
    }

    @Override
    public int getCount() {
      return imageIds.size();
    }

    @Override
    public Object getItem(int position) {
      return imageIds.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated only when there is no recycled view to reuse; otherwise convertView is rebound
        // below.
        convertView = inflater.inflate(R.layout.item_zoom_image, null);
      }

      String file = "";
      Long id = Long.valueOf(0);
      // Local photos load from a file URI built from their path, while session entries load from
      // their description. Both give the id that is matched against bookmarks.
      if (fromSns == 0) {
        PhotoCache.PhotoItem pitem = PhotoCache.items.elementAt(imageIds.get(position));
        file = "file://" + pitem.path;
        id = pitem.id;
      } else {
        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(fromSns).entries.elementAt(imageIds.get(position));
        file = entry.description;
        id = entry.entryId;
      }
      final ImageRequest req = ImageLoader.getInstance().load(file);
      req.transform(transformation);
      req.into(convertView.findViewById(R.id.iv_image), null);

      Button bvSelect = convertView.findViewById(R.id.bv_select);
      RectF rect = new RectF();
      ImageView imageView = convertView.findViewById(R.id.iv_image);
      int desiredSize = PageRenderer.DEFAULT_SIZE;
      Drawable currentDrawable = imageView.getDrawable();
      if (currentDrawable != null) {
        RectF src = new RectF(currentDrawable.getBounds());
        imageView.getImageMatrix().mapRect(rect, src);
      }

      View selectedPhotoIcon = new View(context);
      boolean selected = false;

      // A page counts as picked when any bookmark has this photo's id and its page equals fromSns,
      // so equal ids from different sources stay apart.
      ArrayList<BookmarkStore.Bookmark> bookMarks = BookmarkStore.bookmarks;
      for (int i = 0; i < bookMarks.size(); i++) {
        if (bookMarks.get(i).bookId.equals(id) && bookMarks.get(i).page == fromSns) {
          selected = true;
          break;
        }
      }

      // Picked pages show both overlay icons and a dark deselect button; unpicked pages hide the
      // icons with GONE and show the select label.
      if (selected) {
        selectedPhotoIcon = convertView.findViewById(R.id.iv_fill);
        selectedPhotoIcon.setVisibility(View.VISIBLE);
        selectedPhotoIcon = convertView.findViewById(R.id.iv_close);
        selectedPhotoIcon.setVisibility(View.VISIBLE);
        bvSelect.setBackgroundColor(Color.parseColor("#333333"));
        bvSelect.setText("선택취소");
      } else {
        selectedPhotoIcon = convertView.findViewById(R.id.iv_fill);
        selectedPhotoIcon.setVisibility(View.GONE);
        selectedPhotoIcon = convertView.findViewById(R.id.iv_close);
        selectedPhotoIcon.setVisibility(View.GONE);
        bvSelect.setBackgroundColor(getResources().getColor(R.color.primary_black));
        bvSelect.setText("사진선택");
      }

      // The position is stored in the tag because one listener is created per bind and reads from
      // the tag which photo it acts on.
      bvSelect.setTag(position);
      bvSelect.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View p_v) {
          int p_position = (int) p_v.getTag();
          // Probe bookmark that holds only page and id. It is used to find an existing pick, and
          // it becomes the new bookmark if the photo is added.
          BookmarkStore.Bookmark book = new BookmarkStore.Bookmark();
          book.page = fromSns;
          PhotoCache.PhotoItem pi = null;
          EntryList.ListEntry entry = null;
          if (fromSns == 0) {
            pi = PhotoCache.items.elementAt(ImageZoomViewerActivity.this.imageIds.get(p_position));
            book.bookId = pi.id;
          } else {
            entry = BookmarkStore.sessions.elementAt(fromSns).entries.elementAt(ImageZoomViewerActivity.this.imageIds.get(p_position));
            book.bookId = entry.entryId;
          }
          // A match means the photo is already picked, so this click removes the pick and frees
          // its grid cell.
          int i = BookmarkStore.indexOf(BookmarkStore.bookmarks, book);
          if (i >= 0) {
            BookmarkStore.Bookmark removed = BookmarkStore.bookmarks.get(i);
            BookmarkStore.remove(BookmarkStore.bookmarks, removed);
            if (hasSelectStatus) {
              if (removed.page == 0) {
                pi.selected = false;
              } else {
                Objects.requireNonNull(entry);
              }
              // The row bound is checked before the cell is cleared.
              if (removed.positionX < selectStatus.size())
                selectStatus.get(removed.positionX).set(removed.positionY, false);
            }
          } else {
            int width = 0;
            int height = 0;
            // For local photos, the size is loaded on demand and then swapped when EXIF reports a
            // 90 or 270 rotation. Example: 4000x3000 rotated 90 gives width 3000 and height 4000.
            if (book.page == 0) {
              if (pi.width == 0 || pi.height == 0) {
                pi.loadDimensions();
                pi.title = PageRenderer.readExifDate(pi.path);
              }
              width = pi.width;
              height = pi.height;
              int orientation = AppUtils.getExifRotation(pi.path);
              if (90 == orientation || 270 == orientation) {
                if (pi.width > pi.height) {
                  width = pi.height;
                  height = pi.width;
                }
              }
            }
            String file;
            String path;
            long fileSize;
            if (book.page == 0) {
              if (pi.width == 0 || pi.height == 0) {
                pi.loadDimensions();
                pi.title = PageRenderer.readExifDate(pi.path);
              }
              // The extension is checked against the format whitelist below; session entries use
              // imageUrl there instead.
              file = pi.extension;
              path = pi.path;
              fileSize = pi.size;
            } else {
              width = entry.width;
              height = entry.height;
              file = entry.imageUrl;
              String fileName = StoragePaths.snsSharePaths[book.page] + entry.label;
              path = entry.description;
              // Session photos are downloaded in the background to the share path for that page,
              // named label plus "_.jpg". Their fileSize is set to exactly the limit, which the ">
              // 31457280" test never exceeds.
              DownloadTask dl = new DownloadTask(entry.tag, PathUtil.concat(fileName, "_.jpg"));
              dl.execute();
              fileSize = 31457280L;
            }

            // A negative size turns the format into "UNKNOWN". That is not in the whitelist, so
            // such a photo always gets the "PNG" dialog.
            if (width < 0 || height < 0) {
              file = "UNKNOWN";
            }

            // With a picking limit, once the bookmarks reach imageCount the photo is refused with
            // a message and nothing is added.
            if (imageCount != 0) {
              if (BookmarkStore.bookmarks.size() == imageCount) {
                showMessage(imageCount + "장의 사진을 선택해 주십시오.");
                return;
              }
            }

            if (hasSelectStatus) {
              // First slot that is not selected yet
              int new_x = 0;
              int new_y = 0;
              boolean finded = false;
              // Row-major scan: the first false cell found becomes the target slot.
              for (int x = 0; x < selectStatus.size(); x++) {
                for (int y = 0; y < selectStatus.get(x).size(); y++) {
                  if (!selectStatus.get(x).get(y)) {
                    new_x = x;
                    new_y = y;
                    finded = true;
                    break;
                  }
                }
                if (finded)
                  break;
              }
              // With no image count limit a full grid has no cell left for the photo.
              if (!finded && imageCount == 0) {
                return;
              }
              final int fixedX = new_x;
              final int fixedY = new_y;
              // These locals shadow the minWidth and minHeight fields with the limits of the
              // chosen cell.
              int minWidth = minWidthHeights.get(new_x).get(new_y).width;
              int minHeight = minWidthHeights.get(new_x).get(new_y).height;

              PhotoCheckDialog dialog = new PhotoCheckDialog(ImageZoomViewerActivity.this);
              dialog.local = book.page != 0;
              dialog.recommendWidth = minWidth;
              dialog.recommendHeight = minHeight;
              dialog.photoWidth = width;
              dialog.photoHeight = height;
              dialog.okVisible = allowException;
              final BookmarkStore.Bookmark fixedBook = book;
              final PhotoCache.PhotoItem fixedItem = pi;
              final EntryList.ListEntry fixedEntry = entry;
              // The dismiss handler runs only for photos that failed a check. Confirming stores
              // the pick as flagged in the saved cell and marks that cell taken. The pages are
              // refreshed whether or not the user confirmed.
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface p_dialog) {
                  PhotoCheckDialog dialog = (PhotoCheckDialog) p_dialog;
                  if (dialog.confirmed) {
                    if (fixedBook.page == 0) {
                      fixedItem.selected = true;
                    } else {
                      Objects.requireNonNull(fixedEntry);
                    }
                    fixedBook.positionX = fixedX;
                    fixedBook.positionY = fixedY;
                    fixedBook.flagged = true;
                    BookmarkStore.bookmarks.add(fixedBook);
                    selectStatus.get(fixedX).set(fixedY, true);
                  }
                  gridAdapter.notifyDataSetChanged();
                }
              });

              // Checks run in order: format, side over 13000, file size, then below the cell
              // minimum. The first one that fails shows the dialog with that type and returns, so
              // the pick waits for dismiss. Example: a 14000x9000 jpg passes the format check and
              // stops at "HIGH".
              if (!file.toLowerCase().equals("jpg") && !file.toLowerCase().equals("jpeg") && !file.toLowerCase().equals("png")
                  && !file.toLowerCase().equals("heic") && !file.toLowerCase().equals("heif")) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("PNG");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (width > 13000 || height > 13000) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("HIGH");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (fileSize > 31457280L) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("SIZE");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (width < minWidth || height < minHeight) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("LOW");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              // Every check passed, so the pick is added at once, unflagged, and its cell is
              // marked taken.
              if (book.page == 0) {
                pi.selected = true;
              } else {
                Objects.requireNonNull(entry);
              }
              book.positionX = new_x;
              book.positionY = new_y;
              book.flagged = false;
              BookmarkStore.bookmarks.add(book);
              selectStatus.get(new_x).set(new_y, true);
            } else {
              final EntryList.ListEntry fixedEntry = entry;
              final PhotoCache.PhotoItem fixedItem = pi;
              final BookmarkStore.Bookmark fixedBook = book;
              // Swaps so that width is not greater than height, which compares the shorter side
              // with minWidth in either orientation. Example: 4000x3000 becomes 3000x4000.
              if (width > height) {
                int temp;
                temp = width;
                width = height;
                height = temp;
              }
              PhotoCheckDialog dialog = new PhotoCheckDialog(ImageZoomViewerActivity.this);
              dialog.local = book.page != 0;
              dialog.recommendWidth = minWidth;
              dialog.recommendHeight = minHeight;
              dialog.photoWidth = width;
              dialog.photoHeight = height;
              dialog.okVisible = allowException;
              // Unlike the grid path, this handler refreshes the pages only when the user
              // confirms, and it records no cell.
              dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface p_dialog) {
                  PhotoCheckDialog dialog = (PhotoCheckDialog) p_dialog;
                  if (dialog.confirmed) {
                    if (fixedBook.page == 0) {
                      fixedItem.selected = true;
                    } else {
                      Objects.requireNonNull(fixedEntry);
                    }
                    fixedBook.flagged = true;
                    BookmarkStore.bookmarks.add(fixedBook);
                    gridAdapter.notifyDataSetChanged();
                  }
                }
              });

              if (!file.toLowerCase().equals("jpg") && !file.toLowerCase().equals("jpeg") && !file.toLowerCase().equals("png")
                  && !file.toLowerCase().equals("heic") && !file.toLowerCase().equals("heif")) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("PNG");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (width > 13000 || height > 13000) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("HIGH");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (fileSize > 31457280L) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("SIZE");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (width < minWidth || height < minHeight) {
                dialog.photoPaths.add(path);
                dialog.photoTypes.add("LOW");
                dialog.hideCheckBox = true;
                dialog.show();
                return;
              }
              if (book.page == 0) {
                pi.selected = true;
              } else {
                Objects.requireNonNull(entry);
              }
              BookmarkStore.bookmarks.add(book);
            }

            // In single-photo mode, the screen closes as soon as one photo is picked directly.
            // Picks accepted through the dialog return earlier, so they never reach this point.
            if (imageCount == 1) {
              if (BookmarkStore.bookmarks.size() == 1) {
                onBackPressed();
                return;
              }
            }
          }
          gridAdapter.notifyDataSetChanged();
        }
      });

      return convertView;
    }
  }

  /**
   * Fetches a session photo to a local file, showing the applyLayout overlay while it runs. Once
   * it finishes, it refreshes the pages on the UI thread.
   */
  public class DownloadTask extends AsyncTask<Void, Void, Void> {
    public String url;
    public String filePath;

    public DownloadTask(String p_url, String p_filePath) {
      url = p_url;
      filePath = p_filePath;
    }

    @Override
    public void onPreExecute() {
      if (findViewById(R.id.applyLayout) != null)
        findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public Void doInBackground(Void... params) {
      File f = new File(filePath);
      // An existing file is reused, so reopening the same entry does not download it again.
      if (!f.exists()) {
        AppUtils.downloadToFile(url, filePath);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      refreshAdapter();
      if (findViewById(R.id.applyLayout) != null)
        findViewById(R.id.applyLayout).setVisibility(View.GONE);
      // Posted after the adapter refresh and after the overlay is hidden.
      runOnUiThread(new ZoomPageRunnable(this));
    }
  }

  /**
   * The first call creates the adapter and attaches it to the gallery; later calls only rebind the
   * existing pages.
   */
  public final void refreshAdapter() {
    if (gridAdapter == null) {
      gridAdapter = new PhotoGridAdapter(this, imageIds);
      gallery.setAdapter(gridAdapter);
    } else {
      gridAdapter.notifyDataSetChanged();
    }
  }

}
