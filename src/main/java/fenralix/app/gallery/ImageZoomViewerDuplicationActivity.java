/*
 * Shows picked photos one per page in a gallery and lets the user add or remove them from
 * BookmarkStore.bookmarks. Each page holds an index into PhotoCache.items when FromSNS is 0, or
 * otherwise into the entries of BookmarkStore.sessions at that FromSNS value. onCreate reads the
 * intent extras, finds the starting page and builds ZoomImageAdapter, whose getView draws the
 * image through Picasso and an overlay when a matching bookmark exists. The select button checks
 * format, size and resolution, either adding a bookmark at once or leaving the choice to a
 * PhotoCheckDialog, and the trash icon removes the newest matching bookmark. Both change the
 * shared static state and selectStatus directly, record touched groups in changedIds, and
 * onBackPressed returns these as the result.
 */
package fenralix.app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import items.ImageSize;

import app.model.BookmarkStore;
import app.model.BookmarkStore.Bookmark;
import app.model.EntryList;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.PhotoCheckDialog;

import util.PathUtil;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.utils.OneFlingGallery;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import display.BitmapDecoder;
import imagecache.FileNameGenerator;

public class ImageZoomViewerDuplicationActivity extends FenralixBaseActivity implements View.OnClickListener {

	public static final int ZERO_INDEX = 0;

	public OneFlingGallery gallery;
	/**
	 * Position in imageList being shown; onCreate sets it from the Sel extra, and the Prev and
	 * Next buttons move it by one.
	 */
	public int currentIndex = 0;

	public ZoomImageAdapter adapter;

	/**
	 * 0 selects the local PhotoCache source; any other value indexes BookmarkStore.sessions and is
	 * also the page value written into and matched against bookmarks.
	 */
	public int fromSns;
	/**
	 * Cap on the number of bookmarks; 0 means no cap, and 1 makes the viewer close as soon as the
	 * single photo is taken without a dialog.
	 */
	public int imageCount = 0;
	public ArrayList<Integer> imageList = new ArrayList<Integer>();
	/**
	 * Grid of slots, true once filled; when the caller passes none, selection switches to the
	 * minWidth/minHeight checks instead of per-slot sizes.
	 */
	public ArrayList<ArrayList<Boolean>> selectStatus = new ArrayList<ArrayList<Boolean>>();
	/**
	 * Recommended size for each slot, indexed by the same row and column as selectStatus.
	 */
	public ArrayList<ArrayList<ImageSize>> sizeRanges = new ArrayList<ArrayList<ImageSize>>();
	public int minWidth = 0;
	public int minHeight = 0;
	public int selectedImageId;
	public boolean hasSelectStatus = false;
	/**
	 * Passed to PhotoCheckDialog.okVisible for every warning shown.
	 */
	public boolean allowException = true;

