/*
 * Lets the user reorder and add photobook pages in a draggable grid of rendered page thumbnails.
 * onCreate copies the shared page list into pages and pageObjects as a restore point, matches the
 * book and paper spec, and configures the grid. After the optional guide dialog closes, a handler
 * chain runs: sizeCheckHandler waits for the grid to have a width, and layoutHandler shows the
 * loading screen and starts a PageThumbnailTask per page. Each task reports to progressHandler,
 * and message 2 on layoutHandler shows the grid again. addPage appends a blank page to the shared
 * list and renders its thumbnail the same way.
 */
package fenralix.app.newphotobook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.background.PhotoManageGuideDialog;
import app.model.PlacedImage;
import app.cydavo.ListUtil;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;
import imaging.BitmapOffsets;
import text.TextOffsets;

import com.google.firebase.LayoutHelpers;
import com.morako.ui.dragablegrid.DeleteDropZoneView;
import com.morako.ui.dragablegrid.DraggableGridView;

import help.PageManageBackListener;
import help.PageManageCloseListener;
import help.PageReorderCallback;
import help.PhotoBookData;
import help.ReorderDoneListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class PhotoBookPageManageActivity extends FenralixBaseActivity {
	/**
	 * Shared static book state; it must be set before this activity is created, because onCreate
	 * reads it straight away.
	 */
	public static PhotoBookData photoBook;

	public DraggableGridView gridView;

	/**
	 * Index of the last entry in PhotoBookEditActivity.pageList; addPage increments it and uses it
	 * as the new page's thumbnail index.
	 */
	public int lastPageIndex;
	/**
	 * Indices of pages added in this session; their count limits further additions against the
	 * paper's maximum.
	 */
	public ArrayList<Integer> addedPageIndices = new ArrayList<>();
	/**
	 * Colour slot passed to the next added page; addPage cycles it with (colorIndex % 11) + 1.
	 */
	public int colorIndex = 0;

	public SharedPreferences prefs; 

	public ArrayList<BookSpec> bookConfigs;
	public BookSpec.PaperSpec selectedBookSetting;
	public BookSpec selectedBook;

	/**
	 * Restore point taken in onCreate: the same page objects as pageList, with a separate copy of
	 * each page's item list in pageObjects; onBackPressed writes both back.
	 */
	public Vector<PhotoBookPage> pages = new Vector<>();
	public ArrayList<ArrayList<PlacedImage>> pageObjects = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.galrilio_pagemanage);
		
		prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

		Intent intent = getIntent();
		bookConfigs = (ArrayList<BookSpec>) intent.getSerializableExtra("Bookconfiges");

		for(int i = 0; i < bookConfigs.size(); i++){
			BookSpec tmp = bookConfigs.get(i);

			// Every spec is checked, so the last one whose size and kind both match pagesPerSpread
			// wins; if none matches, selectedBook stays null and the paper search below is
			// skipped.
			if(tmp.size.equals(PageRenderer.getSizeLabel4(photoBook.pagesPerSpread)) && tmp.kind.equals(PageRenderer.getPatternLetter(photoBook.pagesPerSpread)))
				selectedBook = tmp;
		}

		if(selectedBook != null) {
			for (int i = 0; i < selectedBook.papers.size(); i++) {
				BookSpec.PaperSpec tmp = selectedBook.papers.get(i);

				// The paper entry is matched by its code against the book's fileName.
				if (tmp.code.equals(photoBook.fileName))
					selectedBookSetting = tmp;
			}
		}
		
		// Example: maxPages 24 gives (2 % 11) + 1 = 3, and maxPages 33 gives (11 % 11) + 1 = 1.
		colorIndex = ((photoBook.maxPages - 22) % 11) + 1;
		lastPageIndex = PhotoBookEditActivity.pageList.size() - 1;

		for(int i = 0 ; i < PhotoBookEditActivity.pageList.size(); i++) {
			PhotoBookPage page = PhotoBookEditActivity.pageList.get(i);

			pages.add(page);

			ArrayList<PlacedImage> items = new ArrayList<>();

			// The item list is copied, so later adds to page.items (as addPage does) do not change
			// the restore point.
			items.addAll(page.items);

			pageObjects.add(items);
		}

		gridView = findViewById(R.id.dragableGrid);
		gridView.horizontalSpacing = 12;
		gridView.bookKind = photoBook.pagesPerSpread;
		gridView.currentPageIndex = photoBook.currentPageIndex;
		gridView.offsetX = 0;
		gridView.offsetY = 0;
		gridView.verticalSpacing = 10;
		gridView.itemCount = PageRenderer.getItemCount2(gridView.bookKind, selectedBook, photoBook.fileName);
		gridView.itemValue = PageRenderer.findItemValue(photoBook.pagesPerSpread, selectedBook, photoBook.fileName);

		// A locked cover style pins one grid cell at the cover's index and x/y; otherwise -1 marks
		// that there is no fixed cell.
		if (photoBook.coverStyle.locked) {
			gridView.fixedMode = 1;
			gridView.fixedIndex = photoBook.coverStyle.settings.index;
			gridView.fixedX = photoBook.coverStyle.settings.x;
			gridView.fixedY = photoBook.coverStyle.settings.y;
		} else {
			gridView.fixedMode = 0;
			gridView.fixedIndex = -1;
			gridView.fixedX = -1;
			gridView.fixedY = -1;
		}

		DeleteDropZoneView deleteView = findViewById(R.id.delete_view);
		deleteView.setBackgroundResource(R.drawable.recycle_bin_btn);
		deleteView.setHighlightDeleteDrawable(getResources().getDrawable(R.drawable.recycle_bin_btn_h));
		gridView.setDeleteZone(deleteView);

		// The grid is refreshed here only for books with more than 22 pages.
		if(photoBook.maxPages > 22) {
			gridView.refreshLayout();
		}

		BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
		BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);

		this.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		this.findViewById(R.id.btnBack).setOnClickListener(new PageManageBackListener(this));

		// The Add button is offered only while the page count is below the paper's maximum, which
		// is stored as a string and parsed here.
		if(photoBook.maxPages >= Integer.valueOf(selectedBookSetting.maxPages)) {
			this.findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
		} else {
			this.findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
		}

		this.findViewById(R.id.btnAddPage).setOnClickListener(new PageAddClickListener(this));

		Button btnSave = findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new ReorderDoneListener(this));

		findViewById(R.id.btnCancel).setOnClickListener(new PageManageCloseListener(this));

		gridView.setOnRearrangeListener(new PageReorderCallback(this));

		boolean manageGuide = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("photopage_manage_guide", true);

		// The guide is shown until the user ticks noMoreShow. Both branches send message 0 to
		// sizeCheckHandler, so thumbnail loading starts only after the guide has closed.
		if(manageGuide) {
			Dialog dialog = new PhotoManageGuideDialog(this, "PhotoBook");
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhotoManageGuideDialog dlg = (PhotoManageGuideDialog) dialog;

					if(dlg.noMoreShow) {
						SharedPreferences.Editor ed = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
						ed.putBoolean("photopage_manage_guide", false);
						ed.commit();
					}

					sizeCheckHandler.sendEmptyMessage(0);
				}
			});
		} else {
			sizeCheckHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onBackPressed() {
		Dialog dialog = new LabeledConfirmDialog(this, "취소하고 포토북 편집으로\n이동하시겠습니까?", "예", "아니오");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				LabeledConfirmDialog dlg = (LabeledConfirmDialog) dialog;

				// On confirm, the restore point from onCreate replaces the shared page list and
				// item groups, which drops pages appended by addPage, and the result is reported
				// as RESULT_CANCELED.
				if (dlg.confirmed) {
					PhotoBookEditActivity.pageList = pages;
					photoBook.pageItemGroups = pageObjects;

					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Re-checks every 50 ms until the grid has been measured, since onCreate runs before layout;
	 * once the width is positive it hands off to layoutHandler.
	 */
	public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (gridView.getWidth() <= 0) {
				sizeCheckHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				layoutHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	public final Handler progressHandler = new Handler(new PageMessageCallback(this));

	/**
	 * Three-step state machine: 0 swaps in the loading layout and queues 1; 1 starts thumbnail
	 * rendering; 2, sent by PageMessageCallback, swaps the main layout back.
	 */
	public final Handler layoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

				layoutHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {
				// Sending 0 first shows a 0 count before any thumbnail finishes.
				progressHandler.sendEmptyMessage(0);

				// Starts at index 2 and stops before the last page; the next index comes from
				// ListUtil.addAndSum(i, addedPageIndices, i, 1) rather than a plain increment.
				// Views are added to the grid in loop order, so grid position follows page order
				// even though the tasks finish in any order.
				for(int i = 2; i < (PhotoBookEditActivity.pageList.size() - 1); i = ListUtil.addAndSum(i, addedPageIndices, i, 1)) {
					ImageView imgView = new ImageView(PhotoBookPageManageActivity.this);

					gridView.addView(imgView);

					new PageThumbnailTask(imgView, i).execute(PhotoBookEditActivity.pageList.get(i));
				}

				// Hides Add once the session's additions reach half the paper's maximum; for
				// example, a maximum of "40" allows 20.
				if(addedPageIndices.size() >= Integer.valueOf(selectedBookSetting.maxPages) / 2) {
					findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
				}
			} else if (msg.what == 2 && findViewById(R.id.layoutMain) != null && findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
				// Clears any pending message 0 on loadingHandler once the grid is visible.
				loadingHandler.removeMessages(0);
			}
			
			return true;
		}
	});

	public void addPage() {
		PhotoBookPage page = new PhotoBookPage(this, 7, photoBook.coverStyle, photoBook.pagesPerSpread, colorIndex);

		ArrayList<PlacedImage> items = LayoutHelpers.newList();

		// Adds one null slot per image frame to both the page's items and the new group in
		// pageItemGroups, so both stay index-aligned with the frames.
		for(int i = 0; i < page.imageFrames.size(); i++){
			page.items.add(null);
			items.add(null);
		}

		photoBook.pageItemGroups.add(items);
		
		PhotoBookEditActivity.pageList.add(page);
				
		// The page was just appended to pageList, so the incremented value is its index.
		lastPageIndex++;
		
		ImageView imgView = new ImageView(PhotoBookPageManageActivity.this);
						
		gridView.addView(imgView);

		// The index passed here is past the size of the pages snapshot, so renderPage labels this
		// page using index - 1.
		new PageThumbnailTask(imgView, lastPageIndex).execute(page);
		
		addedPageIndices.add(lastPageIndex);

		// Keeps the value within 1 to 11: 5 becomes 6, and 11 wraps to 1.
		colorIndex = (colorIndex % 11) + 1;

		if(addedPageIndices.size() >= Integer.valueOf(selectedBookSetting.maxPages) / 2) {
			findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
		}

		gridView.refreshLayout();
	}

	/**
	 * Renders one page thumbnail off the main thread and delivers it to an ImageView held through
	 * a WeakReference, so a discarded view can be collected before the task ends.
	 */
	public class PageThumbnailTask extends AsyncTask<PhotoBookPage, Integer, Bitmap> {
		public int pageIndex;
		public final WeakReference<ImageView> imageRef;

		public PageThumbnailTask(ImageView image, int _pageIndex) {
			imageRef = new WeakReference<ImageView>(image);
			pageIndex = _pageIndex;
		}

		@Override
		public Bitmap doInBackground(PhotoBookPage... params) {
			Bitmap bitmap = null;

			// An ArrayIndexOutOfBoundsException from renderPage yields null, which onPostExecute
			// replaces with the no_image drawable.
			try {
				bitmap =  renderPage(params[0], pageIndex);
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}

			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageRef != null) {
				ImageView view = imageRef.get();

				if (view != null) {
					if (bitmap != null) {
						view.setImageBitmap(bitmap);
					} else {
						Drawable placeholder = view.getContext().getResources().getDrawable(R.drawable.no_image);

						view.setImageDrawable(placeholder);
					}
				}
			}

			// Sent on every path, including failure, cancellation or a collected view, so the
			// progress count and the reveal check in PageMessageCallback still advance.
			progressHandler.sendEmptyMessage(pageIndex + 1);
		}
	}

	/**
	 * Renders the page at scale 4.0 (passing the first pageList entry as well) and draws it at the
	 * top of a canvas whose height comes from BitmapOffsets.getOffsetY. It then fills a light grey
	 * band and a darker, 5 px inset band below it as a shadow, and writes a label.
	 */
	public Bitmap renderPage(PhotoBookPage page, int index) {
		Paint p = new Paint();

		p.setStrokeWidth(1.0f);
		p.setTextAlign(Paint.Align.CENTER);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setAntiAlias(true);
		p.setTextSize(15);
		p.setColor(Color.WHITE);

		Bitmap b0 = PageRenderer.renderPage(this, photoBook, page, PhotoBookEditActivity.pageList.get(0), 4.0F);
		Bitmap bmp = Bitmap.createBitmap(b0.getWidth(), BitmapOffsets.getOffsetY(b0, 4, b0.getHeight()), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(bmp);

		BitmapDrawable d = new BitmapDrawable(b0);

		d.setBounds(0, 0, b0.getWidth(), b0.getHeight());
		d.draw(c);

		Rect shadow = new Rect(0, b0.getHeight(), b0.getWidth(), BitmapOffsets.getOffsetY(b0, 8, b0.getHeight()));
		Paint sp = new Paint();

		sp.setStyle(Paint.Style.FILL_AND_STROKE);
		sp.setColor(Color.rgb(206, 206, 206));
		c.drawRect(shadow, sp);

		Rect bottomShadow = new Rect(5, BitmapOffsets.getOffsetY(b0, 8, b0.getHeight()), b0.getWidth() - 5, BitmapOffsets.getOffsetY(b0, 4, b0.getHeight()));
		Paint bsp = new Paint();

		bsp.setStyle(Paint.Style.FILL_AND_STROKE);
		bsp.setColor(Color.rgb(171, 171, 171));
		c.drawRect(bottomShadow, bsp);

		// Layout types 1 to 3 get one fixed word centred; other pages get two numbers at quarter
		// and three-quarter width. For example, index 3 gives "04" and "05".
		if(PhotoBookEditActivity.pageList.get(index).layoutType == 1) {
			c.drawText("커버", b0.getWidth()/2, TextOffsets.getTextY(b0, 4, b0.getHeight(), -4), p);
		} else if(PhotoBookEditActivity.pageList.get(index).layoutType == 2) {
			c.drawText("프롤로그", b0.getWidth()/2, TextOffsets.getTextY(b0, 4, b0.getHeight(), -4), p);
		} else if(PhotoBookEditActivity.pageList.get(index).layoutType == 3) {
			c.drawText("에필로그", b0.getWidth()/2, TextOffsets.getTextY(b0, 4, b0.getHeight(), -4), p);
		} else {
			String left = String.format("%02d", index * 2 - 2);
			String right = String.format("%02d", index * 2 - 1);

			// Pages beyond the onCreate snapshot use index - 1. For example, index 12 with 12
			// snapshot pages gives "20" and "21".
			if(index >= pages.size()) {
				left = String.format("%02d", (index - 1) * 2 - 2);
				right = String.format("%02d", (index - 1) * 2 - 1);
			}

			c.drawText(left, b0.getWidth()/4, TextOffsets.getTextY(b0, 4, b0.getHeight(), -4), p);
			c.drawText(right, b0.getWidth()/4 * 3, TextOffsets.getTextY(b0, 4, b0.getHeight(), -4), p);
		}

		// b0's pixels are already drawn into bmp, so b0 is released and only bmp is returned.
		b0.recycle();

		return bmp;
	}
}
