/*
 * Shows a gallery of images that the caller chooses by index, and lets the user select or deselect
 * each one into the shared BookmarkStore.bookmarks list. onCreate reads the image indices, an
 * optional slot grid (SelectStatus) and the minimum sizes from the intent, finds the starting page
 * and binds ZoomImageAdapter to the gallery. Each page's button toggles a Bookmark. Removal is
 * immediate, while adding first checks format, pixel size, byte size and minimum size, and on any
 * failure it defers to a PhotoCheckDialog whose confirmed dismissal adds the bookmark. Pressing
 * back returns RESULT_OK, with the updated slot grid when one was given.
 */
package fenralix.app.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import imageloader.DisplayOptions;
import imageloader.ImageLoaderConfig;

import items.ImageSize;

import util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList.ListEntry;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoCache.PhotoItem;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.PhotoCheckDialog;

import image.ImageRequest;
import image.ImageTransformation;
import imageloader.ImageLoader;
import imagecache.FileNameGenerator;
import display.BitmapDecoder;

/**
 * The page shown is held in the position field, which the prev and next buttons change and
 * showPosition applies.
 */
public class ImageZoomViewerAiroActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * Index into imageList of the page shown. It starts at the first entry equal to the Sel extra,
	 * or stays 0 when none matches.
	 */
	public int position = 0;
	public ZoomImageAdapter adapter;
	/**
	 * Scales each loaded bitmap to a fixed width of 300 dp and keeps the aspect ratio. For
	 * example, a 900 px target on a 1200x1600 image gives a height of 900/1200*1600 = 1200 px.
	 */
	public ImageTransformation transformation = new ImageTransformation() {
		@Override
		public Bitmap transform(Bitmap image) {
			int targetWidth = PageRenderer.dpToPx(ImageZoomViewerAiroActivity.this, 300.0F);
			int targetHeight = (int) ((float) targetWidth / image.getWidth() * image.getHeight());
			Bitmap result = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false);
			// createScaledBitmap can return the same bitmap when the size already matches, so the
			// source is recycled only when a new bitmap was made.
			if (result != image) image.recycle();
			return result;
		}

		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};
	public OneFlingGallery gallery;

	/**
	 * Taken from the FromSNS extra. A value of 0 reads images from PhotoCache.items; any other
	 * value picks that index of BookmarkStore.sessions and is also stored as Bookmark.page.
	 */
	public int sourceType;
	public int selectedId;

	/**
	 * Required number of selections; 0 means the limit is not checked.
	 */
	public int imageCount = 0;
	/**
	 * Indices into PhotoCache.items or into the chosen session's entries, one per gallery page.
	 */
	public ArrayList<Integer> imageList = new ArrayList<>();
	/**
	 * Grid of slots where true marks a filled slot. A new selection takes the first false slot in
	 * row-then-column order. It is non-null only when the caller sent SelectStatus.
	 */
	public ArrayList<ArrayList<Boolean>> selectStatus = new ArrayList<>();
	/**
	 * Per-slot minimum size, read with the same x,y indices as selectStatus.
	 */
	public ArrayList<ArrayList<ImageSize>> minSizes = new ArrayList<>();
	/**
	 * Minimums from the intent, used only by the branch that runs when no slot grid is given.
	 */
	public int minWidth = 0;
	public int minHeight = 0;

	public boolean useSelectStatus = false;
	/**
	 * When false, the check dialog is told to hide its OK action through okVisible.
	 */
	public boolean allowException = true;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window is transparent and centred, and it does not close on outside touches.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_image_zoom_airo_viewer);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);

		Intent intent = getIntent();

		sourceType = intent.getIntExtra("FromSNS", 0);
		imageCount = intent.getIntExtra("IMG_COUNT", 0);

		// These unchecked casts require the extras to hold exactly these list types.
		imageList = (ArrayList<Integer>) intent.getSerializableExtra("ImageList");
		selectStatus = (ArrayList<ArrayList<Boolean>>) intent.getSerializableExtra("SelectStatus");
		if (selectStatus == null) {
			useSelectStatus = false;
		} else {
			useSelectStatus = true;
		}
		minSizes = (ArrayList<ArrayList<ImageSize>>) getIntent().getSerializableExtra("MinWidHet");
		selectedId = intent.getIntExtra("Sel", DEFAULT_INDEX);
		minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
		allowException = getIntent().getBooleanExtra("ALLOW_EXCEPTION", true);

		// Finds the page whose image index equals Sel; if none matches, position keeps 0.
		for (int idx = 0; idx < imageList.size(); idx++) {
			if (selectedId == imageList.get(idx)) {
				position = idx;
				break;
			}
		}

		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.btnGoPrev).setOnClickListener(this);
		findViewById(R.id.btnGoNext).setOnClickListener(this);

		gallery = findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);

		gallery.setOnItemSelectedListener(new AiroPageSelectListener(this));

		// The adapter must exist before showPosition, which calls notifyDataSetChanged on it.
		refreshAdapter();

		showPosition(position);
	}

	@Override
	public void onBackPressed() {
		// The slot grid is returned only when one was passed in, because selections made here
		// change it.
		if (useSelectStatus) {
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
		switch (v.getId()) {
		case R.id.btnClose:
			onBackPressed();
			break;

		case R.id.btnGoPrev:
			// The field itself changes, so later clicks step on from the new page.
			showPosition(--position);
			break;

		case R.id.btnGoNext:
			showPosition(++position);
			break;

		}
	}

	public final void showPosition(int position) {
		if (gallery != null) {
			gallery.setSelection(position);
			// Rebinding refreshes the select-button state of the visible pages.
			adapter.notifyDataSetChanged();
		}
	}

	private static final int DEFAULT_INDEX = 0;

	/**
	 * Creates the adapter once over imageList. Later calls only rebind, for example after
	 * FileCopyTask finishes.
	 */
	public final void refreshAdapter() {
		if (adapter == null) {
			adapter = new ZoomImageAdapter(this, imageList);
			gallery.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one page per entry of indexList, which refers to the activity's imageList object
	 * itself.
	 */
	public class ZoomImageAdapter extends BaseAdapter {

		public ArrayList<Integer> indexList = new ArrayList<>();
		public Context context;
		public ImageLoader imageLoader = ImageLoader.getInstance();
		public DisplayOptions displayOptions;

		public ZoomImageAdapter(Context context, ArrayList<Integer> lists) {
			this.context = context;
			indexList = lists;

			// Memory and disk caching are off. A stub shows while loading, a placeholder shows for
			// empty or failed sources, and loading is retried up to 3 times.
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

			// Initialises the shared ImageLoader singleton with these options as defaults and a
			// disk cache size of 100*1024*1024 = 104857600 bytes, each time an adapter is built.
			ImageLoaderConfig.ImageLoaderConfigBuilder configBuilder = new ImageLoaderConfig.ImageLoaderConfigBuilder(
					this.context.getApplicationContext());
			configBuilder.defaultDisplayOptions = this.displayOptions;
			configBuilder.fileNameGenerator = new FileNameGenerator();
			configBuilder.diskCacheSize(100 * 1024 * 1024);

			ImageLoaderConfig config = configBuilder.build();
			imageLoader.init(config);

			AppUtils.dipToPx(context, 18.0F);

		}

		@Override
		public int getCount() {
			return indexList.size();
		}

		@Override
		public Object getItem(int pos) {
			return indexList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int pos, View vConv, ViewGroup parent) {
			View vItem;
			// Reuses a recycled page view when one is given. Its image, overlay and button are all
			// set again below, so nothing carries over from the previous page.
			if (vConv == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vItem = inflater.inflate(R.layout.item_zoom_image, null);
			} else {
				vItem = vConv;
			}

			String filePath;
			Long contentId;
			if (sourceType == 0) {
				PhotoItem item = PhotoCache.items.elementAt(indexList.get(pos));
				filePath = "file://" + item.path;
				contentId = item.id;
			} else {
				ListEntry item = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(indexList.get(pos));
				filePath = item.description;
				contentId = item.entryId;
			}

			ImageRequest request = ImageLoader.getInstance().load(filePath);
			request.transform(transformation);
            request.into(vItem.findViewById(R.id.iv_image), null);

			final Button selectButton = vItem.findViewById(R.id.bv_select);

			// A page counts as selected when a bookmark has the same content id and a page value
			// equal to sourceType.
			int index = -1;
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				Bookmark waitUpload = BookmarkStore.bookmarks.get(i);
				if (waitUpload.bookId.equals(contentId) && waitUpload.page == sourceType) {
					index = i;
					break;
				}
			}

			View bgFilter = vItem.findViewById(R.id.iv_fill);
			// Selected pages show the overlay, the close icon and a red button. Other pages hide
			// both and use a purple button, and each state has its own label.
			if (index >= 0) {
				bgFilter.setVisibility(View.VISIBLE);
				vItem.findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
				selectButton.setBackgroundResource(R.drawable.btn_red_radius);
				selectButton.setText("선택취소");
			} else {
				bgFilter.setVisibility(View.GONE);
				vItem.findViewById(R.id.iv_close).setVisibility(View.GONE);
				selectButton.setBackgroundResource(R.drawable.btn_purple_radius);
				selectButton.setText("사진선택");
			}

			// The page index is stored on the button and read back on click, because the reused
			// view, and so the button, may now belong to another page.
			selectButton.setTag(pos);
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (int)v.getTag();
					final Bookmark bookmark = new Bookmark();
					final PhotoItem item;
					final ListEntry listEntry;
					// page and bookId are set before indexOf so the lookup can find an existing
					// bookmark for this image.
					bookmark.page = sourceType;
					if (sourceType == 0) {
						item = PhotoCache.items.elementAt(indexList.get(pos));
						listEntry = null;
						bookmark.bookId = item.id;
					} else {
						item = null;
						listEntry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(indexList.get(pos));
						bookmark.bookId = listEntry.entryId;
					}

					int index = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark);
					// Already selected: the bookmark is removed and, for page 0, the photo's
					// selected flag is cleared. With a slot grid, the slot stored on that bookmark
					// is freed.
					if (index >= 0) {
						final Bookmark uploadItem = BookmarkStore.bookmarks.get(index);
						BookmarkStore.remove(BookmarkStore.bookmarks, uploadItem);
						if (uploadItem.page == 0)
							item.selected = false;
						else
							Objects.requireNonNull(listEntry);
						if (useSelectStatus) {
							selectStatus.get(uploadItem.positionX).set(uploadItem.positionY, false);
						}
					} else {
						final PhotoItem finalItem = item;
						final ListEntry finalListEntry = listEntry;
						final String description;
						final String photoPath;
						long size;

						// Width and height start at 0. They are filled from the photo, or replaced
						// below by the entry's stored size for sessions.
						int width = 0;
						int height = 0;
						if (item != null) {
							// A 0 dimension means the size is unknown, so it is read from the
							// file, and the title is taken from its EXIF date.
							if (item.width == 0 || item.height == 0) {
								item.loadDimensions();
								item.title = PageRenderer.readExifDate(item.path);
							}
							width = item.width;
							height = item.height;
							int angle = AppUtils.getExifRotation(item.path);
							// For a rotation of 90 or 270 degrees, a landscape size is swapped to
							// its displayed orientation. For example, 4000x3000 at 90 degrees
							// becomes 3000x4000.
							if (90 == angle || 270 == angle) {
								if (item.width > item.height) {
									width = item.height;
									height = item.width;
								}
							}
						}
						if (bookmark.page == 0) {
							description = item.extension;
							photoPath = item.path;
							size = item.size;
						} else {
							width = listEntry.width;
							height = listEntry.height;
							description = listEntry.imageUrl;
							// Session images are downloaded in the background to a local file if
							// not already there, and the selection goes on without waiting.
							String localFilePath = StoragePaths.snsSharePaths[bookmark.page] + listEntry.label;
							photoPath = listEntry.description;
                            String snsImageUrl = listEntry.description;
                            // The byte size of session images is not known, so it is set to
                            // 10*1024*1024*3 = 31457280. That equals, and so does not exceed, the
                            // 30*1024*1024 limit checked below.
                            long maxSize = 10L * 1024 * 1024 * 3;
                            new FileCopyTask(snsImageUrl, PathUtil.buildPath(localFilePath, "_.jpg")).execute();
                            size = maxSize;
						}
						final long uploadSize = size;

						// A negative width or height makes the type UNKNOWN, which then fails the
						// format check.
						final String type = (width < 0 || height < 0) ? "UNKNOWN" : description;
						// Counts every bookmark in the shared list; once that count reaches
						// imageCount, a message is shown and nothing is added.
						if ((imageCount != 0) && (BookmarkStore.bookmarks.size() == imageCount)) {
							showMessage(imageCount + "장의 사진을 선택해 주십시오.");
							return;
						}
						if (useSelectStatus) {
							boolean findItem = false;
							int foundX = 0;
							int foundY = 0;
							// Takes the first false slot, scanning rows and then columns. If no
							// slot is false, x and y stay 0.
							for (int i = 0; i < selectStatus.size(); i++) {
								for (int j = 0; j < selectStatus.get(i).size(); j++) {
									if (!selectStatus.get(i).get(j)) {
										foundX = i;
										foundY = j;
										findItem = true;
										break;
									}
								}
								if (findItem) {
									break;
								}
							}
							final int x = foundX;
							final int y = foundY;

							// Local minimums from this slot shadow the activity's fields for the
							// checks below.
							int minWidth = minSizes.get(x).get(y).width;
							int minHeight = minSizes.get(x).get(y).height;

							final PhotoCheckDialog dialog = new PhotoCheckDialog(ImageZoomViewerAiroActivity.this);
							// On dismissal, the bookmark is added with its slot and flagged only
							// if the user confirmed. The adapter is rebound either way.
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (((PhotoCheckDialog) dialog).confirmed) {
										if (bookmark.page == 0)
											finalItem.selected = true;
										else
											Objects.requireNonNull(finalListEntry);
										bookmark.positionX = x;
										bookmark.positionY = y;
										bookmark.flagged = true;
										BookmarkStore.bookmarks.add(bookmark);
										selectStatus.get(x).set(y, true);
									}
									adapter.notifyDataSetChanged();
								}
							});
							dialog.local = (bookmark.page != 0);
							dialog.recommendWidth = minWidth;
							dialog.recommendHeight = minHeight;
							dialog.photoWidth = width;
							dialog.photoHeight = height;
							dialog.okVisible = allowException;

							// Checks run in order, and the first failure shows the dialog with one
							// tag and stops. They test for a type that is not one of five image
							// names (the whole string, ignoring case), a side over 13000 pixels,
							// more than 31457280 bytes, and a size below the slot minimum.
							if (!type.toLowerCase().equals("jpg")
									&& !type.toLowerCase().equals("jpeg")
									&& !type.toLowerCase().equals("png")
									&& !type.toLowerCase().equals("heic")
									&& !type.toLowerCase().equals("heif")) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("PNG");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}
							if (width > 13000 || height > 13000) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("HIGH");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}
							if (uploadSize > 30 * 1024 * 1024) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("SIZE");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}
							if (width < minWidth || height < minHeight) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("LOW");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}

							// All checks passed, so the bookmark is added directly, unflagged, and
							// its slot is marked filled.
							if (bookmark.page == 0)
								item.selected = true;
							else
								Objects.requireNonNull(listEntry);
							bookmark.flagged = false;
							bookmark.positionX = x;
							bookmark.positionY = y;
							BookmarkStore.bookmarks.add(bookmark);
							selectStatus.get(x).set(y, true);
						} else {
							// Without a slot grid, the size is put in portrait order so the
							// shorter side is compared to minWidth. For example, 4000x3000 becomes
							// width 3000 and height 4000.
							if (width > height) {
								int tmp = width;
								width = height;
								height = tmp;
							}

							final PhotoCheckDialog dialog = new PhotoCheckDialog(ImageZoomViewerAiroActivity.this);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// A confirmed dismissal adds a flagged bookmark with no slot
									// position. Here the rebind happens only when the user
									// confirms.
									if (((PhotoCheckDialog) dialog).confirmed) {
										if (bookmark.page == 0)
											finalItem.selected = true;
										else
											Objects.requireNonNull(finalListEntry);
										bookmark.flagged = true;
										BookmarkStore.bookmarks.add(bookmark);
										adapter.notifyDataSetChanged();
									}
								}
							});
							dialog.local = (bookmark.page != 0);
							dialog.recommendWidth = minWidth;
							dialog.recommendHeight = minHeight;
							dialog.photoWidth = width;
							dialog.photoHeight = height;
							dialog.okVisible = allowException;

							// Same checks in the same order as the slot branch, but against the
							// activity's minWidth and minHeight.
							if (!type.toLowerCase().equals("jpg")
									&& !type.toLowerCase().equals("jpeg")
									&& !type.toLowerCase().equals("png")
									&& !type.toLowerCase().equals("heic")
									&& !type.toLowerCase().equals("heif")) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("PNG");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}
							if (width > 13000 || height > 13000) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("HIGH");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}
							if (uploadSize > 30 * 1024 * 1024) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("SIZE");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}
							if (width < minWidth || height < minHeight) {
								dialog.photoPaths.add(photoPath);
								dialog.photoTypes.add("LOW");
								dialog.hideCheckBox = true;
								dialog.show();
								return;
							}

							if (bookmark.page == 0)
								item.selected = true;
							else
								Objects.requireNonNull(listEntry);
							// All checks passed, so the bookmark is added directly without setting
							// flagged or a slot position.
							BookmarkStore.bookmarks.add(bookmark);
						}

						// Reached only when the bookmark was added without a dialog. With a single
						// required image, that first selection closes the viewer and returns the
						// result.
						if (imageCount == 1 && BookmarkStore.bookmarks.size() == 1) {
							onBackPressed();
							return;
						}
					}

					// Rebinds to show the new state. It is skipped when a dialog is showing,
					// because the dialog's dismiss handler rebinds.
					adapter.notifyDataSetChanged();
				}
			});

			return vItem;
		}
	}

	/**
	 * Downloads a session image to a local path on a background thread, showing applyLayout while
	 * it runs.
	 */
	public class FileCopyTask extends AsyncTask<Void, Void, Void> {
		public String url;
		public String filePath;

		public FileCopyTask(String url, String filePath){
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		public void onPreExecute() {
			if ( findViewById(R.id.applyLayout) != null){
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			File localFile = new File(filePath);
			// An existing file is kept, so selecting the same entry again does not download it
			// again.
			if (!localFile.exists())
				AppUtils.downloadToFile(url, filePath);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Rebinds so pages reflect the finished download, then hides the progress layout.
			refreshAdapter();

			if ( findViewById(R.id.applyLayout) != null){
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			// onPostExecute already runs on the main thread, so runOnUiThread runs the
			// AiroZoomRunnable at once rather than queuing it.
			runOnUiThread(new AiroZoomRunnable(this));
		}
	}

}
