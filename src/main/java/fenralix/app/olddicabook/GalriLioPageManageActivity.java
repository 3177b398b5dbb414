/*
 * Shows the book's pages as draggable thumbnail tiles so they can be reordered, deleted or added.
 * onCreate snapshots the shared page list from GalriLioEditActivity and wires the buttons to
 * listener classes that receive this activity. It then starts layoutWaitHandler, which waits for
 * the grid to have a width and hands off to stageHandler. Stage 1 creates a tile for each page
 * from index 1 and starts a PageThumbnailTask for it; each finished task reports to
 * progressHandler, whose PageLoadCallback updates the loading text and sends stage 2 to reveal the
 * grid. addPage appends a new page to the same shared lists while the screen is open.
 */
package fenralix.app.olddicabook;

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

import app.printsquare.PriceFormatter;

import com.google.firebase.LayoutHelpers;
import com.morako.ui.dragablegrid.DeleteDropZoneView;
import com.morako.ui.dragablegrid.DraggableGridView;

import app.network.ColorProfileUtil;

import app.galrilio.layoutchange.PageManageBackListener;
import app.galrilio.layoutchange.PageManageCancelListener;
import app.galrilio.layoutchange.PageManageDoneListener;
import app.galrilio.layoutchange.PageManageDragListener;

import app.background.PhotoManageGuideDialog;

import app.upload.LabeledConfirmDialog;

import app.render.PageRenderer;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.PageLayout;

public class GalriLioPageManageActivity extends FenralixBaseActivity {
	/**
	 * Page index of each tile, in the order the tiles were added; its size is the tile count that
	 * addPage compares against the per-version limits.
	 */
	public ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
	
	public DraggableGridView gridView	= null;
	
	
	public SharedPreferences prefs;
	
	public Book book = null;
	/**
	 * Cycles through 0..7 and picks the layout slot for the next added page; addPage passes
	 * slotIndex+1 and then advances it modulo 8.
	 */
	public int slotIndex = 0;

