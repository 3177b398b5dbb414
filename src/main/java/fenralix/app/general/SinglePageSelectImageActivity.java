/*
 * Lets the user pick the photos for a single-page product design (xbanner, tumbler, eldeRen or
 * photobtn) from the device gallery or from an SNS source, then hands them to that product's
 * editing screen. onCreate reads the design from the intent and builds one row of free slots
 * (selectionGrid) with matching minimum pixel sizes (minSizes). Two chained handlers wait for the
 * gallery load and for layout, then populateGalleryList and sortPhotos fill displayItems, which
 * refreshGrid binds to a three-column RecyclerView. Every pick writes three pieces of shared state
 * that must stay in step: a bookmark in the static BookmarkStore.bookmarks, the photo's
 * selectedCount and the slot flag in selectionGrid. updatePreview draws the chosen photos into the
 * product canvas, and goToEditScreen runs FileDownloadTask to fetch uncached SNS files before
 * opening the edit activity.
 */
package fenralix.app.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.printsquare.GraphApiClient;

import bundle.BundleUtils;
import app.text.CountTextFormatter;
import util.PathUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.LayoutHelpers;

import viewutil.ViewTagHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.model.Book;
import app.model.BookLayout;
import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.PhotoBook;
import app.model.TumblerBook;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.elderen.EldeRenDesignSelectActivity;
import fenralix.app.elderen.EldeRenEditActivity;
import fenralix.app.photobtn.PhotoBtnDesignSelectActivity;
import fenralix.app.photobtn.PhotoBtnEditActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.tumbler.TumblerDesignSelectActivity;
import fenralix.app.tumbler.TumblerEditActivity;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.xbanner.XbannerDesignSelectActivity;
import fenralix.app.xbanner.XbannerEditActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import dialog.AutoSelectLoadingHolder;
import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;

import http.RequestParam;

import items.CountLabel;
import items.ImageSize;
import items.ListItem;
import app.text.TextFormatter;
import files.FileUtils;
import app.print.PhotoInfo;
import util.ContentValuesHelper;
import adapter.FaceCheckConfig;
import decoration.DividerDecoration;
import drag.ItemDragListener;
import app.cydavan.download.AntiAliasPaint;

/**
 * Extends PhotoGalleryActivity, which supplies selectionGrid, imageLoader, displayOptions,
 * faceOptions, loadingHandler, loadNewPhotos and showMessage that this class uses. It handles its
 * own button clicks through onClick.
 */
