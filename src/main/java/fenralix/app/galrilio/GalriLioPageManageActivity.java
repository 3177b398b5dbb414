/*
 * Shows the photobook's spreads as thumbnail tiles in a draggable grid and lets the user add
 * pages. onCreate copies the editor's static page list and each page's images into local lists,
 * wires the buttons and grid listeners, and after the optional guide dialog posts to
 * loadingHandler. That handler waits for the grid to get a width, then visibilityHandler shows the
 * loading layout and starts the ThumbnailTasks. Each finished task reports pageNumber + 1 to
 * progressHandler, which has the main layout shown once the value reaches the page count. addPage
 * writes to the editor's list, while onBackPressed restores the onCreate copies.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.background.PhotoManageGuideDialog;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import app.galrilio.ui.PageManageBackListener;
import app.galrilio.ui.PageManageCancelListener;
import app.galrilio.ui.PageManageDoneListener;
import app.galrilio.ui.PageManageDragListener;
import app.network.ColorProfileUtil;
import app.cydavo.ListUtil;
import app.printsquare.PriceFormatter;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;

import com.morako.ui.dragablegrid.DeleteDropZoneView;
import com.morako.ui.dragablegrid.DraggableGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

/**
 * 인화포토북 페이지 관리화면 액티비티
 *
 */
public class GalriLioPageManageActivity extends FenralixBaseActivity  {

	// 추가된 페이지 리스트
	public ArrayList<Integer> addedPages =  new ArrayList<Integer>();

	/** 인화포토책 정보 */
	public Book book =  null;

	/** 페이지 추가할 때 사용하는 프레임 인덱스 */
	public int slotIndex = 0;

	/** 페이지 그리드 */
	public DraggableGridView pageGrid;

	/** 페이지 변경 리스트 */
	public Vector<PageLayout> pages = new Vector<PageLayout>();

	/** 페이지별 포토 파일 리스트 */
	public ArrayList<ArrayList<PageImage>> pageItems = new ArrayList<ArrayList<PageImage>>();

	/** 마지막 페이지 번호 */
	public int lastPageIndex;