	/**
	 * Snapshot taken in onCreate: the same PageLayout objects as GalriLioEditActivity.pages, in
	 * their original order, which onBackPressed puts back when the user cancels.
	 */
	public Vector<PageLayout> pages = new Vector<PageLayout>();
	public ArrayList<ArrayList<PageImage>> pageItems = new ArrayList();

 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.galrilio_pagemanage);
		
		prefs = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
		
		Intent intent = getIntent();
		this.book = (Book) intent.getSerializableExtra("GALRILIO");
		
		// Seeds the slot from half the page count; for example, maxPages 20 gives 10 % 8 = 2, so
		// the first added page uses slot 3.
		slotIndex = book.maxPages/2 % 8;
		// Index of the last existing page; addPage increments it before using it as the new page's
		// number.
		lastPageIndex = GalriLioEditActivity.pages.size() - 1;
		
			// The Vector holds references to the same PageLayout objects, but each image list is
			// copied into a new ArrayList, so later additions or removals in pi.images do not
			// change pageItems.
			for(int i=0; i< GalriLioEditActivity.pages.size(); i++){
				PageLayout pi = GalriLioEditActivity.pages.get(i);
				pages.add(pi);
				ArrayList<PageImage> items = new ArrayList<PageImage>();
				items.addAll(pi.images);
				pageItems.add(items);
			}
		
		
		gridView = findViewById(R.id.dragableGrid);
		gridView.bookVersion = book.version;
		gridView.offsetX=0; gridView.offsetY=0; 
		DeleteDropZoneView deleteZone = findViewById(R.id.delete_view);
		deleteZone.setBackgroundResource(R.drawable.recycle_bin_btn);
		deleteZone.setHighlightDeleteDrawable(getResources().getDrawable(R.drawable.recycle_bin_btn_h));
		gridView.setDeleteZone(deleteZone);

		
		if(book.maxPages != 16)
			gridView.relayout();

		BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
		BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new PageManageBackListener(this));
		
		// Hides the add button once the book has reached the per-version cap of 56 or 80 pages;
		// versions not listed keep the button's layout visibility.
		switch(book.version){
		case 1:
		case 2:
		case 9:
		case 10:
		case 11:
		case 12:
			if(book.maxPages >= 56)
			{
				findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
			}
			else
			{
				findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
			}
			break;
		case 3:
		case 4:
		case 7:
		case 8:
			if(book.maxPages >= 80)
			{
				findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
			}
			else
			{
				findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
			}
			break;
		}
		
		findViewById(R.id.btnAddPage).setOnClickListener(new PageAddClickListener(this));

		
		Button btnSave = findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new PageManageDoneListener(this) );
		
		findViewById(R.id.btnCancel).setOnClickListener(new PageManageCancelListener(this));
		gridView.setOnRearrangeListener(new PageManageDragListener(this));
		
		
		// The guide shows until the user ticks its no-more-show option, because the flag defaults
		// to true; thumbnail loading starts only after the dialog is dismissed, or at once when
		// the guide is suppressed.
		if(getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE)
				.getBoolean("dicapage_manage_guide", true)){
			Dialog d = new PhotoManageGuideDialog(this, "GalriLio");
			d.show();
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(((PhotoManageGuideDialog)dialog).noMoreShow){
						SharedPreferences prefs2 = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs2.edit();
						edit.putBoolean("dicapage_manage_guide", false);
						edit.commit();
					}
					
					layoutWaitHandler.sendEmptyMessage(0);
				}
			});
			
		}else{
			layoutWaitHandler.sendEmptyMessage(0);
		}		
		
    }

	
	/**
	 * Polls every 50 ms until the grid reports a positive width, rescheduling itself while the
	 * width is zero, and only then starts stage 0.
	 */
	public final Handler layoutWaitHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			if(gridView.getWidth() <= 0){
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			}else{
				stageHandler.sendEmptyMessage(0);
			}
			return true;
		}
		
	});
	
	@Override
	public void onBackPressed() {
		// On confirmation, restores the snapshot from onCreate into GalriLioEditActivity.pages and
		// book.pageImageGrid, so pages appended by addPage are dropped from both, then finishes
		// with RESULT_CANCELED.
		Dialog d = new LabeledConfirmDialog(this,
				"취소하고 인화포토북 편집으로\n이동하시겠습니까?", "예", "아니오");
		
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(((LabeledConfirmDialog)dialog).confirmed){
					// confirmed.
					
					GalriLioEditActivity.pages = pages;
					book.pageImageGrid = pageItems;
					
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		d.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	
	/**
	 * Drives loading in three steps keyed by msg.what: 0 shows the loading layout, 1 builds the
	 * tiles and starts their tasks, and 2 swaps back to the main layout once PageLoadCallback
	 * reports that all pages are done.
	 */
	public final Handler stageHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0){
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
				
				// Posting stage 1 as a separate message lets the looper handle the visibility
				// change before the tile loop runs.
				stageHandler.sendEmptyMessage(1);
			}
			else if(msg.what == 1){
				// Reports zero progress so the loading text starts at 0 before any task finishes.
				progressHandler.sendEmptyMessage(0);

				// Starts at 1 because page 0 gets no tile; it is passed to every PageThumbnailTask
				// as the second layout for rendering. Tile i sends i+1 when done, so the task for
				// the highest index sends pages.size(), the value PageLoadCallback treats as
				// finished.
				for(int i=1; i< GalriLioEditActivity.pages.size(); i++){
					ImageView iv = new ImageView(GalriLioPageManageActivity.this);
					gridView.addView(iv);

					int pageNum = i;
					PageThumbnailTask task =  new PageThumbnailTask(iv, pageNum);
					task.execute(GalriLioEditActivity.pages.get(i));
					
					pageNumbers.add(i);
				}					


			}else if(msg.what == 2){
				if(findViewById(R.id.layoutMain)!=null && findViewById(R.id.layoutLoading)!=null){
					findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					
					loadingHandler.removeMessages(0);
				}
			}
			return true;
		}
		
	});
	
	public final Handler progressHandler = new Handler(new PageLoadCallback(this));
	
	
	/**
	 * Appends a blank page: the new PageLayout for the current slot gets one null image per frame,
	 * and a matching list of nulls goes into book.pageImageGrid, so the page has an empty entry in
	 * both.
	 */
	public void addPage(){
		lastPageIndex++;
		ImageView iv = new ImageView(this);
		gridView.addView(iv);

		PageLayout pl =  new PageLayout(this, 7, book.bookData, book.version, slotIndex+1, false, book.columnCount);
		
		
		ArrayList<PageImage> new_ib_pc = LayoutHelpers.newList();
		for(int i=0; i<pl.imageFrames.size();i++){
			pl.images.add(null);
			new_ib_pc.add(null);
		}
		
		book.pageImageGrid.add(new_ib_pc);
		
		GalriLioEditActivity.pages.add(pl);
		// The tile shows the new page's position; with pages 0..9 present, the new page is 10 and
		// its labels read 19 and 20.
		PageThumbnailTask task =  new PageThumbnailTask(iv, lastPageIndex);
		task.execute(pl);
		
		pageNumbers.add(lastPageIndex);
		
		// Advances the slot with wrap-around, so slot 7 becomes 0.
		slotIndex++;
		slotIndex  %= 8;
		
		// Each tile holds two pages, so caps of 28 and 40 tiles match the 56- and 80-page limits
		// checked in onCreate.
		switch(book.version){
		case 1:
		case 2:
		case 9:
		case 10:
		case 11:
		case 12:
			if(pageNumbers.size() >= 28)
			{
				findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
			}
			break;
		case 3:
		case 4:
		case 7:
		case 8:
			if(pageNumbers.size() >= 40)
			{
				findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
			}
			break;
		case 22:
		case 23:
			if(pageNumbers.size() >= 80)
			{
				findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
			}
			break;
		}
		
		gridView.relayout();
		
	}
	
	public int lastPageIndex = 0;

	/**
	 * Renders one page into a tile bitmap off the UI thread, shows it, then reports completion to
	 * progressHandler.
	 */
	public class PageThumbnailTask extends AsyncTask {
		/**
		 * Held weakly so that a pending task does not keep a removed tile view alive.
		 */
		public final WeakReference<ImageView> imageViewRef;
		public int pageNumber;
		
		
		public PageThumbnailTask( ImageView iv,  int pageNumber){
			imageViewRef = new WeakReference(iv);
			this.pageNumber = pageNumber;
		}

		@Override
		public Object doInBackground(Object... params) {
			PageLayout pl = (PageLayout) params[0];
				
			Paint pn = new Paint();
			pn.setStrokeWidth(1F);
			pn.setTextAlign(Paint.Align.CENTER);
			pn.setStyle(Paint.Style.FILL_AND_STROKE);
			pn.setAntiAlias(true);
			pn.setTextSize(15);
			pn.setColor(Color.WHITE);

			PageLayout oldPage = GalriLioEditActivity.pages.get(0);
			Bitmap preview = PageRenderer.renderPage(
					GalriLioPageManageActivity.this, book, pl ,oldPage,  4.0f);
			
			
			// newp is bar_height tall; the preview is drawn from the top at its own size, and the
			// strip and the inset line are placed using the same two derived heights.
			int bar_height = ColorProfileUtil.heightDivideOffset(preview, 4, preview.getHeight());
			int strip_height = ColorProfileUtil.heightDivideOffset(preview, 8, preview.getHeight());
			
			Bitmap newp = Bitmap.createBitmap(preview.getWidth(), bar_height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newp);
			Drawable drawable = new BitmapDrawable(preview);
			drawable.setBounds(0, 0, preview.getWidth(), preview.getHeight());
			
			// draw canvas
			drawable.draw(canvas);
			
			// draw strip
			Rect bar_rect = new Rect(0, preview.getHeight(), preview.getWidth(), strip_height);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.rgb(0xce, 0xce, 0xce));
			
			canvas.drawRect(bar_rect, paint);

			//  draw line
			int INSET = 5;
			Rect line_rect = new Rect(INSET, strip_height, preview.getWidth() - INSET, bar_height);
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.rgb(0xab, 0xab, 0xab));
			
			canvas.drawRect(line_rect, paint);
			
			// draw page number
			
			String bar_text_l = String.format("%02d", pageNumber*2-1);
			// Each tile stands for two pages: pageNumber 3 yields labels 05 and 06, centred at one
			// quarter and three quarters of the width.
			String bar_text_r = String.format("%02d", pageNumber*2);
			
			
			canvas.drawText(bar_text_l, preview.getWidth()/4, PriceFormatter.extendHeightWithOffset(preview, 4, preview.getHeight() , -4), pn);
			canvas.drawText(bar_text_r, preview.getWidth()/4*3, PriceFormatter.extendHeightWithOffset(preview, 4, preview.getHeight(), -4), pn);
			
			// The preview has already been drawn into newp, so it can be recycled before newp is
			// returned.
			preview.recycle();
			
			return newp;
		}
		
	    @Override
	    public void onPostExecute(Object bitmap) {
	        // A cancelled task shows the no_image placeholder instead of its bitmap.
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        if (imageViewRef != null) {
	            ImageView imageView = imageViewRef.get();
	            
	            if (imageView != null) {
	                if (bitmap != null) {
	                    imageView.setImageBitmap((Bitmap) bitmap);
	                } else {
	                    Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.no_image);
	                    imageView.setImageDrawable(placeholder);
	                }
	            }
	        }
	        
	        // Sent even when the view is gone or the bitmap is null, so the progress count still
	        // reaches the completion value.
	        progressHandler.sendEmptyMessage(pageNumber+1);
	    }		
	}


}