	/**
	 * Distinct orientation (local) or groupIndex (SNS) values of items whose selection changed,
	 * returned as "gridArray".
	 */
	public ArrayList<Integer> changedIds = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_image_zoom_duplication_viewer);
		getWindow().setGravity(Gravity.CENTER);

		fromSns = getIntent().getIntExtra("FromSNS", 0);
		imageCount = getIntent().getIntExtra("IMG_COUNT", 0);
		// The caller must pass ImageList, since the search below calls size() on it.
		imageList = (ArrayList<Integer>) getIntent().getSerializableExtra("ImageList");
		selectStatus = (ArrayList<ArrayList<Boolean>>) getIntent().getSerializableExtra("SelectStatus");
		if (selectStatus == null) {
			hasSelectStatus = false;
		} else {
			hasSelectStatus = true;
		}
		sizeRanges = (ArrayList<ArrayList<ImageSize>>) getIntent().getSerializableExtra("MinWidHet");
		selectedImageId = getIntent().getIntExtra("Sel", 0);

		minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
		allowException = getIntent().getBooleanExtra("ALLOW_EXCEPTION", true);

		// Finds the page whose index equals Sel; e.g. ImageList [4, 7, 9] with Sel 7 gives
		// currentIndex 1, and a missing Sel leaves it at 0.
		for (int i = 0; i < imageList.size(); i++) {
			if (selectedImageId == imageList.get(i)) {
				currentIndex = i;
				break;
			}
		}

		changedIds.clear();

		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.btnGoPrev).setOnClickListener(this);
		findViewById(R.id.btnGoNext).setOnClickListener(this);

		gallery = findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		gallery.setOnItemSelectedListener(new DuplicationPageSelectListener(this));
		// Must run before selectPosition, which calls notifyDataSetChanged on the adapter this
		// creates.
		refreshAdapter();
		selectPosition(currentIndex);
	}

	@Override
	public void onBackPressed() {
		// Result carries changedIds under "gridArray" and, only when one was supplied, the updated
		// selectStatus grid.
		Intent intent = new Intent();
		intent.putExtra("gridArray", changedIds);
		if (hasSelectStatus) {
			intent.putExtra("SelectStatus", selectStatus);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			onBackPressed();
			break;

		case R.id.btnGoPrev:
			currentIndex--;
			selectPosition(currentIndex);
			break;

		case R.id.btnGoNext:
			currentIndex++;
			selectPosition(currentIndex);
			break;
		}
	}

	/**
	 * Moves the gallery to position, then redraws the pages so their bookmark overlays match the
	 * current shared state.
	 */
	public final void selectPosition(int position){
		if (gallery != null) {
			gallery.setSelection(position);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Creates the adapter once over imageList itself, so later calls only need
	 * notifyDataSetChanged to show changes in that list or in the bookmarks.
	 */
	public final void refreshAdapter(){
		if (adapter == null) {
			adapter = new ZoomImageAdapter(this,imageList);
			gallery.setAdapter(adapter);

		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Scales each loaded image to 300dp wide keeping its aspect ratio; at density 2, a 1200x900
	 * source gives rate 0.5 and a 600x450 result.
	 */
	public Transformation transformation = new Transformation() {
		@Override
		public Bitmap transform(Bitmap source) {
			int desiredWidth = PageRenderer.dpToPx(ImageZoomViewerDuplicationActivity.this, 300.0F);
			float resizeRate = (float)desiredWidth/((float)source.getWidth());
			// The height is truncated, so 901 pixels at rate 0.5 gives 450.
			int desiredHeight = (int) (((float)source.getHeight())*resizeRate);
			Bitmap out = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
			// createScaledBitmap can hand back the source itself when the size is unchanged, and
			// recycling it then would destroy the returned bitmap.
			if (out != source) {
				source.recycle();
			}

			return out;
		}

		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	public class ZoomImageAdapter extends BaseAdapter {
		public Context context;
		public ad.SharedImageLoader imageLoader = ad.SharedImageLoader.getInstance();
		public ad.DisplayImageOptions options;
		public ArrayList<Integer> imageIndices;

		/**
		 * Builds display options with stub and no-image drawables, memory and disk caching off and
		 * three retries, then initialises the shared loader with them and a 100 MB disk cache
		 * size.
		 */
		public ZoomImageAdapter(Context context, ArrayList<Integer> list){
			this.context = context;
			this.imageIndices = list;

			ad.DisplayImageOptions.Builder builder = new ad.DisplayImageOptions.Builder();
			builder.loadingRes = R.drawable.stub;
			builder.emptyRes = R.drawable.no_image_camera;
			builder.failRes = R.drawable.no_image_camera;
			builder.cacheInMemory = false;
			builder.cacheOnDisk = false;
			builder.considerExif = true;
			builder.resetViewBeforeLoading = true;
			builder.retryCount = 3;
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.decoder = new BitmapDecoder();
			builder.handler = new Handler();
			options = builder.build();

			ad.ImageLoaderConfiguration.Builder builder1 = new ad.ImageLoaderConfiguration.Builder(this.context.getApplicationContext());
			builder1.defaultDisplayImageOptions = options;
			builder1.diskCacheFileNameGenerator = new FileNameGenerator();
			builder1.diskCacheSize(100 * 1024 * 1024);
			ad.ImageLoaderConfiguration config = builder1.build();
			imageLoader.init(config);

			AppUtils.dipToPx(context, 18.0F);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null){
				LayoutInflater inflater =
						(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_zoom_image_duplication, null);
			}

			int selected = 0;

			Long id = null;
			String imageUrl = "";

			// Vector.elementAt reports a bad index with ArrayIndexOutOfBoundsException, which is
			// logged so the page is still built; id then stays null and no bookmark matches.
			try {
				if (fromSns == 0) {
					PhotoCache.PhotoItem item = PhotoCache.items.elementAt(imageIndices.get(position));
					selected = item.selectedCount;
					imageUrl = "file://"+item.path;
					id = item.id;
				} else {
					EntryList.ListEntry item = BookmarkStore.sessions.elementAt(fromSns).entries.elementAt(imageIndices.get(position));
					selected = item.selectedCount;
					imageUrl = item.imageUrl;
					id = item.entryId;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			ImageView imageView = view.findViewById(R.id.iv_image);
			RequestCreator request = Picasso.get().load(imageUrl);
			request.transform(transformation);
			request.into(imageView, null);

			// A bookmark counts only when both its id and its page match, so an item with the same
			// id from another source is not shown as picked.
			int bookmarkIndex = -1;
			ArrayList<Bookmark> bookmarks = BookmarkStore.bookmarks;
			for (int i = 0; i < bookmarks.size(); i++){
				if (bookmarks.get(i).bookId.equals(id) && bookmarks.get(i).page == fromSns) {
					bookmarkIndex = i;
					break;
				}
			}

			// A picked page shows the fill and trash icons, plus "+N" only when picked more than
			// once, e.g. selectedCount 3 shows "+3".
			View fillView = view.findViewById(R.id.iv_fill);
			if (bookmarkIndex >= 0) {
				fillView.setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
				if (selected > 1) {
					view.findViewById(R.id.tv_count).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.tv_count)).setText("+"+selected);
				} else {
					view.findViewById(R.id.tv_count).setVisibility(View.GONE);
				}
			} else {
				fillView.setVisibility(View.GONE);
				view.findViewById(R.id.iv_close).setVisibility(View.GONE);
				view.findViewById(R.id.tv_count).setVisibility(View.GONE);
			}

			ImageView ivTrash = view.findViewById(R.id.iv_close);
			// The tag carries the position into the click handler, which reads it back at click
			// time.
			ivTrash.setTag(position);
			ivTrash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer position = (Integer)v.getTag();

					// Only one of these is set, according to fromSns.
					PhotoCache.PhotoItem item = null;
					EntryList.ListEntry item1 = null;

					Long id;
					int oids;
					if (fromSns == 0){
						// imageList is the same list object the adapter holds as imageIndices, so
						// the position indexes the same item.
						item = PhotoCache.items.elementAt(imageList.get(position));
						id = item.id;
						oids = item.orientation;
					} else {
						item1 = BookmarkStore.sessions.elementAt(fromSns).entries.elementAt(imageList.get(position));
						id = item1.entryId;
						oids = item1.groupIndex;
					}

					int bookIndex = -1;
					ArrayList<Bookmark> bookmarks = BookmarkStore.bookmarks;
					// Scans from the end so the most recently added bookmark for this photo is the
					// one removed.
					for (int i = bookmarks.size()-1; i >= 0; i--){
						if (bookmarks.get(i).bookId.equals(id) && bookmarks.get(i).page == fromSns) {
							bookIndex = i;
							break;
						}
					}
					if (bookIndex >= 0) {
						Bookmark bookmark2 = BookmarkStore.bookmarks.get(bookIndex);
						BookmarkStore.removeLast(BookmarkStore.bookmarks, bookmark2);
						// The bookmark's page equals fromSns, so item is the one set here exactly
						// when page is 0; local items lose their selected flag only when the count
						// reaches zero.
						if (bookmark2.page == 0) {
							item.selectedCount--;
							if (item.selectedCount == 0) {
								item.selected = false;
							}
						} else {
							item1.selectedCount--;
						}
						if (hasSelectStatus) {
							// Frees the bookmark's slot so the next selection can fill it again.
							selectStatus.get(bookmark2.positionX).set(bookmark2.positionY, false);
						}
						if (!changedIds.contains(oids)) {
							changedIds.add(oids);
						}

						adapter.notifyDataSetChanged();
					}
				}
			});
			Button btnSelect = view.findViewById(R.id.bv_select);
			btnSelect.setBackgroundColor(getResources().getColor(R.color.primary_black));
			btnSelect.setText("사진선택");
			btnSelect.setTag(position);
			btnSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer position = (Integer)v.getTag();
					// New bookmark for this page; it is only stored once the checks pass or a
					// dialog is confirmed.
					Bookmark bookmark = new Bookmark();
					bookmark.page = fromSns;
					int width1 = 0;
					int height1 = 0;
					String uri = "";
					String filePath = "";
					// Overwritten in both branches below before the size check reads it.
					long maxFileSize = 31457280;  // 30 * 1024 * 1024
					EntryList.ListEntry item1 = null;
					PhotoCache.PhotoItem item2 = null;

					try {
						if (fromSns == 0) {
							item2 = PhotoCache.items.elementAt(imageList.get(position));
							bookmark.bookId = item2.id;
						} else {
							item1 = BookmarkStore.sessions.elementAt(fromSns).entries.elementAt(imageList.get(position));
							bookmark.bookId = item1.entryId;
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}

					int checkWidth = 0;
					int checkHeight = 0;
					// For local photos, loads missing dimensions, then swaps them when EXIF says
					// 90 or 270 and the stored size is landscape; e.g. 4000x3000 with rotation 90
					// becomes 3000x4000.
					if (item2 != null) {
						int orientation = AppUtils.getExifRotation(item2.path);
						if (item2.width == 0 || item2.height == 0) {
							item2.loadDimensions();
							item2.title = PageRenderer.readExifDate(item2.path);
						}
						checkWidth = item2.width;
						checkHeight = item2.height;
						if (90 == orientation || 270 == orientation) {
							if (checkWidth > checkHeight) {
								checkWidth = item2.height;
								checkHeight = item2.width;
							}
						}
					}

					// Local photos use the rotated size, the file extension as format and the real
					// file size for the checks.
					if (bookmark.page == 0) {
						// A zero size was already loaded above before checkWidth and checkHeight
						// were read.
						if (item2.width == 0 || item2.height == 0) {
							item2.loadDimensions();
							item2.title = PageRenderer.readExifDate(item2.path);
						}
						width1 = checkWidth;
						height1 = checkHeight;
						uri = item2.extension;
						filePath = item2.path;
						maxFileSize = item2.size;
					} else {
						width1 = item1.width;
						height1 = item1.height;
						uri = item1.description;
						String localPath = StoragePaths.snsSharePaths[bookmark.page] + item1.label;
						filePath = item1.imageUrl;
						new ImageDownloadTask(item1.tag, PathUtil.joinPath(localPath, "_.jpg")).execute();
						maxFileSize = 30 * 1024 * 1024;
					}
					// A negative size turns the format into "UNKNOWN", which fails the format test
					// and shows the "PNG" warning.
					if (width1 < 0 || height1 < 0) {
						uri = "UNKNOWN";
					}

					// Once the bookmark count reaches imageCount, a message asks for that many
					// photos and nothing is added.
					if (imageCount != 0) {
						if (BookmarkStore.bookmarks.size() == imageCount) {
							showMessage(imageCount+"장의 사진을 선택해 주십시오.");
							return;
						}
					}

					if (hasSelectStatus) {
						int row = 0;
						int col = 0;

						boolean flag = false;
						// Picks the first empty slot in row-major order; e.g. [[true, false],
						// [false]] gives row 0, col 1, and a full grid leaves row 0, col 0.
						for (int i = 0; i < selectStatus.size(); i++) {
							for (int j = 0; j < selectStatus.get(i).size(); j++) {
								if (selectStatus.get(i).get(j) == false) {
									row = i;
									col = j;
									flag = true;
									break;
								}
							}
							if (flag) {
								break;
							}
						}

						// Recommended size of the chosen slot, which the dialog and the LOW check
						// compare against.
						int recommendWidth = sizeRanges.get(row).get(col).width;
						int recommendHeight = sizeRanges.get(row).get(col).height;

						PhotoCheckDialog checker = new PhotoCheckDialog(ImageZoomViewerDuplicationActivity.this);

						// local is true for SNS entries and false for photos from PhotoCache.
						checker.local = bookmark.page != 0;
						checker.recommendWidth = recommendWidth;
						checker.recommendHeight = recommendHeight;
						checker.photoWidth = width1;
						checker.photoHeight = height1;
						checker.okVisible = allowException;
						// Final copies for the dismiss listener, which runs after this handler has
						// returned.
						final int finalRow = row;
						final int finalCol = col;
						final Bookmark finalBookmark = bookmark;
						final PhotoCache.PhotoItem finalItem = item2;
						final EntryList.ListEntry finalItem1 = item1;

						// On a confirmed dismiss the photo is added with flagged set, marking it
						// as taken despite a warning; the adapter is refreshed either way.
						checker.setOnDismissListener(new DialogInterface.OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface dlg) {
								PhotoCheckDialog checker = (PhotoCheckDialog)dlg;
								if (checker.confirmed) {
									int oids;
									if (finalBookmark.page == 0) {
										finalItem.selectedCount += 1;
										finalItem.selected = true;
										oids = finalItem.orientation;
									} else {
										finalItem1.selectedCount += 1;
										oids = finalItem1.groupIndex;
									}
									finalBookmark.positionX = finalRow;
									finalBookmark.positionY = finalCol;
									finalBookmark.flagged = true;
									if (!changedIds.contains(oids)) {
										changedIds.add(oids);
									}
									BookmarkStore.bookmarks.add(finalBookmark);
									selectStatus.get(finalRow).set(finalCol, true);
								}
								adapter.notifyDataSetChanged();
							}
						});
						// Checks run in order: format, either side over 13000, file over 30 MB,
						// below the slot's recommended size; the first failure shows the dialog
						// with that type and returns, leaving the add to its dismiss listener.
						if (!(uri.toLowerCase().equals("jpg") || uri.toLowerCase().equals("jpeg") || uri.toLowerCase().equals("png") || uri.toLowerCase().equals("heic") || uri.toLowerCase().equals("heif"))) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("PNG");
							checker.hideCheckBox = true;
							checker.show();
							return;
						} else if (width1 > 13000 || height1 > 13000) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("HIGH");
							checker.hideCheckBox = true;
							checker.show();
							return;
						}  else if (maxFileSize > 30 * 1024 * 1024) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("SIZE");
							checker.hideCheckBox = true;
							checker.show();
							return;
						} else if (width1 < recommendWidth || height1 < recommendHeight) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("LOW");
							checker.hideCheckBox = true;
							checker.show();
							return;
						} else {
							int oids;
							if (bookmark.page == 0) {
								item2.selectedCount += 1;
								item2.selected = true;
								oids = item2.orientation;
							} else {
								item1.selectedCount += 1;
								oids = item1.groupIndex;
							}
							bookmark.positionX = row;
							bookmark.positionY = col;
							bookmark.flagged = false;
							if (!changedIds.contains(oids)) {
								changedIds.add(oids);
							}
							BookmarkStore.bookmarks.add(bookmark);
							selectStatus.get(row).set(col, true);
						}
					} else {
						final Bookmark finalBookmark = bookmark;
						final EntryList.ListEntry finalItem1 = item1;
						final PhotoCache.PhotoItem finalItem = item2;
						// Puts the shorter side in width1, so minWidth is compared with the short
						// side; e.g. 4000x3000 becomes 3000x4000.
						if (width1 > height1) {
							int temp = height1;
							height1 = width1;
							width1 = temp;
						}
						PhotoCheckDialog checker = new PhotoCheckDialog(ImageZoomViewerDuplicationActivity.this);

						checker.local = bookmark.page != 0;
						checker.recommendWidth = minWidth;
						checker.recommendHeight = minHeight;
						checker.photoWidth = width1;
						checker.photoHeight = height1;
						checker.okVisible = allowException;
						// Without slots, a confirmed dialog only records the bookmark and changed
						// group, with no slot position, and refreshes only when confirmed.
						checker.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dlg) {
								PhotoCheckDialog checker = (PhotoCheckDialog)dlg;
								if (checker.confirmed) {
									int oids;
									if (finalBookmark.page == 0) {
										finalItem.selectedCount += 1;
										finalItem.selected = true;
										oids = finalItem.orientation;
									} else {
										finalItem1.selectedCount += 1;
										oids = finalItem1.groupIndex;
									}
									if (!changedIds.contains(oids)) {
										changedIds.add(oids);
									}
									finalBookmark.flagged = true;
									BookmarkStore.bookmarks.add(finalBookmark);
									adapter.notifyDataSetChanged();
								}
							}
						});

						if (!(uri.toLowerCase().equals("jpg") || uri.toLowerCase().equals("jpeg") || uri.toLowerCase().equals("png") || uri.toLowerCase().equals("heic") || uri.toLowerCase().equals("heif"))) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("PNG");
							checker.hideCheckBox = true;
							checker.show();
							return;
						} else if (width1 > 13000 || height1 > 13000) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("HIGH");
							checker.hideCheckBox = true;
							checker.show();
							return;
						}  else if (maxFileSize > 30 * 1024 * 1024) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("SIZE");
							checker.hideCheckBox = true;
							checker.show();
							return;
						} else if (width1 < minWidth || height1 < minHeight) {
							checker.photoPaths.add(filePath);
							checker.photoTypes.add("LOW");
							checker.hideCheckBox = true;
							checker.show();
							return;
						} else {
							// All checks passed, so the bookmark is stored at once, with flagged
							// left at its default.
							int oids;
							if (finalBookmark.page == 0) {
								finalItem.selectedCount += 1;
								finalItem.selected = true;
								oids = finalItem.orientation;
							} else {
								finalItem1.selectedCount += 1;
								oids = finalItem1.groupIndex;
							}
							if (!changedIds.contains(oids)) {
								changedIds.add(oids);
							}
							BookmarkStore.bookmarks.add(finalBookmark);
						}
					}
					// Reached only when no dialog was shown; with a cap of one, taking that photo
					// closes the viewer at once.
					if (imageCount == 1 && BookmarkStore.bookmarks.size() == 1) {
						onBackPressed();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			});

			return view;
		}

		@Override
		public int getCount() {
			return imageIndices.size();
		}

		@Override
		public Object getItem(int position) {
			return imageIndices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Downloads an SNS image to a local file in the background while applyLayout is shown, then
	 * refreshes the pages and hides it.
	 */
	public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
		public String sourceUrl;
		public String localPath;

		public ImageDownloadTask(String sourceUrl, String localPath) {
			this.sourceUrl = sourceUrl;
			this.localPath = localPath;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public Void doInBackground(Void ... args) {
			File file = new File(localPath);
			// An existing file is kept, so a photo selected again is not downloaded twice.
			if (!file.exists()) {
				AppUtils.downloadToFile(sourceUrl, localPath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void arg) {
			super.onPostExecute(arg);

			int index = ZERO_INDEX;
			refreshAdapter();
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			runOnUiThread(new DuplicationZoomRunnable(this));
		}
	}
}