	/** Shared Preference */
	public SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.galrilio_pagemanage);

	    this.prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

	    // 인텐트로 인화포토책정보를 받는다.
	    this.book= (Book) getIntent().getSerializableExtra("GALRILIO");
	    // slotIndex stays in 0..7; for a 24-page book, 24 / 2 = 12 and 12 % 8 = 4, so the first
	    // page added by addPage gets slot 5.
	    this.slotIndex = (book.maxPages / 2) % 8;

	    // 마지막 페이지 번호 설정
	    this.lastPageIndex = GalriLioEditActivity.pages.size()-1;

	    // The PageLayout objects are shared with the editor, but each page's image list is copied,
	    // so pageItems keeps the images as they were when the screen opened, and onBackPressed
	    // hands these copies back.
	    for(int i=0; i < GalriLioEditActivity.pages.size(); i++){
	        PageLayout page = GalriLioEditActivity.pages.get(i);
	        pages.add(page);

	        ArrayList<PageImage> list = new ArrayList<PageImage>();
	        list.addAll(page.images);
	        this.pageItems.add(list);
	    }

	    // 페이지 그리드에 인화포토책 데이터 설정
	    pageGrid = findViewById(R.id.dragableGrid);
	    pageGrid.bookVersion = this.book.version;
	    pageGrid.startOffset = 0;
	    pageGrid.endOffset = 0;

	    // The delete zone is registered with the grid here, but it is switched on only below when
	    // the book is not 16 pages, or later by addPage.
	    DeleteDropZoneView deleteView = findViewById(R.id.delete_view);
	    deleteView.setBackgroundResource(R.drawable.recycle_bin_btn);
	    deleteView.setHighlightDeleteDrawable(getResources().getDrawable(R.drawable.recycle_bin_btn_h));
	    pageGrid.setDeleteZone(deleteView);

	    // 16페이지가 아닐 때만 삭제 영역 활성화
	    if(book.maxPages != 16)
	    	pageGrid.enableDeleteZone();

	    // 썸네일 뷰 그림자
	    BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
	    BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);

	    findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
	    findViewById(R.id.btnBack).setOnClickListener(
	            new PageManageBackListener(this));

	    // 페이지 추가 버튼
    	if(book.maxPages >= 50)
    		findViewById(R.id.btnAddPage).setVisibility(Button.INVISIBLE);
        else
        	findViewById(R.id.btnAddPage).setVisibility(Button.VISIBLE);

	    // The add button starts hidden for books of 50 pages or more, and addPage hides it again
	    // once 25 pages have been added on this screen.
	    findViewById(R.id.btnAddPage).setOnClickListener(
	            new PageAddClickListener(this));

	    // 저장, 취소 버튼
	    Button btnDone = findViewById(R.id.btnSave);
	    btnDone.setOnClickListener(new PageManageDoneListener(this));

	    findViewById(R.id.btnCancel).setOnClickListener(
	            new PageManageCancelListener(this));

	    // 페이지 그리드 순서변경 리스너
	    pageGrid.setOnRearrangeListener(new PageManageDragListener(this));

	    SharedPreferences prefs = getSharedPreferences("fenralix_photo",
                MODE_PRIVATE);

	       // 도움말 열기
        boolean showGuide = prefs.getBoolean("dicapage_manage_guide", true);

        // Loading starts through loadingHandler either way; when the guide is shown, loading waits
        // for the dialog to be dismissed.
        if(showGuide) {

            final PhotoManageGuideDialog guideDialog = new PhotoManageGuideDialog(this, "GalriLio");
            guideDialog.show();

            guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    final PhotoManageGuideDialog guideDialog = (PhotoManageGuideDialog)dialog;

                    // Clearing the flag makes later openings of this screen skip the guide, and
                    // commit writes it synchronously.
                    if(guideDialog.noMoreShow) {
                        SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("dicapage_manage_guide", false);
                        editor.commit();
                    }

                    loadingHandler.sendEmptyMessage(0);
                }

            });

        } else
            loadingHandler.sendEmptyMessage(0);

	}

	// 그리드 너비가 정해질 때까지 대기
	public final Handler loadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Before layout the grid width is 0, so message 0 re-posts itself every 50 ms;
            // visibilityHandler's message 2 removes any poll still queued.
            if(pageGrid.getWidth() <= 0)
                loadingHandler.sendEmptyMessageDelayed(0, 50);
            else {
                visibilityHandler.sendEmptyMessage(0);
            }

            return true;
        }
    });

    /**
     * Runs the loading stages by msg.what: 0 swaps in the loading layout, 1 starts the thumbnail
     * work, and 2 swaps back to the main layout and is sent by PageCountCallback.
     */
    public final Handler visibilityHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // 레이아웃 표시
            if(msg.what == 0) {
            	findViewById(R.id.layoutMain).setVisibility(View.GONE);
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

                // Stage 1 is queued rather than run inline, so it runs in a later pass of the main
                // looper, after these visibility changes.
                visibilityHandler.sendEmptyMessage(1);
            } else if(msg.what == 1) {
            	// Message 0 makes PageCountCallback show a progress of 0 before any task has
            	// finished.
            	progressHandler.sendEmptyMessage(0);
            	
                // Index 0 gets no tile; it is only passed to every render as the extra page
                // argument of PageRenderer.renderPage. The step between tiles comes from
                // ListUtil.addAndSum with addedPages.
                for(int i=1;i<GalriLioEditActivity.pages.size(); i = ListUtil.addAndSum(i, addedPages, i, 1)) {
        			ImageView uploadPageView = new ImageView(GalriLioPageManageActivity.this);
        			// The view joins the grid before its bitmap exists, so the loop order fixes
        			// the tile's position, not the time its task finishes.
        			pageGrid.addView(uploadPageView);
        			new ThumbnailTask(uploadPageView, i).execute(GalriLioEditActivity.pages.get(i));
        		}
            } else if(msg.what == 2){
            	if(findViewById(R.id.layoutMain) != null && findViewById(R.id.layoutLoading) != null) {
            		findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
            		findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                	
            		loadingHandler.removeMessages(0);
            	}
            }

            return true;
        }
    });

    /**
     * The callback receives message 0 from stage 1 and then the page count sent by each finished
     * ThumbnailTask.
     */
    public final Handler progressHandler = new Handler(new PageCountCallback(this));

	/** 백버튼 */
    @Override
	public void onBackPressed() {
		Dialog dialog;

		dialog = new LabeledConfirmDialog(this, "취소하고 인화포토북 편집으로\n이동하시겠습니까?", "예", "아니오");

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				final LabeledConfirmDialog confirmDialog = (LabeledConfirmDialog) dialog;

				// 확인을 클릭
				if (confirmDialog.confirmed) {

					// Cancelling puts the lists copied in onCreate back into the editor and the
					// book. addPage appended to the originals, so pages added here are not in
					// these copies.
					GalriLioEditActivity.pages = pages;
					book.pageImageGrid = pageItems;

					setResult(RESULT_CANCELED);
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
	 * 페이지 추가 버튼 액션
	 */
    public void addPage() {
        // lastPageIndex is raised first, so both the thumbnail task and addedPages get the
        // incremented index.
        lastPageIndex += 1;
        ImageView view = new ImageView(this);

        // The tile is placed at the end of the grid before the page is built, and its bitmap
        // arrives later from ThumbnailTask.
        pageGrid.addView(view);

        // 페이지 레이아웃 생성
        PageLayout addPage = new PageLayout(
                this,
                7,
                book.bookData,
                book.version,
                slotIndex+1,
                false,
                book.columnCount);
        ArrayList<PageImage> pageItemList = com.google.firebase.LayoutHelpers.newList();

        // One null per image frame goes into both the page's images and the new pageImageGrid row,
        // so the two stay the same length and every frame starts empty.
        for(int i=0; i<addPage.imageFrames.size(); i++) {
            addPage.images.add(null);
            pageItemList.add(null);
        }

        book.pageImageGrid.add(pageItemList);

        // 포토페이지 추가
        GalriLioEditActivity.pages.add(addPage);

        // With lastPageIndex 12 the tile shows pages 23 and 24, and the task later sends 13 to
        // progressHandler.
        new ThumbnailTask(view, lastPageIndex).execute(addPage);

        // addedPages counts additions for the 25-page cap below and also feeds the tile step at
        // stage 1.
        this.addedPages.add(lastPageIndex);

        // 8장에 썸네일 위치 선택
        slotIndex = (slotIndex+1)%8;
        // slotIndex cycles 0..7, so the slot passed to PageLayout as slotIndex + 1 stays in 1..8.
        // After the 25th addition addedPages.size() is 25 and the add button is hidden.
        if(addedPages.size() >= 25)
        {
        	findViewById(R.id.btnAddPage).setVisibility(Button.INVISIBLE);
        } else {
        	findViewById(R.id.btnAddPage).setVisibility(Button.VISIBLE);
        }

        // Any addition enables the delete zone, including in 16-page books where onCreate left it
        // off.
        pageGrid.enableDeleteZone();
    }


    /**
	 * 썸네일 생성 태스크
	 *
	 */
    public class ThumbnailTask extends AsyncTask {

    	/**
    	 * The weak reference lets the ImageView be collected while the task still runs;
    	 * onPostExecute then skips the view.
    	 */
    	public final WeakReference<ImageView> imageRef;
    	public int pageNumber;

    	public ThumbnailTask(ImageView imageView, int i) {
    		imageRef = new WeakReference<ImageView>(imageView);
    		this.pageNumber = i;
    	}

		@Override
		public Object doInBackground(Object... params) {
			// Renders the page through PageRenderer, also passing the editor's first page. It
			// copies the result onto a new ARGB_8888 bitmap whose height ColorProfileUtil derives
			// from the rendered height, then draws a light grey strip, a darker inset bar and the
			// two page numbers below the render.
			PageLayout file = (PageLayout) params[0];

			Paint paint = new Paint();
			paint.setStrokeWidth(1);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			paint.setTextSize(15);

			paint.setColor(Color.WHITE);

			Bitmap output = PageRenderer.renderPage(GalriLioPageManageActivity.this, book, file, GalriLioEditActivity.pages.get(0), 4);
			int width = output.getWidth();
			int height = ColorProfileUtil.heightDivideOffset(output, 4, output.getHeight());

			Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(page);

			BitmapDrawable backgroundDrawable = new BitmapDrawable(output);
			backgroundDrawable.setBounds(0, 0, output.getWidth(), output.getHeight());
			backgroundDrawable.draw(canvas);

			// 페이지 텍스트
			Rect rect = new Rect(0, output.getHeight(), output.getWidth(), ColorProfileUtil.heightDivideOffset(output, 8, output.getHeight()));
			Paint paintPageGuide = new Paint();
			paintPageGuide.setStyle(Paint.Style.FILL_AND_STROKE);
			paintPageGuide.setColor(Color.rgb(206, 206, 206));
			canvas.drawRect(rect, paintPageGuide);

			Rect rectSubBar = new Rect(5, ColorProfileUtil.heightDivideOffset(output, 8, output.getHeight()), output.getWidth() - 5, ColorProfileUtil.heightDivideOffset(output, 4, output.getHeight()));
			Paint paintSubBar = new Paint();
			paintSubBar.setStyle(Paint.Style.FILL_AND_STROKE);
			paintSubBar.setColor(Color.rgb(171, 171, 171));
			canvas.drawRect(rectSubBar, paintSubBar);

			// Each tile is a spread of two pages: pageNumber 3 gives "05" on the left and "06" on
			// the right.
			String pageStringLeft = String.format("%02d", ((pageNumber-1) * 2) + 1);
			String pageStringRight = String.format("%02d", (pageNumber * 2));

			// Because paint uses Align.CENTER, the x values of one quarter and three quarters of
			// the width center each number over its half of the tile.
			canvas.drawText(pageStringLeft, output.getWidth()/4,
					PriceFormatter.extendHeightWithOffset(output, 4, output.getHeight(), -4), paint);

			canvas.drawText(pageStringRight, (output.getWidth()/4) * 3,
					PriceFormatter.extendHeightWithOffset(output, 4, output.getHeight(), -4), paint);

			// The render has already been drawn into page, so its pixels are freed here and only
			// page is returned.
			output.recycle();

			return page;
		}

		@Override
		public void onPostExecute(Object imageBitmap) {
			Bitmap bitmap = (Bitmap) imageBitmap;

			// A cancelled task shows the no_image drawable instead of its bitmap, as a null result
			// does.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageRef != null) {
				ImageView imageView = imageRef.get();

				if (imageView != null) {
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageDrawable(imageView.getContext()
								.getResources().getDrawable(
										R.drawable.no_image));
				}
			}

			// This is sent whatever the outcome, so the progress count advances for every task;
			// for pageNumber 5 the message is 6.
			progressHandler.sendEmptyMessage(this.pageNumber+1);
		}
	}
}