public class SinglePageSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

	public static final int DEFAULT_POSITION = 0;
	/**
	 * Header item whose children AutoSelectTask is working through; toggleGroupSelection sets it
	 * together with pendingCount before starting the task.
	 */
	public ListItem<Integer> pendingGroup;
	public LinearLayout listLayout;
	public LinearLayout loadingLayout;
	public LinearLayout snsBottomLayout;
	public LinearLayout bottomLayout;
	public TextView titleView;
	public RelativeLayout subPhoneLayout;
	public RecyclerView photoRecyclerView;
	public RelativeLayout imageLayout;
	public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
	/**
	 * Upper bound for the index that autoSelectFrom walks; btnAllSelect and the bulk branch set it
	 * from the SNS session count, the whole cache size, or the album's item count.
	 */
	public int pageItemCount;
	/**
	 * Album id chosen in the album list, taken from the row's tag; -1 is the "모든 사진" row, and any
	 * negative value means every cached photo.
	 */
	public int galleryIndex;
	public ImageView previewImage;
	/**
	 * Album found by PhotoCache.findAlbum for galleryIndex; only its bucketName is used here, as
	 * the screen title.
	 */
	public PhotoCache.PhotoAlbum selectedGallery;
	public BookLayout xbannerDesign;
	public TumblerBook tumblerDesign;
	public Book eldeRenDesign;
	public PhotoBook photoBtnDesign;
	public RelativeLayout previewLayout;
	public RelativeLayout upDownButton;
	/**
	 * Number of photos the design needs, copied from the design's frameCount in onCreate and equal
	 * to the slot count in selectionGrid row 0. A value of 1 makes a single accepted tap go
	 * straight to the edit screen and turns off group selection.
	 */
	public int requiredCount;
	/**
	 * The SNS constants double as indexes into BookmarkStore.sessions and
	 * StoragePaths.snsCacheDirs, and sourceType holds one of them; sourceType 0 means the device
	 * gallery.
	 */
	public int SNS_KAKAO = 1;
	public int SNS_GOOGLE = 2;
	public int SNS_FACEBOOK = 3;
	public int SNS_INSTAGRAM = 4;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, and only a
	 * RESULT_OK answer is handled.
	 */
	public int REQUEST_GALLERY_DETAIL = 10;
	public int REQUEST_KAKAO_LOGIN = 21;
	public int REQUEST_GOOGLE_LOGIN = 22;
	public int REQUEST_FACEBOOK_LOGIN = 23;
	public int REQUEST_INSTAGRAM_LOGIN = 24;
	public int sourceType = 0;
	/**
	 * Flat list that the adapter shows. Items of type 1 are date headers holding child positions;
	 * items of type 2 are photos whose value indexes PhotoCache.items (gallery) or the current
	 * session's entries (SNS), and whose headerIndex points back at their header.
	 */
	public List<ListItem<Integer>> displayItems = new ArrayList<>();
	/**
	 * Index into sortOptions chosen in the sort dialog; it is reused when an album is reopened.
	 * sortPhotos also accepts 2 and 3, but the dialog only offers 0 and 1.
	 */
	public int sortMode = 0;
	public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indexes of the photos in the current source: positions in PhotoCache.items filtered by
	 * album, or 0..n-1 for SNS entries. sortPhotos reorders it in place, and autoSelectFrom and
	 * findGroupHeaderPosition read it by position.
	 */
	public ArrayList<Integer> filteredGalleryIndexes = new ArrayList<>();
	/**
	 * True while the rendered product preview is shown; false while the horizontal strip of
	 * selected photos is shown instead. Most refresh paths pick updatePreview or
	 * refreshSelectedStrip by this flag.
	 */
	public boolean previewExpanded = true;
	/**
	 * Recommended minimum pixel size for each slot, laid out in the same rows and columns as
	 * selectionGrid, so a free slot's position also indexes its minimum size.
	 */
	public ArrayList<ArrayList<ImageSize>> minSizes = new ArrayList<>();
	/**
	 * Position in filteredGalleryIndexes (or in the SNS entry list) that the single-step mode of
	 * autoSelectFrom is examining; the dialog dismiss callback advances it too.
	 */
	public int currentIndex = 0;
	/**
	 * Cleared while a FileCopyTask is running and set again in its onPostExecute; grid taps and
	 * close taps are ignored while it is false.
	 */
	public boolean clickable = true;
	/**
	 * Makes populateGalleryList open the "모든 사진" row on its first run even when galleryIndex
	 * already names an album.
	 */
	public boolean firstLoad = true;
	public boolean snsOpen = false;
	/**
	 * Set when a drag ends on an item; the next long click then only clears the flag instead of
	 * opening the zoom viewer.
	 */
	public boolean longClickMode = false;
	/**
	 * How many children of pendingGroup AutoSelectTask still has to examine. It counts down from
	 * children.size(), and the child examined is children.get(size - pendingCount), so the list is
	 * walked from the front.
	 */
	public int pendingCount = 0;
	/**
	 * When true, selection runs without asking about each photo. autoSelectFrom then uses its bulk
	 * loop, and AutoSelectTask accepts photos below the minimum size and marks them flagged.
	 */
	public boolean autoSelecting = false;
	/**
	 * sortPhotos zeroes the selectedCount of each gallery photo only while this is true, which is
	 * only on the first gallery sort.
	 */
	public boolean firstSort = true;
	/**
	 * While a reset flag is true, each sortPhotos call for that SNS source zeroes the
	 * selectedCount of every listed entry.
	 */
	public boolean resetKakao = true;
	public boolean resetGoogle = true;
	public boolean resetFacebook = true;
	public boolean resetInstagram = true;
	/**
	 * The first onResume comes right after onCreate, which already starts loading; this flag makes
	 * that first resume return at once.
	 */
	public boolean skipResume = true;
	public String productName = "";

	//----- 인스타그램 전용 -----//
	public int instagramLimit = 96;
	/**
	 * Guards against starting a second InstagramMediaLoadTask while one is running; it is set in
	 * onPreExecute and cleared at the end of a successful onPostExecute.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	/**
	 * Session token read from the "fenralix_photo" preferences when the grid is scrolled to the
	 * bottom with Instagram as the source.
	 */
	public String instagramToken = "";
	/**
	 * The six Instagram lists grow in step, one element per collected image, so index i in each
	 * list describes the same image; onPostExecute turns index i into session entry i.
	 */
	public ArrayList<String> instagramIds = new ArrayList<>();
	public ArrayList<String> instagramUrls = new ArrayList<>();
	public ArrayList<String> instagramThumbUrls = new ArrayList<>();
	public ArrayList<String> instagramDates = new ArrayList<>();
	public ArrayList<Integer> instagramHeights = new ArrayList<>();
	public ArrayList<Integer> instagramWidths = new ArrayList<>();

	/**
	 * Full-width layout params for visible cells and 0x0 params for collapsed ones; a collapsed
	 * gallery cell leaves no gap in the grid.
	 */
	public final RecyclerView.LayoutParams itemLayoutParams;
	public final RecyclerView.LayoutParams hiddenLayoutParams;
	/**
	 * Runs once imageLayout has a width. It loads new photos, builds the album list and hides the
	 * loading layout.
	 */
	public final Handler previewHandler;
	/**
	 * Polls every 50 ms until the parent gallery's loadedCount equals lastCount, then triggers
	 * previewHandler.
	 */
	public final Handler loadingHandler3;
	/**
	 * Animates the "applying" image while a FileCopyTask runs; FileCopyTask starts it and stops
	 * it.
	 */
	public Handler applyingSpinnerHandler;

	/**
	 * Header tap handler, static and given the activity. A checked header has all its photos
	 * deselected; an unchecked one queues its photos for AutoSelectTask. It relies on sortPhotos
	 * placing a header's photo items directly after it in the adapter data.
	 */
	public static void toggleGroupSelection(SinglePageSelectImageActivity activity, int pos) {
		ListItem<Integer> group = activity.photoAdapter.getData().get(pos);
		// An empty group has nothing to select or clear.
		if (group.children.size() == 0) return;
		if (group.checked) {

			group.checked = false;

			PhotoCache.PhotoItem selectedPP = null;
			EntryList.ListEntry selectedSE = null;
			// Children occupy the adapter positions pos+1 through pos+children.size(), so i starts
			// at 1.
			for (int i = 1; i <= group.children.size(); i++) {

				int value = activity.photoAdapter.getData().get(pos + i).value;
				int source = activity.sourceType;

				Long photoId;
				int count;

				// sourceType 0 reads the cached gallery photo; any other value reads the entry in
				// that SNS session, and both give the id and selection count used for the bookmark
				// lookup.
				if (source == 0) {
					selectedPP = PhotoCache.items.elementAt(value);
					count = selectedPP.selectedCount;
					photoId = selectedPP.id;
				} else {
					selectedSE = BookmarkStore.sessions.elementAt(source).entries.elementAt(value);
					count = selectedSE.selectedCount;
					photoId = selectedSE.entryId;
				}

				// This first search only checks that the photo has at least one bookmark from the
				// current source; a photo with none is skipped.
				int group2 = -1;
				for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
					if (BookmarkStore.bookmarks.get(k).bookId.equals(photoId) && BookmarkStore.bookmarks.get(k).page == source) {
						group2 = k;
						break;
					}
				}

				if (group2 < 0) continue;

				BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(group2);

				// A photo picked several times has one bookmark per pick, so the removal runs up
				// to count times. It searches again each time because removing a bookmark shifts
				// the later indexes, and it stops early when no match is left.
				for (int c = 0; c < count; c++) {

					int group3 = -1;
					for (int k = 0; k < BookmarkStore.bookmarks.size(); k++) {
						if (BookmarkStore.bookmarks.get(k).bookId.equals(photoId) && BookmarkStore.bookmarks.get(k).page == source) {
							group3 = k;
							break;
						}
					}

					if (group3 < 0) break;

					selected = BookmarkStore.bookmarks.get(group3);
					BookmarkStore.remove(BookmarkStore.bookmarks, selected);
					// Freeing the slot lets the next selection reuse it, because every selection
					// path takes the first free slot.
					activity.selectionGrid.get(selected.positionX).set(selected.positionY, false);
				}
				// selected is the last bookmark removed, whose page equals the current source, so
				// this picks the gallery or SNS object loaded above and zeroes its count.
				if (selected.page == 0) {
					selectedPP.selected = false;
					selectedPP.selectedCount = 0;
				} else {
					selectedSE.selectedCount = 0;
				}

				// The grid and the preview or strip are refreshed after each child, and the grid
				// once more after the loop.
				activity.refreshGrid();
				if (activity.previewExpanded) {
					activity.updatePreview();
				} else {
					activity.refreshSelectedStrip();
				}
			}

			activity.refreshGrid();

		} else if (BookmarkStore.bookmarks.size() == activity.requiredCount) {
			activity.showMessage(activity.requiredCount + "장의 사진을 선택해 주십시오.");
		} else if (BookmarkStore.bookmarks.size() < activity.requiredCount && group.children.size() != 0) {
			activity.pendingGroup = group;
			activity.pendingCount = group.children.size();
			activity.new AutoSelectTask().execute();
		}
	}

	/**
	 * Renders a photobtn design at twice its page size: a grey background, then each frame filled
	 * with its cropped photo or an empty placeholder, then the icons on top. photoList must hold
	 * one element per frame, in frame order, with null for an empty frame. It returns null when
	 * any exception or OutOfMemoryError is caught.
	 */
	public static Bitmap renderPhotoBtnBitmap(PhotoBook design, ArrayList<PhotoInfo> photoList, boolean checkNewPhoto) {

		AntiAliasPaint paint = new AntiAliasPaint();

		try {
			// All coordinates use a factor of 2; for example a 300 x 200 page gives a 600 x 400
			// bitmap, and a frame at (10, 20) is drawn at (20, 40).
			float width = design.pageWidth * 2.0F;
			float height = design.pageHeight * 2.0F;
			Bitmap resultBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);

			Paint stxoke = new Paint();
			stxoke.setColor(Color.parseColor("#b3b3b3"));
			canvas.drawRect(0.0F, 0.0F, width, height, stxoke);

			for (int i = 0; i < design.frames.size(); i++) {

				float x = design.frames.get(i).posX * 2.0F;		// 2 :하이레졸루션
				float y = design.frames.get(i).posY * 2.0F;		// 2 :하이레졸루션
				float w = design.frames.get(i).width * 2.0F;		// 2 :하이레졸루션
				float h = design.frames.get(i).height * 2.0F;		// 2 :하이레졸루션

				// Oversized frames are capped at the page size, not at the space left to the page
				// edge.
				if (w > design.pageWidth * 2.0F) {
					w = design.pageWidth * 2.0F;
				}
				if (h > design.pageHeight * 2.0F) {
					h = design.pageHeight * 2.0F;
				}

				PhotoInfo photoInfo = photoList.get(i);

				// An empty frame becomes a grey rectangle with a lighter rectangle inset by about
				// a pixel, which draws a thin border.
				if (photoInfo == null) {
					stxoke.setColor(Color.parseColor("#b3b3b3"));
					canvas.drawRect((int) (x), (int) (y), (int) (x + w), (int) (y + h), stxoke);

					stxoke.setColor(Color.parseColor("#e6e6e6"));
					canvas.drawRect((int) (x) + 1, (int) (y) + 1, (int) (x + w) - 2, (int) (y + h) - 2, stxoke);

				} else {

					// A checked PhotoInfo gets "_.jpg" added to its own path field, so the
					// caller's object changes; updatePreview sets checked for SNS entries.
					if (photoInfo.checked) {
						photoInfo.path += "_.jpg";
					}

					File chkFile = new File(photoInfo.path);
					// A frame whose file is missing is skipped and keeps the grey background.
					if (!chkFile.exists()) {
						continue;
					}

					// With checkNewPhoto, rotation, size and the crop rectangle are computed again
					// for the frame's unscaled size before drawing.
					if (checkNewPhoto) {
						photoInfo.updateRotationAndSize();
						photoInfo.computeCropRect(design.frames.get(i).width, design.frames.get(i).height);
					}

					Bitmap bitmap = AppUtils.loadBitmapRotated(photoInfo.path, 128, photoInfo.rotation);
					// The crop rectangle is in the oriented original's pixels, and ratio maps it
					// onto the decoded bitmap. Example: an oriented width of 4000 decoded to 500
					// gives ratio 0.125, so a cropLeft of 800 becomes srcLeft 100.
					float ratio = (float) bitmap.getWidth() / photoInfo.getOrientedWidth();
					int srcLeft = (int) (photoInfo.cropLeft * ratio);
					int srcTop = (int) (photoInfo.cropTop * ratio);
					int srcWidth = (int) ((photoInfo.cropRight - photoInfo.cropLeft) * ratio);
					int srcHeight = (int) ((photoInfo.cropBottom - photoInfo.cropTop) * ratio);
					// The clamps keep the source rectangle inside the decoded bitmap when rounding
					// or a stale crop would overrun it.
					if (srcLeft < 0) srcLeft = 0;
					if (srcTop < 0) srcTop = 0;
					if (srcLeft + srcWidth > bitmap.getWidth()) srcWidth = bitmap.getWidth() - srcLeft;
					if (srcTop + srcHeight > bitmap.getHeight()) srcHeight = bitmap.getHeight() - srcTop;

					Rect srcRect = new Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight);
					Rect dstRect = new Rect((int) (x), (int) (y), (int) (x + w), (int) (y + h));
					canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

					// Each decoded photo is recycled as soon as it is drawn, so only one full
					// photo bitmap is held at a time.
					bitmap.recycle();
				}
			}

			// Icons are drawn after all frames so they sit above the photos; an icon whose bitmap
			// fails to load is skipped.
			for (int i = 0; i < design.icons.size(); i++) {

				float x = design.icons.get(i).posX * 2.0F;    // 2 :하이레졸루션
				float y = design.icons.get(i).posY * 2.0F;    // 2 :하이레졸루션
				float w = design.icons.get(i).width * 2.0F;    // 2 :하이레졸루션
				float h = design.icons.get(i).height * 2.0F;    // 2 :하이레졸루션

				Bitmap bitmap = AppUtils.loadBitmap(design.icons.get(i).getFilePath(), 512);

				if (bitmap != null) {
					Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					Rect dstRect = new Rect((int) (x), (int) (y), (int) (x + w), (int) (y + h));
					canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

					bitmap.recycle();
				}
			}

			return resultBitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Renders a tumbler design at 1:1 in layers: deco_low icons, then photo frames, then deco_high
	 * icons, then the tumbler overlay over the whole canvas. Each rotated item is drawn inside a
	 * canvas save and rotate around its own centre, then restored. Ellipse frames are masked to a
	 * circle. It returns null when any exception or OutOfMemoryError is caught.
	 */
	public static Bitmap renderTumblerBitmap(TumblerBook design, ArrayList<PhotoInfo> photoList, boolean checkNewPhoto) {

		AntiAliasPaint paint = new AntiAliasPaint();

		try {
			float width = design.pageWidth * 1.0F;
			float height = design.pageHeight * 1.0F;
			Bitmap resultBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);

			Paint stxoke = new Paint();
			stxoke.setColor(Color.parseColor("#b3b3b3"));
			canvas.drawRect(0.0F, 0.0F, width, height, stxoke);

			for (int i = 0; i < design.icons.size(); i++) {
				// Only deco_low icons are drawn in this pass, so they end up beneath the photos.
				if (design.icons.get(i).styleName.equals("deco_low")) {

					float x = design.icons.get(i).posX * 1.0F;
					float y = design.icons.get(i).posY * 1.0F;
					float w = design.icons.get(i).width * 1.0F;
					float h = design.icons.get(i).height * 1.0F;

					// 회전
					float rotate = design.icons.get(i).angle; // 회전 값
					// Save and restore are both guarded by the same rotate != 0 test, so they pair
					// up and the next item starts from an unrotated canvas.
					if (rotate != 0) {
						canvas.save();
						canvas.rotate(rotate, x + w / 2, y + h / 2);
					}

					Bitmap bitmap = AppUtils.loadBitmap(design.icons.get(i).getFilePath(), 512);

					if (bitmap != null) {
						Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						Rect dstRect = new Rect((int) (x), (int) (y), (int) (x + w), (int) (y + h));
						canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

						bitmap.recycle();
					}

					// 회전
					if (rotate != 0) {
						canvas.restore();
					}
				}

			}

			for (int i = 0; i < design.frames.size(); i++) {

				float x = design.frames.get(i).posX * 1.0F;
				float y = design.frames.get(i).posY * 1.0F;
				float w = design.frames.get(i).width * 1.0F;
				float h = design.frames.get(i).height * 1.0F;

				// 회전
				float rotate = design.frames.get(i).angle; // 회전 값
				// The pivot is computed from the frame's size before the clamp below, so a clamped
				// frame still turns about its unclamped centre.
				if (rotate != 0) {
					canvas.save();
					canvas.rotate(rotate, x + w / 2, y + h / 2);
				}

				// 사진 사이즈가 캔버스 오버일 경우
				if (w > design.pageWidth * 1.0F) {
					w = design.pageWidth * 1.0F;
				}
				if (h > design.pageHeight * 1.0F) {
					h = design.pageHeight * 1.0F;
				}

				PhotoInfo photoInfo = photoList.get(i);
				if (photoInfo == null) {
					stxoke.setColor(Color.parseColor("#b3b3b3"));
					// The circle placeholder uses half the width as its radius, so for an ellipse
					// frame only the width matters.
					if (design.frames.get(i).shape.equals("ellipse")) { // 원일경우
						canvas.drawCircle(x + w / 2, y + h / 2, w / 2, stxoke);
					} else {
						canvas.drawRect((int) (x), (int) (y), (int) (x + w), (int) (y + h), stxoke);
					}
					stxoke.setColor(Color.parseColor("#e6e6e6"));
					if (design.frames.get(i).shape.equals("ellipse")) { // 원일경우
						canvas.drawCircle(x + w / 2, y + h / 2, (w / 2) - 1, stxoke);
					} else {
						canvas.drawRect((int) (x) + 1, (int) (y) + 1, (int) (x + w) - 2, (int) (y + h) - 2, stxoke);
					}

					// 회전
					if (rotate != 0) {
						// The placeholder branch has its own restore because it never reaches the
						// restore at the end of the photo branch.
						canvas.restore();
					}

				} else {

					if (photoInfo.checked) {
						photoInfo.path += "_.jpg";
					}

					File chkFile = new File(photoInfo.path);
					if (!chkFile.exists()) {
						// The continue skips the restore at the end of the photo branch, so a
						// rotated frame whose file is missing restores its rotation here.
						if (rotate != 0) {
							canvas.restore();
						}
						continue;
					}

					if (checkNewPhoto) {
						photoInfo.updateRotationAndSize();
						photoInfo.computeCropRect(design.frames.get(i).width, design.frames.get(i).height);
					}

					// This renderer decodes with 512 where renderPhotoBtnBitmap passes 128, and
					// then applies the same crop mapping.
					Bitmap bitmap = AppUtils.loadBitmapRotated(photoInfo.path, 512, photoInfo.rotation);
					float ratio = (float) bitmap.getWidth() / photoInfo.getOrientedWidth();
					int srcLeft = (int) (photoInfo.cropLeft * ratio);
					int srcTop = (int) (photoInfo.cropTop * ratio);
					int srcWidth = (int) ((photoInfo.cropRight - photoInfo.cropLeft) * ratio);
					int srcHeight = (int) ((photoInfo.cropBottom - photoInfo.cropTop) * ratio);

					if (srcLeft < 0) srcLeft = 0;
					if (srcTop < 0) srcTop = 0;
					if (srcLeft + srcWidth > bitmap.getWidth()) srcWidth = bitmap.getWidth() - srcLeft;
					if (srcTop + srcHeight > bitmap.getHeight()) srcHeight = bitmap.getHeight() - srcTop;

					Rect srcRect = new Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight);
					Rect dstRect = new Rect((int) (x), (int) (y), (int) (x + w), (int) (y + h));

					// For an ellipse frame the photo is first drawn into an offscreen bitmap of
					// the frame's size. A circle is painted there first, and SRC_IN keeps photo
					// pixels only where the circle is opaque; the result is then scaled into the
					// frame.
					if (design.frames.get(i).shape.equals("ellipse")) {  // 원형 템플릿 사진 처리

						Bitmap output = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
						Canvas dtx = new Canvas(output);

						Paint photoPaint = new Paint();
						Rect rect = new Rect(0, 0, (int) w, (int) h);

						photoPaint.setAntiAlias(true);
						dtx.drawARGB(0, 0, 0, 0);
						// The circle is placed from the width alone. Example: a 200 x 300 frame
						// gets a circle of radius 100 centred at (100, 100), leaving the bottom
						// 100 rows transparent.
						float r = (int) (w / 2);
						dtx.drawCircle(r, r, r, photoPaint);
						photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						dtx.drawBitmap(bitmap, srcRect, rect, photoPaint);

						canvas.drawBitmap(output, rect, dstRect, paint);

						output.recycle();

					} else {
						canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
					}

					bitmap.recycle();

					// 회전
					if (rotate != 0) {
						canvas.restore();
					}

				}
			}

			// deco_high icons are drawn after the photos so they cover them.
			for (int i = 0; i < design.icons.size(); i++) {
				if (design.icons.get(i).styleName.equals("deco_high")) {

					float x = design.icons.get(i).posX * 1.0F;
					float y = design.icons.get(i).posY * 1.0F;
					float w = design.icons.get(i).width * 1.0F;
					float h = design.icons.get(i).height * 1.0F;

					// 회전
					float rotate = design.icons.get(i).angle; // 회전 값
					if (rotate != 0) {
						canvas.save();
						canvas.rotate(rotate, x + w / 2, y + h / 2);
					}

					Bitmap bitmap = AppUtils.loadBitmap(design.icons.get(i).getFilePath(), 512);
					if (bitmap != null) {
						Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						Rect dstRect = new Rect((int) (x), (int) (y), (int) (x + w), (int) (y + h));

						canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
						bitmap.recycle();
					}

					// 회전
					if (rotate != 0) {
						canvas.restore();
					}

				}
			}
			// The overlay from StoragePaths.tumblerOverlayPath is stretched over the full canvas
			// as the top layer.
			Bitmap bitmap5 = AppUtils.loadBitmap(StoragePaths.tumblerOverlayPath, 512);
			Rect srcRect5 = new Rect(0, 0, bitmap5.getWidth(), bitmap5.getHeight());
			Rect dstRect5 = new Rect(0, 0, (int) width, (int) height);
			canvas.drawBitmap(bitmap5, srcRect5, dstRect5, null);

			return resultBitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Selects photos in order from startIndex until every slot is filled or the list ends. With
	 * autoSelecting set it runs a bulk loop that adds each suitable photo and skips the rest
	 * without asking. Otherwise it examines one photo: an accepted photo leads to a recursive call
	 * for the next index, and a rejected one opens AutoSelectLoadingHolder, whose dismissal
	 * continues the walk.
	 */
	public final void autoSelectFrom(int startIndex) { // 자동선택

		currentIndex = startIndex;

		// Stops when the index is past pageItemCount or the slots are full, and refreshes the grid
		// and the preview or strip.
		if (currentIndex >= pageItemCount || BookmarkStore.bookmarks.size() >= requiredCount) {
			refreshGrid();
			if (previewExpanded) {
				updatePreview();
			} else {
				refreshSelectedStrip();
			}
			return;
		}

		if (autoSelecting) { // 전체 선택
			if (sourceType != 0) {
				// The bulk loop recomputes its bound from the source, the same way the
				// btnAllSelect click does.
				pageItemCount = BookmarkStore.sessions.elementAt(sourceType).count;
			} else {
				if (galleryIndex < 0) pageItemCount = PhotoCache.items.size();
				else pageItemCount = PhotoCache.countItemsInAlbum(galleryIndex);
			}
			// i is a position in filteredGalleryIndexes for gallery photos but an index into the
			// session's entry list for SNS photos.
			for (int i = 0; i < pageItemCount && BookmarkStore.bookmarks.size() < requiredCount; i++) {

				BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();

				int width, height;
				String extension;
				long size;
				PhotoCache.PhotoItem si;
				EntryList.ListEntry se;

				if (sourceType == 0) {
					si = PhotoCache.items.elementAt(filteredGalleryIndexes.get(i).intValue());
					width = si.width;
					height = si.height;
					selected.page = 0;
					selected.bookId = si.id;
					extension = si.extension;
					size = si.size;
					se = null;
				} else {
					se = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
					width = se.width;
					height = se.height;
					selected.page = sourceType;
					selected.bookId = se.entryId;
					extension = se.imageUrl;
					si = null;
					// SNS entries have no known file size, so they get exactly the 30 MB limit
					// (31,457,280 bytes), which passes the size <= limit test below.
					size = 30 * 1024 * 1024;
				}

				// first free slot of the single page
				int cx = 0;
				while (true) {
					// If no slot is free, cx falls back to 0 so the minSizes lookup stays in
					// range; the loop condition means this only happens when selectionGrid and the
					// bookmark count disagree.
					if (cx >= requiredCount) {
						cx = 0;
						break;
					}
					if (!selectionGrid.get(0).get(cx)) {
						break;
					}
					cx++;
				}

				int minW = minSizes.get(0).get(cx).width;
				int minH = minSizes.get(0).get(cx).height;

				// BookmarkStore.contains skips a photo that already has a bookmark, so the bulk
				// loop never adds a second copy.
				if (!BookmarkStore.contains(BookmarkStore.bookmarks, selected)) {

					// After the swap width is the longer side. The short side (height) is then
					// checked against the slot's minimum width and the long side against its
					// minimum height.
					if (width <= height) {
						int swap = width;
						width = height;
						height = swap;
					}

					// A photo is accepted when it is jpg, jpeg, png, heic or heif in any letter
					// case, at most 13000 px on each side and at most 30 MB; nothing is reported
					// for the others.
					if (height >= minW && width >= minH
							&& (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
							&& height <= 13000 && width <= 13000 && size <= 30 * 1024 * 1024) {

						BookmarkStore.bookmarks.add(selected);
						selected.positionY = cx;
						selectionGrid.get(0).set(cx, true);
						if (sourceType == 0) {
							si.selected = true;
							si.selectedCount++;
						} else {
							se.selectedCount++;
						}
					}
				}

				// findGroupHeaderPosition finds this photo's item in displayItems, and its
				// headerIndex names the header whose checkmark is recomputed.
				updateGroupChecked(displayItems.get(findGroupHeaderPosition(i)).headerIndex);
			}
			refreshSelectedStrip();
			refreshGrid();
			if (previewExpanded) {
				updatePreview();
			} else {
				refreshSelectedStrip();
			}
			// The bulk pass ends here, and later calls go back to single-step mode.
			autoSelecting = false;
			return;
		}

		BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();

		int width, height;
		String extension;
		String photoPath;
		long size;
		PhotoCache.PhotoItem si;
		EntryList.ListEntry se;

		if (sourceType == 0) {
			si = PhotoCache.items.elementAt(filteredGalleryIndexes.get(currentIndex).intValue());
			selected.bookId = si.id;
			selected.page = 0;
			// Gallery dimensions are loaded lazily; the same call reads the EXIF date into the
			// title.
			if (si.width == 0 || si.height == 0) {
				si.loadDimensions();
				si.title = PageRenderer.readExifDate(si.path);
			}
			width = si.width;
			height = si.height;
			extension = si.extension;
			photoPath = si.path;
			size = si.size;
			se = null;
		} else {
			se = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
			selected.bookId = se.entryId;
			selected.page = sourceType;
			width = se.width;
			height = se.height;
			extension = se.imageUrl;
			// The SNS path is the source's cache folder plus the entry's label; it is used only to
			// name the photo in the rejection dialog.
			photoPath = StoragePaths.snsCacheDirs[selected.page] + se.label;
			size = 30 * 1024 * 1024;
			si = null;
		}

		int row = 0;
		int col = 0;
		boolean yesNoFound = false;
		// Rows are scanned first and then columns, so the first free slot is taken; if none is
		// free row and col stay 0.
		for (int y = 0; y < selectionGrid.size(); y++) {
			for (int x = 0; x < selectionGrid.get(y).size(); x++) {
				if (selectionGrid.get(y).get(x) == false) {
					col = x;
					row = y;
					yesNoFound = true;
					break;
				}
			}
			if (yesNoFound == true) break;
		}

		int minW = minSizes.get(row).get(col).width;
		int minH = minSizes.get(row).get(col).height;
		// The dialog only gathers the rejected photo here and is shown at the end of the method
		// when it has any path.
		final AutoSelectLoadingHolder dialog = new AutoSelectLoadingHolder(SinglePageSelectImageActivity.this);
		dialog.fromSns = selected.page != 0;

		if (!BookmarkStore.contains(BookmarkStore.bookmarks, selected)) {

			// The swap runs the other way from the bulk loop: width becomes the shorter side and
			// is compared with minW, height with minH.
			if (width > height) {
				int swap = height;
				height = width;
				width = swap;
			}

			// Only the first failing check is recorded, in the order format ("PNG"), too small
			// ("LOW"), too large ("HIGH"), then file size ("SIZE").
			if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif")) == false) {
				dialog.paths.add(photoPath);
				dialog.reasons.add("PNG");

			} else if (!(width >= minW && height >= minH)) {
				dialog.paths.add(photoPath);
				dialog.reasons.add("LOW");

			} else if (!(width <= 13000 && height <= 13000)) {
				dialog.paths.add(photoPath);
				dialog.reasons.add("HIGH");

			} else if (size > 30 * 1024 * 1024) {
				dialog.paths.add(photoPath);
				dialog.reasons.add("SIZE");

			} else {
				// The photo is accepted: count, bookmark and slot flag are set together, and its
				// header's checkmark is recomputed.
				if (selected.page == 0) {
					si.selected = true;
					si.selectedCount++;
				} else {
					se.selectedCount++;
				}
				selected.positionX = row;
				selected.positionY = col;

				BookmarkStore.bookmarks.add(selected);
				selectionGrid.get(row).set(col, true);

				updateGroupChecked(displayItems.get(findGroupHeaderPosition(currentIndex)).headerIndex);

				// The pre-increment advances to the next photo before the stop test, so reaching
				// the end or filling the last slot ends the walk with a refresh.
				if (++currentIndex >= pageItemCount || BookmarkStore.bookmarks.size() >= requiredCount) {
					autoSelecting = false;
					refreshGrid();
					if (previewExpanded) {
						updatePreview();
					} else {
						refreshSelectedStrip();
					}
					return;
				}
				// Each accepted photo leads to one recursive call, so a run of accepted photos
				// nests one call per photo until a stop or a rejection.
				autoSelectFrom(currentIndex);
			}
		} else {
			if (++currentIndex >= pageItemCount || BookmarkStore.bookmarks.size() >= requiredCount) {
				autoSelecting = false;
				refreshGrid();
				if (previewExpanded) {
					updatePreview();
				} else {
					refreshSelectedStrip();
				}
				return;
			}
			updateGroupChecked(displayItems.get(findGroupHeaderPosition(currentIndex - 1)).headerIndex);
			autoSelectFrom(currentIndex);
		}

		if (dialog.paths.size() > 0) {
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog1) {

					AutoSelectLoadingHolder dialog2 = (AutoSelectLoadingHolder) dialog1;

					// A cancelled dialog ends the walk, leaving the current selection as it is.
					if (dialog2.cancelled) {
						return;
					}

					updateGroupChecked(displayItems.get(findGroupHeaderPosition(currentIndex)).headerIndex);

					// Dismissing without cancel skips the rejected photo; applyToRest switches the
					// rest of the walk to the bulk mode.
					int next = ++currentIndex;
					if (dialog2.applyToRest) autoSelecting = true;
					else autoSelecting = false;

					if (next < pageItemCount && BookmarkStore.bookmarks.size() < requiredCount) {
						autoSelectFrom(currentIndex);
						return;
					}
					autoSelecting = false;
					refreshGrid();
					if (previewExpanded) {
						updatePreview();
					} else {
						refreshSelectedStrip();
					}
				}
			});
		}
	}

	/**
	 * 사진 그리드 리스트뷰
	 */
	public final void refreshGrid() {

		// The first call builds the adapter, grid layout, touch handlers and divider decoration;
		// later calls only notify the adapter, since it shares the displayItems list that
		// sortPhotos rebuilds. Each call then re-renders the preview for multi-photo designs and
		// adds the scroll listener that loads more Instagram media.
		if (photoAdapter == null) {

			photoAdapter = new BaseHeaderAdapter<ListItem<Integer>>(displayItems) {

				@Override
				public void convert(BaseViewHolder holder, ListItem<Integer> item) {
					int itemViewType = holder.getItemViewType();
					// View type 1 is a date header. Its select-all icon is hidden for single-photo
					// designs because group selection is turned off there.
					if (itemViewType == 1) {
						if (requiredCount == 1) {
							holder.getView(R.id.imgAll).setVisibility(View.GONE);
						} else {
							int resource = item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1;
							holder.setImageResource(R.id.imgAll, resource);
						}
						holder.setText(R.id.txt_header, item.title);
					} else if (itemViewType == 2) {

						// item.value indexes the gallery cache or the current SNS session's
						// entries, depending on sourceType.
						int galleryImageOffset = item.value;
						String imageUri;

						Long photoId;
						Boolean visible;
						PhotoCache.PhotoItem pp;
						EntryList.ListEntry se;
						if (sourceType != 0) {
							se = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(galleryImageOffset);
							imageUri = se.tag;
							photoId = se.entryId;
							// SNS cells get visible = null, so the collapse test below never hides
							// them.
							visible = null;
							pp = null;
						} else {
							pp = PhotoCache.items.elementAt(galleryImageOffset);
							imageUri = "file://" + pp.path;
							photoId = pp.id;
							visible = pp.checked;
							se = null;
						}

						// The overlay icons appear once the photo has at least one bookmark from
						// the current source.
						int group = -1;
						for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
							if (BookmarkStore.bookmarks.get(i).bookId.equals(photoId) && BookmarkStore.bookmarks.get(i).page == sourceType) {
								group = i;
								break;
							}
						}

						if (group < 0) {
							holder.setVisible(R.id.iv_close, false);
							holder.setVisible(R.id.tv_count, false);
							holder.setVisible(R.id.iv_fill, false);
						} else {
							holder.setVisible(R.id.iv_close, true);
							holder.setVisible(R.id.iv_fill, true);

							if (sourceType == 0) {
								// The "+n" badge shows only for photos picked two or more times; a
								// single pick shows only the close and fill icons.
								if (pp.selectedCount <= 1) {
									holder.setVisible(R.id.tv_count, false);
								} else {
									holder.setVisible(R.id.iv_close, true);
									holder.setText(R.id.tv_count, "+" + pp.selectedCount);
								}
							} else {
								if (se.selectedCount <= 1) {
									holder.setVisible(R.id.tv_count, false);
								} else {
									holder.setVisible(R.id.iv_close, true);
									holder.setText(R.id.tv_count, "+" + se.selectedCount);
								}
							}
						}
						// Registers the close icon so its taps arrive in onItemChildClick instead
						// of onItemClick.
						holder.addOnClickListener(R.id.iv_close);

						// A gallery photo whose checked flag is false is collapsed to 0x0 params;
						// other cells get full params back and load their image, since recycled
						// holders may arrive collapsed.
						if (visible != null && visible == false) {
							if (holder.itemView.getVisibility() == View.VISIBLE) {
								holder.itemView.setVisibility(View.GONE);
								holder.itemView.setLayoutParams(hiddenLayoutParams);
							}
						} else {
							holder.itemView.setVisibility(View.VISIBLE);
							holder.itemView.setLayoutParams(itemLayoutParams);
							imageLoader.displayImage(imageUri, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
						}
					}
				}

				@Override
				public void setup() {
					// Type 1 uses the pinned-header layout and type 2 the photo cell; these match
					// the itemType values that sortPhotos gives to ListItem.
					this.addItemType(1, R.layout.item_pinned_header);
					this.addItemType(2, R.layout.item_duplication_data);
				}
			};

			// Three columns, scrolling vertically, not reversed.
			photoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
			photoRecyclerView.addOnItemTouchListener(new OnItemClickListener() {

				@Override
				public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemChildClick(adapter, view, position);

					// The close icon removes one pick of the photo: the most recent bookmark, one
					// from its count, and its slot.
					if (view.getId() == R.id.iv_close) {
						int value = photoAdapter.getData().get(position).value;

						if (!clickable) return;

						Long photoId;
						PhotoCache.PhotoItem si = null;
						EntryList.ListEntry se = null;

						if (sourceType != 0) {
							se = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(value);
							photoId = se.entryId;
						} else {
							si = PhotoCache.items.elementAt(value);
							photoId = si.id;
						}

						int group = -1;
						// Searching from the end removes the photo's latest pick when it was
						// picked more than once.
						for (int i = BookmarkStore.bookmarks.size() - 1; i >= 0; i--) { // remove last occurrence
							if (BookmarkStore.bookmarks.get(i).bookId.equals(photoId) && BookmarkStore.bookmarks.get(i).page == sourceType) {
								group = i;
								break;
							}
						}

						// The icon is only visible when a bookmark exists, so the search above is
						// expected to find one.
						BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(group);

						if (selected.page == 0) {
							// The selected flag is cleared only when the count reaches 0, so a
							// photo picked twice stays selected after one close.
							if (--si.selectedCount == 0) si.selected = false;
						} else {
							se.selectedCount--;
						}

						BookmarkStore.removeLast(BookmarkStore.bookmarks, selected);
						selectionGrid.get(selected.positionX).set(selected.positionY, false);

						// position is the photo's own adapter position; its headerIndex gives the
						// header to recompute.
						updateGroupChecked(displayItems.get(position).headerIndex);

						refreshGrid();
						if (previewExpanded) {
							// When the preview is expanded, refreshGrid has already re-rendered it
							// for multi-photo designs, so only the strip path needs a refresh.
							return;
						}
						refreshSelectedStrip();
					}
				}

				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);
					int itemViewType = photoAdapter.getItemViewType(position);
					if (itemViewType == 1) {
						// For multi-photo designs a header tap selects or clears the whole date
						// group.
						if (requiredCount != 1) {
							toggleGroupSelection(SinglePageSelectImageActivity.this, position);
						}
					} else if (itemViewType == 2) {

						int value = photoAdapter.getData().get(position).value;

						if (clickable == false) return; // 이미지 처리중일 경우

						final BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();
						PhotoCache.PhotoItem si = null;
						EntryList.ListEntry se = null;

						selected.page = sourceType;
						if (sourceType == 0) {
							si = PhotoCache.items.elementAt(value);
							selected.bookId = si.id;
						} else {
							se = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(value);
							selected.bookId = se.entryId;
						}

						// Once all slots are full a tap only shows the message; the user must
						// remove a photo first.
						if (BookmarkStore.bookmarks.size() == requiredCount) {
							showMessage(requiredCount + "장의 사진을 선택해 주십시오.");
							return;
						}

						int width = 0, height = 0;
						if (si != null) {
							if (si.width == 0 || si.height == 0) {
								si.loadDimensions();
								si.title = PageRenderer.readExifDate(si.path);
							}
							width = si.width;
							height = si.height;
							// With an EXIF rotation of 90 or 270, a landscape-stored photo has its
							// sides swapped. Example: stored 4000 x 3000 rotated 90 is checked as
							// width 3000, height 4000.
							int rotate = AppUtils.getExifRotation(si.path);
							if ((90 == rotate) || (270 == rotate)) {
								if (si.width > si.height) {
									height = si.width;
									width = si.height;
								}
							}
						}

						String extension;
						String fileName;
						long size;
						if (selected.page == 0) {
							extension = si.extension;
							fileName = si.path;
							size = si.size;
						} else {
							// SNS entries use their stored dimensions, and a FileCopyTask
							// downloads se.tag into the cache path with the "_.jpg" suffix. That
							// task blocks further taps until it finishes and then re-renders the
							// preview.
							width = se.width;
							height = se.height;
							extension = se.imageUrl;
							String localPath = StoragePaths.snsCacheDirs[selected.page] + se.label;
							fileName = se.description;
							new FileCopyTask(se.tag, PathUtil.withSuffix(localPath, "_.jpg")).execute();
							size = 30 * 1024 * 1024;
						}

						String type;
						// A negative dimension sets type to "UNKNOWN", which then fails the format
						// check and opens the dialog.
						if (width < 0 || height < 0) {
							type = "UNKNOWN";
						} else {
							type = extension;
						}

						int row = 0;
						int col = 0;
						boolean yesNoFound = false;
						for (int y = 0; y < selectionGrid.size(); y++) {
							for (int x = 0; x < selectionGrid.get(y).size(); x++) {
								if (selectionGrid.get(y).get(x) == false) {
									row = y;
									col = x;
									yesNoFound = true;
									break;
								}
							}
							if (yesNoFound == true) break;
						}

						final int finalRow = row;
						final int finalCol = col;
						int minW = minSizes.get(row).get(col).width;
						int minH = minSizes.get(row).get(col).height;

						// The dialog appears only when the photo fails a check. Confirming it
						// still adds the photo, marked flagged so the preview can tell it apart.
						PhotoCheckDialog dialog = new PhotoCheckDialog(SinglePageSelectImageActivity.this);
						dialog.hideCheckBox = false;

						// local is set to true for SNS entries and false for gallery photos.
						if (selected.page == 0) {
							dialog.local = false;
						} else {
							dialog.local = true;
						}
						dialog.recommendWidth = minW;
						dialog.recommendHeight = minH;
						dialog.photoWidth = width;
						dialog.photoHeight = height;

						final PhotoCache.PhotoItem photoRef = si;
						final EntryList.ListEntry entryRef = se;
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog1) {
								PhotoCheckDialog dialog2 = (PhotoCheckDialog) dialog1;
								// Confirmation repeats the normal add (count, slot, bookmark),
								// with flagged set to true.
								if (dialog2.confirmed) {

									if (selected.page == 0) {
										photoRef.selected = true;
										photoRef.selectedCount++;
									} else {
										entryRef.selectedCount++;
									}
									selected.positionX = finalRow;
									selected.positionY = finalCol;
									selected.flagged = true;

									BookmarkStore.bookmarks.add(selected);

									selectionGrid.get(finalRow).set(finalCol, true);

									// For a single-photo design the first accepted pick goes
									// straight to the edit screen, skipping the grid refresh.
									if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
										goToEditScreen();
										return;
									}

									updateGroupChecked(displayItems.get(position).headerIndex);
									refreshGrid();
									if (!previewExpanded) {
										refreshSelectedStrip();
									}
								}
							}
						});

						// The format check comes first, and its failure is reported under the
						// "PNG" label.
						if (!type.toLowerCase().equals("jpg") && !type.toLowerCase().equals("jpeg") && !type.toLowerCase().equals("png") && !type.toLowerCase().equals("heic") && !type.toLowerCase().equals("heif")) {
							dialog.photoPaths.add(fileName);
							dialog.photoTypes.add("PNG");
							dialog.okVisible = true;
							dialog.show();
							return;
						}

						// The tests run in order: more than 13000 px on a side gives "HIGH", over
						// 30 MB gives "SIZE", below the slot minimum gives "LOW", and a photo
						// passing all three is added unflagged with no dialog.
						if (width <= 13000 && height <= 13000) {
							if (size > 30 * 1024 * 1024) {
								dialog.photoPaths.add(fileName);
								dialog.photoTypes.add("SIZE");
								dialog.okVisible = true;
								dialog.show();
								return;
							}
							if (width >= minW && height >= minH) {

								if (selected.page == 0) {
									si.selected = true;
									si.selectedCount++;
								} else {
									se.selectedCount++;
								}
								selected.positionX = finalRow;
								selected.positionY = finalCol;
								selected.flagged = false;
								BookmarkStore.bookmarks.add(selected);

								selectionGrid.get(finalRow).set(finalCol, true);

								if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
									goToEditScreen();
									return;
								}

								updateGroupChecked(displayItems.get(position).headerIndex);
								refreshGrid();
								if (previewExpanded) {
									return;
								}
								refreshSelectedStrip();
								return;
							}
							dialog.photoPaths.add(fileName);
							dialog.photoTypes.add("LOW");
							dialog.okVisible = true;
							dialog.show();
							return;
						}

						dialog.photoPaths.add(fileName);
						dialog.photoTypes.add("HIGH");
						dialog.okVisible = true;
						dialog.show();
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					// A long click on a photo opens the zoom viewer, unless a drag has just set
					// longClickMode, in which case the flag is only cleared.
					if (photoAdapter.getItemViewType(position) == 2) {
						if (longClickMode) {
							longClickMode = false;
						} else {
							int value = photoAdapter.getData().get(position).value;

							if (sourceType == 0) {
								PhotoCache.PhotoItem si = PhotoCache.items.elementAt(value);
								long photoId = si.id;
								// Dimensions are loaded before the viewer opens so it can judge
								// the photo's size.
								if (si.width == 0 || si.height == 0) {
									si.loadDimensions();
									si.title = PageRenderer.readExifDate(si.path);
								}
							}

							// The viewer receives the source, the slot count, the filtered index
							// list, the slot flags, the minimum sizes and the tapped value. It
							// answers with SelectStatus and gridArray, which onActivityResult
							// reads.
							Intent intent = new Intent(SinglePageSelectImageActivity.this, ImageZoomViewerDuplicationActivity.class);
							intent.putExtra("FromSNS", sourceType);
							intent.putExtra("IMG_COUNT", requiredCount);
							intent.putExtra("ImageList", filteredGalleryIndexes);
							intent.putExtra("SelectStatus", selectionGrid);
							intent.putExtra("MinWidHet", minSizes);
							intent.putExtra("Sel", value);
							intent.putExtra("ALLOW_EXCEPTION", false);

							startActivityForResult(intent, REQUEST_GALLERY_DETAIL);
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}
			});

			ItemDragListener dragListener = new ItemDragListener() {

				@Override
				public void onDragStarted(View view, int old, int pos) {
				}

				@Override
				public void onDragEnded(View view, int old, int pos) {
					// On multi-photo designs a finished drag toggles the group at the end position
					// and sets longClickMode so the following long click does nothing.
					if (requiredCount != 1) { // 사진이 한 장 일 경우 제외
						longClickMode = true;
						toggleGroupSelection(SinglePageSelectImageActivity.this, pos);
					}
				}
			};
			DividerDecoration.DividerBuilder builder = new DividerDecoration.DividerBuilder(1);
			builder.drawableRes = R.drawable.divider;
			builder.drawLast = false;
			builder.listener = dragListener;
			photoRecyclerView.addItemDecoration(builder.build());
			photoRecyclerView.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
		}

		// Multi-photo designs re-render the product preview on every refresh, so grid changes show
		// in the preview.
		if (requiredCount > 1) updatePreview();

		photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// When the grid can no longer scroll down, an Instagram list of more than 23 items
				// asks for up to 100 more, with the limit set to the current count plus 100.
				if (!recyclerView.canScrollVertically(1)) {
					if (sourceType == SNS_INSTAGRAM && filteredGalleryIndexes.size() > 23) {
						SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						instagramToken = prefs.getString("account_instagram_session", "");
						instagramLimit = filteredGalleryIndexes.size() + 100;
						if (!instagramLoading) {
							new InstagramMediaLoadTask().execute();
						}
					}
				}
			}
		});
	}

	/**
	 * Marks the header at pos as checked only when every child photo has a bookmark from the
	 * current source. The scan stops at the first unselected child. Example: with 4 children where
	 * the third is unselected, count stops at 2, which is not 4, so the header is unchecked.
	 */
	public final void updateGroupChecked(int pos) {

		ListItem<Integer> group = displayItems.get(pos);
		int count = 0;
		for (int i = 0; i < group.children.size(); i++) {

			// children holds displayItems positions, so each one is resolved to its photo item and
			// then to that item's source index.
			int value = displayItems.get(group.children.get(i)).value.intValue();

			Long photoId;
			if (sourceType == 0) {
				photoId = PhotoCache.items.elementAt(value).id;
			} else {
				photoId = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(value).entryId;
			}

			int index = -1;
			for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
				if (BookmarkStore.bookmarks.get(j).bookId.equals(photoId) && BookmarkStore.bookmarks.get(j).page == sourceType) {
					index = j;
					break;
				}
			}

			if (index < 0) {
				break;
			}
			count++;
		}
		group.checked = (count == group.children.size()) ? true : false;
	}

	/**
	 * Returns the displayItems position of the photo item whose value equals
	 * filteredGalleryIndexes[childPos]; callers read headerIndex from that item. It returns 0 when
	 * no item matches, which is the first header.
	 */
	public final int findGroupHeaderPosition(int childPos) {
		int pos = 0;
		for (int i = 0; i < displayItems.size(); i++) {
			if (displayItems.get(i).itemType == 2 && filteredGalleryIndexes.get(childPos).intValue() == displayItems.get(i).value.intValue()) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Updates the "selected / required" text and the horizontal strip of selected photos. The
	 * strip adapter is built once with a remove listener, and after each refresh the strip is
	 * scrolled to its end 300 ms later so the newest pick is visible.
	 */
	public final void refreshSelectedStrip() {

		final HorizontalListView selectedList = findViewById(R.id.selPhotoListView);
		// Returns early when the layout has no status text view.
		if (findViewById(R.id.txtSelInfo) == null || BookmarkStore.bookmarks == null) return;

		TextView statusText = findViewById(R.id.txtSelInfo);

		StringBuilder builder = new StringBuilder();
		builder.append("<font color='#ffc73c'>");
		// The text is built as coloured HTML: the selected count in one colour, followed by the
		// required count.
		TextFormatter.appendSize(BookmarkStore.bookmarks, builder, "</font>장 / <font color='#ffffff'>");
		TextFormatter.setText(builder, requiredCount, "</font>장", statusText);

		if (faceOptions == null) {

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Each strip item carries its bookmark as the view tag; removing it frees that
					// slot in row 0 and lowers the photo's count.
					BookmarkStore.Bookmark selected = (BookmarkStore.Bookmark) view.getTag();

					BookmarkStore.remove(BookmarkStore.bookmarks, selected); // remove first occurrence
					selectionGrid.get(0).set(selected.positionY, false);

					if (selected.page == 0) {
						PhotoCache.PhotoItem p = PhotoCache.findItem(selected.bookId);
						if (--p.selectedCount == 0) p.selected = false;
						// For gallery photos the orientation field holds the photo's displayItems
						// position, set by sortPhotos, which leads to its header.
						updateGroupChecked(displayItems.get(p.orientation).headerIndex);
					} else {
						// For SNS photos bookId is used as the entry index; Instagram entries are
						// built with entryId equal to their index.
						BookmarkStore.sessions.elementAt(selected.page).entries.get(selected.bookId.intValue()).selectedCount--;
					}

					refreshGrid();
					refreshSelectedStrip();
				}
			};

			selectedList.setAdapter(faceOptions = new FaceCheckConfig(this, listener, displayOptions, imageLoader));

		}
		faceOptions.notifyDataSetChanged();

		Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				// The scroll runs after a 300 ms delay so the adapter has laid out its items; 80
				// dp is passed to scrollToEnd together with the bookmark list.
				int a2 = AppUtils.dipToPx(SinglePageSelectImageActivity.this, 80.0F);

				ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, a2, selectedList);
				return true;

			}
		});
		handler.sendEmptyMessageDelayed(0, 300L);
	}

	/**
	 * 미리보기 사진 리스트 페이지
	 */
	public final void updatePreview() {

		// Builds one PhotoInfo per slot in slot order, with null for an empty slot so list index i
		// matches frame i, then renders the product. tumbler and photobtn use the static
		// renderers; xbanner and eldeRen are drawn inline with an 8 px margin. The result replaces
		// the preview image only when rendering succeeded.
		ArrayList<PhotoInfo> canvasPhotos = LayoutHelpers.newList();

		for (int i = 0; i < requiredCount; i++) {
			PhotoInfo src = null;
			if (selectionGrid.get(0).get(i) == true) {
				BookmarkStore.Bookmark selectedBMK = new BookmarkStore.Bookmark();
				// Finds the bookmark occupying slot i by its positionY.
				for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
					selectedBMK = BookmarkStore.bookmarks.get(j);
					if (selectedBMK.positionY == i) {
						break;
					}
				}

				src = new PhotoInfo();
				// hidden carries the flagged mark set when a photo below the minimum size was
				// confirmed anyway.
				src.hidden = selectedBMK.flagged;
				if (selectedBMK.page == 0) {
					PhotoCache.PhotoItem photoItem = PhotoCache.findItem(selectedBMK.bookId);
					if (photoItem.path != null) src.path = photoItem.path;
					src.timestamp = photoItem.id;
					// Gallery photos use their cached path directly, so checked stays false and no
					// suffix is added.
					src.checked = false;
					src.updateRotationAndSize();
					canvasPhotos.add(src);
				} else if (BookmarkStore.sessions.elementAt(selectedBMK.page).entries.size() > selectedBMK.bookId.intValue()) {
					EntryList.ListEntry selected = BookmarkStore.sessions.elementAt(selectedBMK.page).entries.elementAt(selectedBMK.bookId.intValue());
					String p = StoragePaths.snsCacheDirs[selectedBMK.page] + selected.label;
					if (p != null) {
						src.path = p;
					}
					src.timestamp = selected.entryId;
					// checked tells the renderers to add "_.jpg", reaching the copy that
					// FileCopyTask saved for this entry.
					src.checked = true;
					canvasPhotos.add(src);
				}

			} else {
				canvasPhotos.add(src);
			}
		}

		Bitmap bitmap = null;
		if (productName.equals("xbanner")) {
			BookLayout design = xbannerDesign;
			AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
			try {
				// The canvas size comes from DownloadAndMeasure.sumOver with 8.0F margins, and
				// frames are shifted by 8 px to match.
				float width = DownloadAndMeasure.sumOver(design.pageWidth, 8.0F, 8.0F, 1.0F);
				float height = DownloadAndMeasure.sumOver(design.pageHeight, 8.0F, 8.0F, 1.0F);
				bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setColor(Color.parseColor("#b3b3b3"));
				canvas.drawRect(0.0F, 0.0F, width, height, paint);
				for (int i = 0; i < design.frames.size(); i++) {
					float x = (design.frames.get(i).positionX + 8.0F) * 1.0F;
					float y = (design.frames.get(i).positionY + 8.0F) * 1.0F;
					float w = design.frames.get(i).width * 1.0F;
					float h = design.frames.get(i).height * 1.0F;
					if (w > design.pageWidth * 1.0F) {
						w = design.pageWidth * 1.0F;
					}
					if (h > design.pageHeight * 1.0F) {
						h = design.pageHeight * 1.0F;
					}
					PhotoInfo photoInfo = canvasPhotos.get(i);
					// An empty frame here is a plain light rectangle, without the border drawn by
					// renderPhotoBtnBitmap.
					if (photoInfo == null) {
						paint.setColor(Color.parseColor("#e6e6e6"));
						canvas.drawRect((int) x, (int) y, (int) (x + w), (int) (y + h), paint);
					} else {
						if (photoInfo.checked) {
							photoInfo.path += "_.jpg";
						}
						// A photo whose file is not there yet, such as an SNS copy still
						// downloading, is left as grey background until FileCopyTask re-renders.
						if (new File(photoInfo.path).exists()) {
							photoInfo.updateRotationAndSize();
							photoInfo.computeCropRect(design.frames.get(i).width, design.frames.get(i).height);
							Bitmap photo = AppUtils.loadBitmapRotated(photoInfo.path, 128, photoInfo.rotation);
							float ratio = (float) photo.getWidth() / photoInfo.getOrientedWidth();
							int srcLeft = (int) (photoInfo.cropLeft * ratio);
							int srcTop = (int) (photoInfo.cropTop * ratio);
							int srcWidth = (int) ((photoInfo.cropRight - photoInfo.cropLeft) * ratio);
							int srcHeight = (int) ((photoInfo.cropBottom - photoInfo.cropTop) * ratio);
							if (srcLeft < 0) srcLeft = 0;
							if (srcTop < 0) srcTop = 0;
							if (srcLeft + srcWidth > photo.getWidth()) srcWidth = photo.getWidth() - srcLeft;
							if (srcTop + srcHeight > photo.getHeight()) srcHeight = photo.getHeight() - srcTop;
							canvas.drawBitmap(photo, new Rect(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop),
									new Rect((int) x, (int) y, (int) (x + w), (int) (y + h)), antiAliasPaint);
							photo.recycle();
						}
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		} else if (productName.equals("tumbler")) {
			// checkNewPhoto is true, so the tumbler renderer recomputes rotation and crop for each
			// frame.
			bitmap = renderTumblerBitmap(tumblerDesign, canvasPhotos, true);
		} else if (productName.equals("eldeRen")) {
			Book design = eldeRenDesign;
			AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
			try {
				float width = DownloadAndMeasure.sumOver(design.pageWidth, 8.0F, 8.0F, 1.0F);
				float height = DownloadAndMeasure.sumOver(design.pageHeight, 8.0F, 8.0F, 1.0F);
				bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setColor(Color.parseColor("#b3b3b3"));
				canvas.drawRect(0.0F, 0.0F, width, height, paint);
				for (int i = 0; i < design.frames.size(); i++) {
					float x = (design.frames.get(i).x + 8.0F) * 1.0F;
					float y = (design.frames.get(i).y + 8.0F) * 1.0F;
					float w = design.frames.get(i).width * 1.0F;
					float h = design.frames.get(i).height * 1.0F;
					if (w > design.pageWidth * 1.0F) {
						w = design.pageWidth * 1.0F;
					}
					if (h > design.pageHeight * 1.0F) {
						h = design.pageHeight * 1.0F;
					}
					PhotoInfo photoInfo = canvasPhotos.get(i);
					if (photoInfo == null) {
						paint.setColor(Color.parseColor("#e6e6e6"));
						canvas.drawRect((int) x, (int) y, (int) (x + w), (int) (y + h), paint);
					} else {
						if (photoInfo.checked) {
							photoInfo.path += "_.jpg";
						}
						if (new File(photoInfo.path).exists()) {
							photoInfo.updateRotationAndSize();
							photoInfo.computeCropRect(design.frames.get(i).width, design.frames.get(i).height);
							Bitmap photo = AppUtils.loadBitmapRotated(photoInfo.path, 128, photoInfo.rotation);
							float ratio = (float) photo.getWidth() / photoInfo.getOrientedWidth();
							int srcLeft = (int) (photoInfo.cropLeft * ratio);
							int srcTop = (int) (photoInfo.cropTop * ratio);
							int srcWidth = (int) ((photoInfo.cropRight - photoInfo.cropLeft) * ratio);
							int srcHeight = (int) ((photoInfo.cropBottom - photoInfo.cropTop) * ratio);
							if (srcLeft < 0) srcLeft = 0;
							if (srcTop < 0) srcTop = 0;
							if (srcLeft + srcWidth > photo.getWidth()) srcWidth = photo.getWidth() - srcLeft;
							if (srcTop + srcHeight > photo.getHeight()) srcHeight = photo.getHeight() - srcTop;
							canvas.drawBitmap(photo, new Rect(srcLeft, srcTop, srcWidth + srcLeft, srcHeight + srcTop),
									new Rect((int) x, (int) y, (int) (x + w), (int) (y + h)), antiAliasPaint);
							photo.recycle();
						}
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		} else if (productName.equals("photobtn")) {
			bitmap = renderPhotoBtnBitmap(photoBtnDesign, canvasPhotos, true);
		}
		// A null or recycled bitmap leaves the current preview image in place.
		if (bitmap != null && !bitmap.isRecycled()) {
			previewImage.setImageBitmap(bitmap);
		}

		// 뷰 폭에 맞추어서 세팅
		previewImage.setAdjustViewBounds(true);
		int val = AppUtils.dipToPx(this, 35.0F); // 좌우 35dp 여백
		previewImage.setPadding(val, 0, val, 0);
	}

	/**
	 * Routes the screen's buttons. The four SNS cases switch the source when the session already
	 * has entries (or open the login screen when it has none) and fall through to sortPhotos(0)
	 * after the switch; every other case returns first.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btnAllRemoveSelected:

				// Resetting every picked photo's count before clearing the list keeps the grid
				// badges in step with the empty selection.
				for (BookmarkStore.Bookmark selected : BookmarkStore.bookmarks) {
					if (selected.page == 0) {
						PhotoCache.PhotoItem photo = PhotoCache.findItem(selected.bookId);
						photo.selected = false;
						photo.selectedCount = 0;
						continue;
					}
					EntryList.ListEntry book = BookmarkStore.sessions.elementAt(selected.page).entries.elementAt(selected.bookId.intValue());
					book.selectedCount = 0;
				}

				// This assumes selectionGrid row 0 has requiredCount slots, as onCreate builds it.
				for (int i = 0; i < requiredCount; i++) { // 전체 그리드 선택 해제
					selectionGrid.get(0).set(i, false);
				}
				for (int i = 0; i < displayItems.size(); i++) { // 전체 그리드 선택 해제
					if (displayItems.get(i).checked) {
						displayItems.get(i).checked = false;
					}
				}

				autoSelecting = false;
				BookmarkStore.bookmarks.clear();

				refreshSelectedStrip();
				refreshGrid();
				return;

			// Fills the remaining slots in single-step mode from the first photo, with the bound
			// set from the current source.
			case R.id.btnAllSelect:

				if (sourceType != 0) {
					pageItemCount = BookmarkStore.sessions.elementAt(sourceType).count;
				} else {
					if (galleryIndex < 0) pageItemCount = PhotoCache.items.size();
					else pageItemCount = PhotoCache.countItemsInAlbum(galleryIndex);
				}

				autoSelecting = false;
				autoSelectFrom(0);
				return;

			case R.id.btnBack:
				onBackPressed();
				return;

			case R.id.btnNext:

				// Next is allowed only when exactly requiredCount photos are selected.
				if (BookmarkStore.bookmarks.size() != requiredCount) {
					new ConfirmDialog(SinglePageSelectImageActivity.this, requiredCount + "장을 선택해 주십시오.").show();
					return;
				}

				goToEditScreen();
				return;

			case R.id.btnSNSFacebook:
				snsOpen = false;

				// An SNS source whose session count is 0 opens its login screen; onActivityResult
				// then makes the same switch this case does.
				if (BookmarkStore.sessions.elementAt(SNS_FACEBOOK).count == 0) {
					Intent intent = new Intent(SinglePageSelectImageActivity.this, FacebookLoginActivity.class);
					startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}

				sourceType = SNS_FACEBOOK;
				titleView.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				// SNS lists show every session entry in stored order, as indexes 0..n-1.
				filteredGalleryIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
					filteredGalleryIndexes.add(i);
				}
				break;

			case R.id.btnSNSGoogle:

				snsOpen = false;
				if (BookmarkStore.sessions.elementAt(SNS_GOOGLE).count == 0) {
					Intent intent = new Intent(SinglePageSelectImageActivity.this, GoogleSignInActivity.class);
					startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}

				sourceType = SNS_GOOGLE;
				titleView.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				filteredGalleryIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
					filteredGalleryIndexes.add(i);
				}
				break;

			case R.id.btnSNSInstagram:
				snsOpen = false;

				if (BookmarkStore.sessions.elementAt(SNS_INSTAGRAM).count == 0) {
					Intent intent = new Intent(SinglePageSelectImageActivity.this, InstagramLoginActivity.class);
					startActivityForResult(intent, REQUEST_INSTAGRAM_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}

				sourceType = SNS_INSTAGRAM;
				titleView.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				filteredGalleryIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
					filteredGalleryIndexes.add(i);
				}
				break;

			case R.id.btnSNSKakao:

				snsOpen = false;
				if (BookmarkStore.sessions.elementAt(SNS_KAKAO).count == 0) {
					Intent intent = new Intent(SinglePageSelectImageActivity.this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, REQUEST_KAKAO_LOGIN);
					overridePendingTransition(0, 0);
					return;
				}

				sourceType = SNS_KAKAO;
				titleView.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);

				filteredGalleryIndexes.clear();
				for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
					filteredGalleryIndexes.add(i);
				}
				break;

			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:

				// When the album panel is open, a second tap closes it and goes back to the
				// current source: the gallery rebuilds the album list, which reopens the current
				// album, and an SNS source re-runs its own button case.
				if (snsOpen) {
					snsOpen = false;
					if (sourceType == 0) {
						populateGalleryList();
						return;
					}
					int id;
					if (sourceType == SNS_KAKAO) id = R.id.btnSNSKakao;
					else if (sourceType == SNS_GOOGLE) id = R.id.btnSNSGoogle;
					else if (sourceType == SNS_FACEBOOK) id = R.id.btnSNSFacebook;
					else if (sourceType == SNS_INSTAGRAM) id = R.id.btnSNSInstagram;
					else return;
					// snsOpen is already false, so this nested call takes that source's switch
					// path and ends in sortPhotos(0).
					onClick(findViewById(id));
					return;
				}

				// Opening the panel shows the album and SNS choices and hides the grid, preview
				// and toggle until a source is picked.
				subPhoneLayout.setVisibility(View.VISIBLE);

				titleView.setText("모든 사진");

				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

				upDownButton.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE);

				snsOpen = true;
				return;

			case R.id.btnUpDownPreview:

				// Toggles between the product preview and the strip of selected photos; collapsing
				// refreshes the strip, because it is not kept current while hidden.
				if (previewExpanded) {

					previewLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					upDownButton.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					refreshSelectedStrip();
					return;
				}
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				upDownButton.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				return;

			case R.id.txtSortType:

				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

				builder.setTitle("정렬방식선택");
				builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortMode = which;
						// The chosen index is stored in sortMode so reopening an album keeps the
						// order.
						sortPhotos(which);
					}
				});

				builder.create().show();
				return;

			default:
				return;
		}
		// Reached only through the break of the four SNS cases.
		sortPhotos(0);
	}

	/**
	 * Sets up the screen from the intent: it reads the design for productName, builds one slot and
	 * one minimum size per frame, wires the buttons and starts the handler chain that loads the
	 * gallery. The layout depends on whether the design needs one photo or several.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		// product_name picks both the design extra and the renderer. Supported values are
		// "xbanner", "tumbler", "eldeRen" and "photobtn"; anything else leaves requiredCount at 0.
		productName = getIntent().getStringExtra("product_name");

		// rGrid holds one free flag per frame and rSize one minimum size per frame, in frame
		// order; both become row 0 of their tables.
		ArrayList<Boolean> rGrid = new ArrayList<Boolean>();
		ArrayList<ImageSize> rSize = new ArrayList<>();

		if (productName.equals("xbanner")) {
			xbannerDesign = (BookLayout) getIntent().getSerializableExtra("xbanner");

			requiredCount = xbannerDesign.frameCount;           // 페이지 당 장수
			for (int i = 0; i < requiredCount; i++) {
				rGrid.add(false);

				float tw = xbannerDesign.pageWidth;
				float th = xbannerDesign.pageHeight;
				String product = xbannerDesign.stats.thumbnail;
				// The minimum sizes come from PageRenderer.computeScaledWidth and
				// computeScaledHeight, given 150, the page size, the design's code and the frame's
				// size.
				int spec = PageRenderer.computeScaledWidth(150, tw, th, product, xbannerDesign.frames.get(i).width, xbannerDesign.stats.thumbnail);
				tw = xbannerDesign.pageWidth;
				th = xbannerDesign.pageHeight;
				product = xbannerDesign.stats.thumbnail;
				int spec1 = PageRenderer.computeScaledHeight(150, tw, th, product, xbannerDesign.frames.get(i).height, xbannerDesign.stats.thumbnail);

				ImageSize size = new ImageSize();
				size.width = spec;
				size.height = spec1;
				rSize.add(size);
			}

		} else if (productName.equals("tumbler")) {
			tumblerDesign = (TumblerBook) getIntent().getSerializableExtra("tumbler");

			requiredCount = tumblerDesign.frameCount;

			for (int i = 0; i < requiredCount; i++) {
				rGrid.add(false);

				float tw = tumblerDesign.pageWidth;
				float th = tumblerDesign.pageHeight;
				String product = tumblerDesign.settings.bookCode;
				int spec = PageRenderer.computeScaledWidth(150, tw, th, product, tumblerDesign.frames.get(i).width, tumblerDesign.settings.bookCode);
				tw = tumblerDesign.pageWidth;
				th = tumblerDesign.pageHeight;
				product = tumblerDesign.settings.bookCode;
				int spec1 = PageRenderer.computeScaledHeight(150, tw, th, product, tumblerDesign.frames.get(i).height, tumblerDesign.settings.bookCode);

				ImageSize size = new ImageSize();
				size.width = spec;
				size.height = spec1;
				rSize.add(size);
			}

		} else if (productName.equals("eldeRen")) {
			eldeRenDesign = (Book) getIntent().getSerializableExtra("eldeRen");

			requiredCount = eldeRenDesign.frameCount;

			for (int i = 0; i < requiredCount; i++) {
				rGrid.add(false);

				float tw = eldeRenDesign.pageWidth;
				float th = eldeRenDesign.pageHeight;
				String product = eldeRenDesign.cacheStore.thumbnail;
				int spec = PageRenderer.computeScaledWidth(150, tw, th, product, eldeRenDesign.frames.get(i).width, eldeRenDesign.cacheStore.thumbnail);
				tw = eldeRenDesign.pageWidth;
				th = eldeRenDesign.pageHeight;
				product = eldeRenDesign.cacheStore.thumbnail;
				int spec1 = PageRenderer.computeScaledHeight(150, tw, th, product, eldeRenDesign.frames.get(i).height, eldeRenDesign.cacheStore.thumbnail);

				ImageSize size = new ImageSize();
				size.width = spec;
				size.height = spec1;
				rSize.add(size);
			}

		} else if (productName.equals("photobtn")) {
			photoBtnDesign = (PhotoBook) getIntent().getSerializableExtra("photobtn");

			requiredCount = photoBtnDesign.frameCount;

			for (int i = 0; i < requiredCount; i++) {
				rGrid.add(false);

				float tw = photoBtnDesign.pageWidth;
				float th = photoBtnDesign.pageHeight;
				String product = photoBtnDesign.settings.bookCode;
				int spec = PageRenderer.computeScaledWidth(150, tw, th, product, photoBtnDesign.frames.get(i).width, photoBtnDesign.settings.bookCode);
				tw = photoBtnDesign.pageWidth;
				th = photoBtnDesign.pageHeight;
				product = photoBtnDesign.settings.bookCode;
				int spec1 = PageRenderer.computeScaledHeight(150, tw, th, product, photoBtnDesign.frames.get(i).height, photoBtnDesign.settings.bookCode);

				ImageSize size = new ImageSize();
				size.width = spec;
				size.height = spec1;
				rSize.add(size);
			}
		}

		// There is only one row, so positionX is 0 for slots found by the scans in this class.
		selectionGrid.add(rGrid);
		minSizes.add(rSize);

		try {
			Vector<EntryList.ListEntry> allSeList = BookmarkStore.sessions.elementAt(SNS_INSTAGRAM).entries;
		} catch (Exception e) {
			e.printStackTrace();
		}

		titleView = findViewById(R.id.txtDetailTitle);
		titleView.setOnClickListener(this);

		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

		listLayout = findViewById(R.id.layoutList);
		loadingLayout = findViewById(R.id.layoutLoading);

		RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);

		snsBottomLayout = findViewById(R.id.layoutSNSBottom);
		bottomLayout = findViewById(R.id.layoutBottom);

		LinearLayout selectedPhotoList = findViewById(R.id.selPhotoList);
		ScrollView detailListScroll = findViewById(R.id.GalleryList);
		GridView detailGrid = findViewById(R.id.ImageGrid);

		subPhoneLayout = findViewById(R.id.layoutSubPhone);
		photoRecyclerView = findViewById(R.id.recyclerView);
		imageLayout = findViewById(R.id.layoutImage);
		imageLayout.setVisibility(View.GONE);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);

		findViewById(R.id.txtSortType).setOnClickListener(this);
		findViewById(R.id.btnSNSPhone).setOnClickListener(this);
		findViewById(R.id.btnSNSKakao).setOnClickListener(this);
		findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
		findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
		findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

		previewLayout = findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.GONE);
		upDownButton = findViewById(R.id.btnUpDownPreview);
		upDownButton.setVisibility(View.GONE);
		upDownButton.setOnClickListener(this);

		// A single-photo design hides Next and the bottom strip because an accepted tap goes
		// straight to editing; multi-photo designs hide the side panels and show the preview
		// image.
		if (requiredCount <= 1) {
			findViewById(R.id.btnNext).setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		} else {
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
			previewImage = findViewById(R.id.imgView);
			previewImage.setVisibility(View.VISIBLE);
		}

		// The first refresh runs with an empty list, which builds the adapter and its listeners
		// before any photos arrive.
		refreshGrid();
		refreshSelectedStrip();

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);

		loadingLayout.setVisibility(View.VISIBLE);

		// The select-all button is hidden, so its click case is not reachable from this layout.
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the wait for the parent gallery load; the later steps run in loadingHandler3 and
		// then previewHandler.
		loadingHandler3.sendEmptyMessageDelayed(0, 50L);
	}

	/**
	 * The final layout params and the handlers are created at construction time; the handlers use
	 * the looper of the thread that builds the activity.
	 */
	public SinglePageSelectImageActivity() {
		new Vector<>();
		itemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);
		previewHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				int requiredWidth = imageLayout.getWidth();
				// Before layout imageLayout has no width, so the handler retries every 50 ms until
				// it does.
				if (requiredWidth <= 0) {
					previewHandler.sendEmptyMessageDelayed(0, 50L);
					return true;
				}
				// populateGalleryList auto-clicks the first row, which filters and sorts photos,
				// so the grid is filled by the time the loading layout is hidden.
				loadNewPhotos();
				populateGalleryList();
				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);
				showGalleryHelp();
				return true;
			}
		});
		loadingHandler3 = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				// Keeps polling while the parent gallery's loaded and expected counts differ.
				if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
					loadingHandler3.sendEmptyMessageDelayed(0, 50L);
				} else {
					previewHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
		// Handler for displaying "applying photos ..."
		applyingSpinnerHandler = new Handler() {
			// The frame number is advanced before drawing and wraps at 12, so the first message
			// shows copying_02 and the twelfth shows copying_01. Each message schedules the next
			// after 100 ms until FileCopyTask removes them; if the image view is missing the loop
			// stops without rescheduling.
			public int nFrameNo = 0;

			@Override
			public void handleMessage(Message msg) {
				if (findViewById(R.id.imgApplying) == null) return;
				nFrameNo++;
				if (nFrameNo == 12)
					nFrameNo = 0;
				switch (nFrameNo) {
					case 0:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
						break;
					case 1:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
						break;
					case 2:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
						break;
					case 3:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
						break;
					case 4:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
						break;
					case 5:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
						break;
					case 6:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
						break;
					case 7:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
						break;
					case 8:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
						break;
					case 9:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
						break;
					case 10:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
						break;
					case 11:
						((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
						break;
					default:
						break;
				}
				applyingSpinnerHandler.sendEmptyMessageDelayed(0, 100L);
			}
		};
	}

	/**
	 * Adds one PhotoInfo per selected photo to the design's photo list in slot order, and lists
	 * SNS photos whose cache file is missing for download. FileDownloadTask then downloads them
	 * and opens the edit screen with the design.
	 */
	public void goToEditScreen() {

		ArrayList<String> remoteUrls = new ArrayList<>();
		ArrayList<String> localPaths = new ArrayList<>();
		for (int p = 0; p < BookmarkStore.bookmarks.size(); p++) {
			BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(p);

			if (selected.page != 0) {
				EntryList.ListEntry se = BookmarkStore.sessions.elementAt(selected.page).entries.elementAt(selected.bookId.intValue());
				// Only SNS picks whose file is not yet cached are downloaded, from the entry's
				// description into the cache path.
				if (!FileUtils.exists(new File(StoragePaths.snsCacheDirs[selected.page] + se.label))) {
					remoteUrls.add(se.description);
					localPaths.add(StoragePaths.snsCacheDirs[selected.page] + se.label);
				}
			}
		}

		// The outer loop over slots makes the design's list follow slot order, not the order in
		// which photos were picked.
		for (int cy = 0; cy < requiredCount; cy++) {
			for (int p = 0; p < BookmarkStore.bookmarks.size(); p++) {
				BookmarkStore.Bookmark selected = BookmarkStore.bookmarks.get(p);

				if (selected.positionY == cy) {

					PhotoInfo src = new PhotoInfo();
					int height;
					if (selected.page == 0) {
						PhotoCache.PhotoItem photoItem = PhotoCache.findItem(selected.bookId);
						src.timestamp = photoItem.id;
						// The gallery photo's path is set in the same expression that reads its
						// EXIF rotation.
						src.rotation = AppUtils.getExifRotation(src.path = photoItem.path);
						if (photoItem.width == 0 || photoItem.height == 0) {
							photoItem.loadDimensions();
							photoItem.title = PageRenderer.readExifDate(photoItem.path);
						}
						src.width = photoItem.width;
						height = photoItem.height;
					} else {
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(selected.page).entries.get(selected.bookId.intValue());
						src.timestamp = entry.entryId;
						src.path = StoragePaths.snsCacheDirs[selected.page] + entry.label;
						src.rotation = AppUtils.getExifRotation(entry.description);
						src.width = entry.width;
						height = entry.height;
					}
					src.height = height;

					// Each product keeps its photos in a different list field; the edit activity
					// receives the whole design.
					if (productName.equals("xbanner")) {
						xbannerDesign.cartItems.add(src);
					} else if (productName.equals("tumbler")) {
						tumblerDesign.visibleFrame.add(src);
					} else if (productName.equals("eldeRen")) {
						eldeRenDesign.downloads.add(src);
					} else if (productName.equals("photobtn")) {
						photoBtnDesign.visibleFrame.add(src);
					}
				}
			}
		}

		FileDownloadTask task = new FileDownloadTask();
		task.remoteUrls = remoteUrls;
		task.localPaths = localPaths;
		task.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results from any launched screen are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_GALLERY_DETAIL) {
			// For a single-photo design the viewer may leave exactly one bookmark in the shared
			// store, and the screen then goes straight to editing.
			if (requiredCount == 1 && BookmarkStore.bookmarks.size() == 1) {
				goToEditScreen();
				return;
			}
			// The viewer returns its own copy of the slot flags, which replaces this activity's
			// table; bookmarks are static and shared, so they need no copy.
			selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");

			refreshGrid();
			if (!previewExpanded) {
				refreshSelectedStrip();
			}

			// gridArray lists adapter positions whose header checkmarks need recomputing after the
			// viewer's changes.
			ArrayList<Integer> groupChangedList = (ArrayList<Integer>) data.getSerializableExtra("gridArray");
			for (int i = 0; i < groupChangedList.size(); i++) {
				ListItem<Integer> group = photoAdapter.getData().get(groupChangedList.get(i));
				updateGroupChecked(group.headerIndex);
			}
		} else if (requestCode == REQUEST_KAKAO_LOGIN) {
			// A successful login switches to that source the same way its button does, then sorts
			// in stored order.
			sourceType = SNS_KAKAO;
			titleView.setText("카카오스토리");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			filteredGalleryIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
				filteredGalleryIndexes.add(i);
			}
			sortPhotos(0);

		} else if (requestCode == REQUEST_GOOGLE_LOGIN) {
			sourceType = SNS_GOOGLE;
			titleView.setText("구글드라이브");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			filteredGalleryIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
				filteredGalleryIndexes.add(i);
			}
			sortPhotos(0);
		} else if (requestCode == REQUEST_FACEBOOK_LOGIN) {
			sourceType = SNS_FACEBOOK;
			titleView.setText("페이스북");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			filteredGalleryIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
				filteredGalleryIndexes.add(i);
			}
			sortPhotos(0);
		} else if (requestCode == REQUEST_INSTAGRAM_LOGIN) {
			sourceType = SNS_INSTAGRAM;
			titleView.setText("인스타그램");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);

			filteredGalleryIndexes.clear();
			for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
				filteredGalleryIndexes.add(i);
			}
			sortPhotos(0);
		}
	}

	/**
	 * Asks before leaving. On confirmation it opens the design-select screen for the same product,
	 * finishes, and clears the shared bookmarks so the next visit starts empty.
	 */
	@Override
	public void onBackPressed() {

		Dialog dialog = new LabeledConfirmDialog(SinglePageSelectImageActivity.this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog1) {

				LabeledConfirmDialog confirmDialog = (LabeledConfirmDialog) dialog1;
				if (confirmDialog.confirmed) {

					Intent intent = null;
					if (productName.equals("xbanner")) {
						intent = new Intent(SinglePageSelectImageActivity.this, XbannerDesignSelectActivity.class);
					} else if (productName.equals("tumbler")) {
						intent = new Intent(SinglePageSelectImageActivity.this, TumblerDesignSelectActivity.class);
					} else if (productName.equals("eldeRen")) {
						intent = new Intent(SinglePageSelectImageActivity.this, EldeRenDesignSelectActivity.class);
					} else if (productName.equals("photobtn")) {
						intent = new Intent(SinglePageSelectImageActivity.this, PhotoBtnDesignSelectActivity.class);
					}

					startActivity(intent);

					finish();
					overridePendingTransition(0, 0);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	/**
	 * Skips the resume that follows onCreate; later resumes rebuild the album list only when
	 * loadNewPhotos reports new photos.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (skipResume) {
			skipResume = false;
			return;
		}
		if (!loadNewPhotos()) return;
		populateGalleryList();
	}

	/**
	 * Rebuilds the album list: row 0 is "모든 사진" with id -1 and the other rows are the cached
	 * albums, each tagged with its album id. A row click filters PhotoCache.items by that id and
	 * sorts them, and the current row is clicked during the build so the grid follows the list.
	 */
	public final void populateGalleryList() {

		listLayout.removeAllViews();

		int albumCount = PhotoCache.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);

		for (int i = 0; i < albumCount + 1; i++) {
			int mediaId;
			View view = inflater.inflate(R.layout.selgallery_item, null);

			if (i == 0) {

				TextView gallery = view.findViewById(R.id.txtGalleryName);
				gallery.setText("모든 사진");

				TextView count = view.findViewById(R.id.txtTotalCount);
				StringBuilder strBuilder = new StringBuilder();
				CountTextFormatter.setCount(PhotoCache.items, strBuilder, "장", count);

				// The all-photos row uses the first item of the first album as its thumbnail.
				if (PhotoCache.albums.size() > 0) {
					PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(0);
					try {
						String imgUri = "file://" + PhotoCache.findItem(album.firstItemId).path;
						ImageView thumb = view.findViewById(R.id.imgGalleryPhoto);
						imageLoader.displayImage(imgUri, thumb, displayOptions, null);
					} catch (Exception exc) {

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				mediaId = -1;
			} else {
				PhotoCache.PhotoAlbum album = PhotoCache.albums.elementAt(i - 1);

				mediaId = album.albumId;
				TextView gallery = view.findViewById(R.id.txtGalleryName);
				gallery.setText(album.bucketName);
				TextView count = view.findViewById(R.id.txtTotalCount);
				CountLabel.appendAndSetText(new StringBuilder(), album.itemCount, "장", count);

				try {
					String imgUri = "file://" + PhotoCache.findItem(album.firstItemId).path;
					ImageView thumb = view.findViewById(R.id.imgGalleryPhoto);
					imageLoader.displayImage(imgUri, thumb, displayOptions, null);
				} catch (Exception exc) {

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			view.setTag(Integer.valueOf(mediaId));

			View.OnClickListener onGalleryClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					galleryIndex = (Integer) v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryIndex >= 0) {
						selectedGallery = PhotoCache.findAlbum(galleryIndex);
						// An album id that is no longer cached leaves the list and title
						// unchanged.
						if (selectedGallery == null) {
							return;
						}
						titleView.setText(selectedGallery.bucketName);
					} else {
						titleView.setText("모든 사진");
					}

					filteredGalleryIndexes.clear();

					int count = PhotoCache.items.size();
					for (int i = 0; i < count; i++) {
						PhotoCache.PhotoItem p = PhotoCache.items.elementAt(i);
						// A negative galleryIndex keeps every cached photo; otherwise only photos
						// of that album are kept.
						if (galleryIndex < 0 || p.albumId == galleryIndex) {
							filteredGalleryIndexes.add(Integer.valueOf(i));
						}
					}

					snsOpen = false;
					// Picking an album makes the gallery the source again and scrolls the grid to
					// the top before sorting.
					sourceType = 0;
					photoRecyclerView.scrollToPosition(0);
					sortPhotos(sortMode);
				}
			};

			view.setOnClickListener(onGalleryClickListener);
			ViewTagHelper.tagAndFind(mediaId, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto).setOnClickListener(onGalleryClickListener);

			// 첫번째 앨범일 경우 바로 보여주기
			if ((firstLoad == true || galleryIndex < 0) && i == 0) {
				view.callOnClick();
				firstLoad = false;
			} else if (mediaId == galleryIndex) {
				view.callOnClick();
			}

			// The last row hides its splitter line.
			if (i == albumCount) {
				view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			listLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * 정렬 기능
	 */
	public final void sortPhotos(int type) {

		// Rebuilds displayItems from filteredGalleryIndexes. Gallery photos are sorted by
		// dateTaken and grouped under a header for each date string; SNS entries are listed flat
		// with no headers. It then refreshes the grid and sets the preview, strip and toggle
		// visibility for the current mode.
		displayItems.clear();
		if (sourceType == 0) {

			Comparator<Integer> comparator;
			// Types 0 and 2 share the newest-first comparator and types 1 and 3 the oldest-first
			// one.
			if (type == 0) { // 생성일 최신순
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						// Comparing rhs with lhs reverses the order, so later dateTaken values
						// come first.
						return PhotoCache.items.elementAt(rhs).dateTaken.compareTo(PhotoCache.items.elementAt(lhs.intValue()).dateTaken);
					}
				};
			} else if (type == 1) { // 생성일 오래된순
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoCache.items.elementAt(lhs).dateTaken.compareTo(PhotoCache.items.elementAt(rhs.intValue()).dateTaken);
					}
				};
			} else if (type == 2) { // 촬영일 최신순
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoCache.items.elementAt(rhs).dateTaken.compareTo(PhotoCache.items.elementAt(lhs.intValue()).dateTaken);
					}
				};
			} else { // 촬영일 오래된순
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoCache.items.elementAt(lhs).dateTaken.compareTo(PhotoCache.items.elementAt(rhs.intValue()).dateTaken);
					}
				};
			}
			Collections.sort(filteredGalleryIndexes, comparator); // 정렬

			ListItem<Integer> group = null;
			String lastItem = "-1";
			int lastYear = 0;
			int groupIndex = -1;
			String title = "";
			for (int i = 0; i < filteredGalleryIndexes.size(); i++) {
				Boolean visible = PhotoCache.items.elementAt(filteredGalleryIndexes.get(i).intValue()).checked;
				// Photos whose checked flag is false are left out of the list and their groups.
				if (visible != null && visible == false) continue;
				if (firstSort) PhotoCache.items.elementAt(filteredGalleryIndexes.get(i).intValue()).selectedCount = 0;
				String photoDate = PhotoCache.items.elementAt(filteredGalleryIndexes.get(i).intValue()).date;
				// A new header starts each time the date string differs from the previous photo's,
				// so photos must already be sorted by date for one header per day.
				if (!lastItem.equals(photoDate)) {
					title = "촬영일 없음";
					// An empty date or the epoch date gets the "촬영일 없음" title.
					if (photoDate.equals("") == false && photoDate.equals("1970.1.1") == false) {

						// Dates may use dots or dashes; with fewer than three parts after both
						// splits the default title stays.
						String[] s = photoDate.split("\\.");
						if (s.length < 3) {
							s = photoDate.split("-");
						}
						if (s.length >= 3) {
							int y = Integer.valueOf(s[0]);
							int m = Integer.valueOf(s[1]);
							int d = Integer.valueOf(s[2]);

							String dayName = WeekdaysAndRows.appendWeekday(y, m, d, new StringBuilder(), "요일");
							// The year is left out when it matches the previous header's year, so
							// only the first header of each year shows it.
							if (lastYear == y) {
								title = String.format("%d월 %d일 %s", Integer.valueOf(m), Integer.valueOf(d), dayName);
							} else {
								title = String.format("%d년 %d월 %d일 %s", Integer.valueOf(y), Integer.valueOf(m), Integer.valueOf(d), dayName);
							}
							lastYear = y;
						}
					}

					// Today and yesterday override the formatted title.
					if (photoDate.equals(PageRenderer.getCurrentDate())) {
						title = "오늘";
					} else if (photoDate.equals(PageRenderer.getYesterdayDate())) {
						title = "어제";
					}

					// The finished group's checkmark is computed before the next header starts.
					if (groupIndex != -1) {
						updateGroupChecked(groupIndex);
					}
					// Header items have value 0 and type 1; their children list is filled as photo
					// items are added.
					group = new ListItem<>(Integer.valueOf(0), 1, title);
					displayItems.add(group);
					groupIndex = displayItems.size() - 1;
					lastItem = photoDate;
				}
				// Each photo item records groupIndex, the position of its header, as its
				// headerIndex.
				displayItems.add(new ListItem<>(filteredGalleryIndexes.get(i), 2, title, groupIndex));
				// The orientation field is reused to store the photo's displayItems position,
				// which refreshSelectedStrip reads.
				PhotoCache.items.elementAt(filteredGalleryIndexes.get(i).intValue()).orientation = displayItems.size() - 1;
				if (title != null) {
					// BundleUtils.addLastIndex receives displayItems and the group's children
					// list; updateGroupChecked and toggleGroupSelection treat children as
					// displayItems positions.
					BundleUtils.addLastIndex(displayItems, 1, group.children);
				}
			}
			firstSort = false;

		} else {

			// SNS items have an empty title and no header; each reset flag that is set zeroes the
			// counts of its source's listed entries.
			for (int i = 0; i < filteredGalleryIndexes.size(); i++) {

				if (resetKakao && sourceType == SNS_KAKAO) {
					BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
				} else if (resetGoogle && sourceType == SNS_GOOGLE) {
					BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
				} else if (resetFacebook && sourceType == SNS_FACEBOOK) {
					BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
				} else if (resetInstagram && sourceType == SNS_INSTAGRAM) {
					BookmarkStore.sessions.elementAt(sourceType).entries.get(i).selectedCount = 0;
				}

				displayItems.add(new ListItem<>(filteredGalleryIndexes.get(i), 2, ""));
			}
		}
		refreshGrid();

		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setBackgroundResource(R.drawable.btn_up);
			upDownButton.setVisibility(View.VISIBLE);
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			upDownButton.setBackgroundResource(R.drawable.btn_down);
			upDownButton.setVisibility(View.VISIBLE);
			refreshSelectedStrip();
		}

		// Single-photo designs hide the preview, strip and toggle whatever mode was chosen above.
		if (requiredCount == 1) {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the user's Instagram images through the Graph API in the background. It reads
	 * media_count, then pages through /me/media, collecting each image's URL, pixel size, date and
	 * id into the parallel lists until the limit, the media count or the last page is reached.
	 * onPostExecute rebuilds session 4 from those lists and re-sorts.
	 */
	public class InstagramMediaLoadTask extends AsyncTask<URL, Integer, Long> {

		public boolean succeeded = true;
		public LoadingDialog progressDialog = null;

		@Override
		public Long doInBackground(URL... urls) {
			try {

				ArrayList<RequestParam> params = new ArrayList<RequestParam>();
				GraphApiClient client = new GraphApiClient(instagramToken);

				// The first request only reads media_count, which bounds the paging loop.
				params.add(new RequestParam("fields", "account_type,id,media_count,username"));
				String result = client.request("GET", "/me", params);

				int mediaCount = 0;
				if (result.equals("") == false) {
					JSONObject jso = (JSONObject) new JSONTokener(result).nextValue();

					if (jso.has("id")) {
						jso.getString("id");
					}
					if (jso.has("media_count")) {
						mediaCount = jso.getInt("media_count");
					}
				}
				params.clear();

				params.add(new RequestParam("limit", String.valueOf(100)));
				params.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				// The first page asks for 100 media with their children; line breaks are removed
				// before parsing.
				result = new GraphApiClient(instagramToken).request("GET", "/me/media", params).replace("\n", "").replace("\r", "");

				Boolean ckNext = false;
				do {
					ckNext = false;
					if (result.equals("") == false) {

						result = result.replace("\n", "").replace("\r", "");
						// 내용 파싱
						JSONObject jso = null;
						try {
							jso = (JSONObject) new JSONTokener(result).nextValue();
						} catch (Exception exc) {

						}
						JSONArray data = null;
						int count = 0;
						JSONObject paging = null;

						if (jso != null)
							paging = jso.getJSONObject("paging");
						// The next page is fetched before this page's data is read, so result
						// already holds the next page for the following pass.
						if (paging != null && paging.has("next")) {
							ckNext = true;
							String url = paging.getString("next");
							result = AppUtils.getEucKrPage(SinglePageSelectImageActivity.this, url);
						} else {
							ckNext = false;
						}

						if (jso != null) {
							data = jso.getJSONArray("data");
							count = data.length();
						}

						// Nothing more is added once instagramUrls reaches instagramLimit, and
						// that limit is checked again for each item.
						if (instagramUrls.size() < instagramLimit && data != null) {
							for (int i = 0; i < count && instagramUrls.size() < instagramLimit; i++) {
								String strId = data.getJSONObject(i).getString("id");
								// Media already collected are skipped by id, so a reload with a
								// larger limit only adds new media.
								if (instagramIds.contains(strId) == true) {
									continue;
								}

								JSONObject object = data.getJSONObject(i);
								if (object.getString("media_type").equals("IMAGE")) {
									String originalUrl = object.getString("media_url");
									// A URL seen before ends this page's loop rather than only
									// being skipped.
									if (instagramUrls.contains(originalUrl)) {
										break;
									}
									instagramUrls.add(originalUrl);

									// Each image is downloaded and decoded in full just to learn
									// its width and height.
									Bitmap bitmap = BitmapFactory.decodeStream(new URL(originalUrl).openConnection().getInputStream());
									int tmpWidth = bitmap.getWidth();
									instagramWidths.add(tmpWidth);
									int tmpHeight = bitmap.getHeight();
									instagramHeights.add(tmpHeight);

									instagramThumbUrls.add(originalUrl);

									String time = object.getString("timestamp");
									// The timestamp is parsed with a numeric zone offset and
									// stored in the dotted year.month.day form.
									Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(time);
									String r = new SimpleDateFormat("yyyy.MM.dd").format(d);
									instagramDates.add(r);

									instagramIds.add(object.getString("id"));
								} else if (object.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String time = object.getString("timestamp");
									Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(time);
									String r = new SimpleDateFormat("yyyy.MM.dd").format(d);

									String id = object.getString("id");
									if (object.has("children")) {
										JSONArray children = object.getJSONObject("children").getJSONArray("data");
										for (int j = 0; j < children.length() && instagramUrls.size() < instagramLimit; j++) {

											JSONObject child = children.getJSONObject(j);
											child.getString("id");
											if (child.getString("media_type").equals("IMAGE")) {
												String originalUrl = child.getString("media_url");
												if (instagramUrls.contains(originalUrl)) {
													break;
												}
												instagramUrls.add(originalUrl);

												Bitmap bitmap = BitmapFactory.decodeStream(new URL(originalUrl).openConnection().getInputStream());
												int tmpWidth = bitmap.getWidth();
												instagramWidths.add(tmpWidth);
												int tmpHeight = bitmap.getHeight();
												instagramHeights.add(tmpHeight);

												instagramThumbUrls.add(originalUrl);

												instagramDates.add(r);

												// Carousel child ids are built onto the previous
												// value of id. Example: parent "X" with image
												// children at 0 and 2 gives "X_0" and then "X_0_2".
												id += "_" + j;
												instagramIds.add(id);
											}
										}
									}
								}
							}
						}
					}
				} while (instagramUrls.size() < instagramLimit && instagramUrls.size() < mediaCount && ckNext == true);
			} catch (Exception exc) {
				// Any exception ends the load and marks it failed; onPostExecute then shows a
				// toast and finishes the activity.
				succeeded = false;
				exc.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPreExecute() {
			instagramLoading = true;
			try {
				progressDialog = new LoadingDialog(SinglePageSelectImageActivity.this);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				if (progressDialog != null) progressDialog.dismiss();

				if (succeeded == false) {
					Toast.makeText(SinglePageSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else if (instagramUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {

					// Session 4 is the Instagram session, and its entries are rebuilt from the
					// lists. entryId equals the list index, which the code that looks entries up
					// by bookId relies on.
					BookmarkStore.sessions.elementAt(4).entries.clear();
					BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
					for (int i = 0; i < instagramUrls.size(); i++) {
						Log.d("Instagram", "URL:" + instagramUrls.get(i));
						EntryList.ListEntry entry = new EntryList.ListEntry();

						entry.entryId = i;
						entry.path = instagramIds.get(i);
						entry.description = instagramUrls.get(i);
						entry.extra = instagramThumbUrls.get(i);
						entry.tag = instagramThumbUrls.get(i);
						// The cache label is the URL without its query, with the first seven
						// characters dropped and slashes replaced by underscores.
						entry.label = entry.description.split("\\?")[0].substring(7).replace("/", "_");
						String[] ext = entry.description.split("\\?");
						// The text after the last dot of the path becomes the entry's imageUrl,
						// which the format checks treat as the file extension.
						entry.imageUrl = ext[0].substring(ext[0].lastIndexOf(".") + 1);
						entry.width = instagramWidths.get(i).intValue();
						entry.height = instagramHeights.get(i).intValue();
						entry.url = instagramDates.get(i);
						BookmarkStore.sessions.elementAt(SNS_INSTAGRAM).entries.add(entry);
					}

					filteredGalleryIndexes.clear();
					// The list is rebuilt from sourceType's session, which is Instagram on the
					// scroll and login paths that start this task.
					for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) {
						filteredGalleryIndexes.add(Integer.valueOf(i));
					}
					SinglePageSelectImageActivity.this.sortPhotos(0);

					instagramLoading = false;
				}
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Downloads each remotePath to its localPath in the background, then opens the edit activity
	 * for the product with its design. The bookmarks are copied in onPreExecute and put back in
	 * onPostExecute, so the shared store is the same when editing starts.
	 */
	public class FileDownloadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Number of files written; a value below localPaths.size() is only logged.
		 */
		public int savedCount;
		public ArrayList<String> localPaths = new ArrayList<>();
		public ArrayList<String> remoteUrls = new ArrayList<>();
		public ArrayList<BookmarkStore.Bookmark> selectedPhotos = new ArrayList<>();

		@Override
		public Void doInBackground(Void... params) {

			for (int i = 0; i < localPaths.size(); i++) {

				String src = remoteUrls.get(i);
				String dst = localPaths.get(i);

				try {
					URL myFileUrl = new URL(src);
					File dstFile = new File(dst);
					System.currentTimeMillis();

					// The whole file is read byte by byte into memory before being written in one
					// call.
					InputStream is = myFileUrl.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(50);
					int current;
					while ((current = bis.read()) != -1) {
						baos.write((byte) current);
					}

					FileOutputStream fos = new FileOutputStream(dstFile);
					byte[] imgData = baos.toByteArray();
					fos.write(imgData);
					fos.close();
					savedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (savedCount != localPaths.size()) {
				Log.e("TEST", "Kakao file importing error.");
			}

			if (findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			}
			loadingHandler.removeMessages(0);

			// Restores the bookmark list from the copy taken in onPreExecute.
			BookmarkStore.bookmarks.clear();
			for (BookmarkStore.Bookmark b : selectedPhotos)
				BookmarkStore.bookmarks.add(b);

			Intent intent = null;
			if (productName.equals("xbanner")) {
				intent = new Intent(SinglePageSelectImageActivity.this, XbannerEditActivity.class);
				intent.putExtra("Xbanner", xbannerDesign);
			} else if (productName.equals("tumbler")) {
				intent = new Intent(SinglePageSelectImageActivity.this, TumblerEditActivity.class);
				intent.putExtra("tumbler", tumblerDesign);
			} else if (productName.equals("eldeRen")) {
				intent = new Intent(SinglePageSelectImageActivity.this, EldeRenEditActivity.class);
				intent.putExtra("EldeRen", eldeRenDesign);
			} else if (productName.equals("photobtn")) {
				intent = new Intent(SinglePageSelectImageActivity.this, PhotoBtnEditActivity.class);
				intent.putExtra("photoBtn", photoBtnDesign);
			}

			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			for (BookmarkStore.Bookmark b : BookmarkStore.bookmarks)
				selectedPhotos.add(b);

			savedCount = 0;
			if (findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Downloads one SNS file into the local cache if it is not there yet. While it runs the
	 * "applying" layout and its spinner are shown and grid taps are ignored; afterwards the
	 * preview or strip is refreshed so the newly cached photo appears.
	 */
	public class FileCopyTask extends AsyncTask<Void, Void, Void> {

		public String src;
		public String dst;

		public FileCopyTask(String src, String dst) {
			this.src = src;
			this.dst = dst;
		}

		@Override
		public Void doInBackground(Void... params) {

			File dstFile = new File(dst);
			// An existing cached copy is reused, so picking the same entry again does not download
			// it twice.
			if (!dstFile.exists()) {
				try {
					AppUtils.downloadToFile(src, dst);
					Thread.sleep(100L);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			applyingSpinnerHandler.removeMessages(0);

			// Only multi-photo designs have a preview or strip to refresh.
			if (requiredCount > 1) {
				if (previewExpanded) {
					updatePreview();
				} else {
					refreshSelectedStrip();
				}
			}
			clickable = true;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			applyingSpinnerHandler.sendEmptyMessage(0);
			clickable = false;
		}
	}

	/**
	 * Background pass over pendingGroup's children for a header tap. Each child not yet selected
	 * is checked for format, pixel size and file size and added to the first free slot when it
	 * passes; autoSelecting decides whether photos below the slot minimum are added as flagged or
	 * skipped. The pass ends when pendingCount reaches 0 or the slots are full.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		public PhotoCheckDialog autoSelectDialog;

		@Override
		public Void doInBackground(Void... params) {

			// Nothing is done when every slot is already taken.
			if (BookmarkStore.bookmarks.size() == requiredCount) {
				return null;
			}

			while (pendingCount > 0) {

				ArrayList<Integer> children = pendingGroup.children;
				// Children are read from the front as pendingCount falls. Example: 5 children with
				// pendingCount 3 reads children.get(2).
				int childIndex = children.get(children.size() - pendingCount).intValue();
				int value = photoAdapter.getData().get(childIndex).value;

				PhotoCache.PhotoItem si = null;
				EntryList.ListEntry se = null;
				BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();

				selected.page = sourceType;
				if (sourceType == 0) {
					si = PhotoCache.items.elementAt(value);
					selected.bookId = si.id;
				} else {
					se = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(value);
					selected.bookId = se.entryId;
				}

				// A child that already has a bookmark is passed over and only lowers pendingCount.
				if (BookmarkStore.indexOf(BookmarkStore.bookmarks, selected) < 0) {

					int width = 0, height = 0;
					if (si != null) {
						if (si.width == 0 || si.height == 0) {
							si.loadDimensions();
							si.title = PageRenderer.readExifDate(si.path);
						}
						width = si.width;
						height = si.height;
						int rotate = AppUtils.getExifRotation(si.path);
						// As on a tap, a 90 or 270 degree EXIF rotation swaps the sides of a
						// landscape-stored photo.
						if ((90 == rotate) || (270 == rotate)) {
							if (si.width > si.height) {
								height = si.width;
								width = si.height;
							}
						}
					}

					String extension;
					long size;
					if (selected.page == 0) {
						extension = si.extension;
						size = si.size;
					} else {
						width = se.width;
						height = se.height;
						extension = se.imageUrl;
						String fileName = StoragePaths.snsCacheDirs[selected.page] + se.label;
						// The copy's onPreExecute shows the applying layout, so it starts on the UI thread.
						final FileCopyTask copyTask = new FileCopyTask(se.tag, PathUtil.withSuffix(fileName, "_.jpg"));
						runOnUiThread(new Runnable() {
							public void run() { copyTask.execute(); }
						});
						// SNS entries get exactly the 30 MB limit, which passes the size test.
						size = 30 * 1024 * 1024;
					}

					if (width < 0 || height < 0) {
						extension = "UNKNOWN";
					}

					int row = 0;
					int col = 0;
					boolean yesNoFound = false;
					for (int y = 0; y < selectionGrid.size(); y++) {
						for (int x = 0; x < selectionGrid.get(y).size(); x++) {
							if (selectionGrid.get(y).get(x) == false) {
								row = y;
								col = x;
								yesNoFound = true;
								break;
							}
						}
						if (yesNoFound == true) break;
					}

					int minW = minSizes.get(row).get(col).width;
					int minH = minSizes.get(row).get(col).height;

					boolean supported = extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif");

					// In the unattended mode, unsupported, oversized or too-heavy photos are
					// skipped silently; the rest are added, and those below the slot minimum are
					// marked flagged.
					if (autoSelecting) {
						if (!supported || width > 13000 || height > 13000 || size > 30 * 1024 * 1024) {
							pendingCount--;
						} else {
							if (selected.page == 0) {
								si.selected = true;
								si.selectedCount++;
							} else {
								se.selectedCount++;
							}
							if (width < minW || height < minH) {
								selected.flagged = true;
							}

							selected.positionX = row;
							selected.positionY = col;
							BookmarkStore.bookmarks.add(selected);

							selectionGrid.get(row).set(col, true); // 선택

							pendingCount--;
							// Filling the last slot ends the pass at once, leaving pendingCount
							// above zero.
							if (BookmarkStore.bookmarks.size() == requiredCount) { // 다했을 경우
								return null;
							}
						}
						continue;
					}

					// Otherwise only photos passing every check, including the minimum size, are
					// added; the others fall through and only lower pendingCount.
					if (supported && width <= 13000 && height <= 13000 && size <= 30 * 1024 * 1024 && width >= minW && height >= minH) {

						if (selected.page == 0) {
							si.selected = true;
							si.selectedCount++;
						} else {
							se.selectedCount++;
						}
						if (width < minW || height < minH) {
							selected.flagged = true;
						}

						selected.positionX = row;
						selected.positionY = col;
						BookmarkStore.bookmarks.add(selected);

						selectionGrid.get(row).set(col, true); // 선택

						pendingCount--;
						if (BookmarkStore.bookmarks.size() == requiredCount) { // 다했을 경우
							return null;
						}
						continue;
					}
				}

				// Duplicates and rejected photos both end up here.
				pendingCount--;
			}

			return null;
		}

		@Override
		public void onPreExecute() {

			// The loading layout covers the screen while the pass runs and is hidden in
			// onPostExecute.
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			autoSelectDialog = new PhotoCheckDialog(SinglePageSelectImageActivity.this);
			autoSelectDialog.local = false;
			autoSelectDialog.photoItem = null;

			// When a shown dialog is confirmed, its photo is added flagged to the first free slot,
			// its checkbox decides autoSelecting, and a new task continues with the remaining
			// children.
			autoSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					PhotoCheckDialog d = (PhotoCheckDialog) dialog;
					if (d.confirmed) {

						int row = 0;
						int col = 0;
						boolean yesNoFound = false;
						for (int y = 0; y < selectionGrid.size(); y++) {
							for (int x = 0; x < selectionGrid.get(y).size(); x++) {
								if (selectionGrid.get(y).get(x) == false) {
									row = y;
									col = x;
									yesNoFound = true;
									break;
								}
							}
							if (yesNoFound == true) break;
						}

						PhotoCache.PhotoItem photoItem = d.photoItem;
						photoItem.selected = true;
						photoItem.selectedCount++;

						BookmarkStore.Bookmark selected = new BookmarkStore.Bookmark();
						selected.page = sourceType;
						selected.bookId = photoItem.id;
						selected.flagged = true;
						selected.positionX = row;
						selected.positionY = col;
						BookmarkStore.bookmarks.add(selected);

						selectionGrid.get(row).set(col, true);

						if (d.checked) {
							autoSelecting = true;
						} else {
							autoSelecting = false;
						}
					}

					pendingCount--;
					new AutoSelectTask().execute();
				}
			});
		}

		@Override
		public void onPostExecute(Void result) {

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			// The dialog is shown only when a photo has been set on it.
			if (autoSelectDialog.photoItem != null) autoSelectDialog.show();

			// When the pass is finished or the slots are full, the header of the group's first
			// child is recomputed and the grid and strip refreshed.
			if (pendingCount == 0 || BookmarkStore.bookmarks.size() == requiredCount) {
				autoSelecting = false;
				updateGroupChecked(displayItems.get(pendingGroup.children.get(0).intValue()).headerIndex);

				refreshGrid();
				refreshSelectedStrip();
			}
		}
	}
}
