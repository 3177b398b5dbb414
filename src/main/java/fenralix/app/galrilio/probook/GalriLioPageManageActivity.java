/*
 * Lets the user add and arrange the spreads of a photo book before returning to the editor.
 * onCreate snapshots the editor's static page list and each page's image list, then wires the
 * buttons and grid. It then either shows a one-time guide or goes straight to a size check. Once
 * the grid has width, stepHandler shows a loading screen and starts one thumbnail task per spread.
 * progressHandler counts the finished tasks until the last one switches back to the main layout.
 */
package fenralix.app.galrilio.probook;

import android.app.Dialog;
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

import app.printsquare.PriceFormatter;

import app.cydavo.ListUtil;

import com.morako.ui.dragablegrid.DeleteDropZoneView;
import com.morako.ui.dragablegrid.DraggableGridView;

import app.network.ColorProfileUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;
import fenralix.app.galrilio.PageLayout;

import app.upload.LabeledConfirmDialog;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;

import app.catalog.PageManageBackButtonListener;
import app.catalog.PageManageBackListener;
import app.catalog.PageReorderCallback;
import app.catalog.PageReorderDoneListener;

import app.background.PhotoManageGuideDialog;

import app.render.PageRenderer;

public class GalriLioPageManageActivity extends FenralixBaseActivity {

    public SharedPreferences prefs;
    /**
     * Starts as the editor's page count minus two. addPage increments it and passes the new value
     * as the added thumbnail's index, which also sets that thumbnail's page-number labels.
     */
    public int pageCount;
    /**
     * addPage appends each new index here, and the list's size drives the add-button limit and the
     * page counts in the add dialog.
     */
    public ArrayList<Integer> newPageNumbers = new ArrayList<Integer>();

    public Book bookData = null;
    /**
     * Cycles through 0 to 7. It starts at (maxPages/2) % 8, and each addPage builds its layout
     * with coverIndex+1 and then advances it modulo 8. For example, maxPages 40 gives 20 % 8 = 4,
     * so the first added page gets 5.
     */
    public int coverIndex = 0;
    public DraggableGridView gridView;

    /**
     * A snapshot of the editor's page order from onCreate, restored on cancel. It is a separate
     * Vector, so pages that addPage inserts into the editor list do not appear in it.
     */
    public Vector<PageLayout> pages = new Vector<PageLayout>();
    /**
     * Copies of each page's image list taken in onCreate, written back to the book's image grid on
     * cancel.
     */
    public ArrayList<ArrayList<PageImage>> pageItems = new ArrayList();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galrilio_pagemanage);
        prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        bookData = (Book) getIntent().getSerializableExtra("GALRILIO");

        coverIndex = ((bookData.maxPages / 2) % 8);

        pageCount = GalriLioEditActivity.pages.size() - 2;

        for (int i = 0; i < GalriLioEditActivity.pages.size(); i++) {
            PageLayout page = GalriLioEditActivity.pages.get(i);
            pages.add(page);

            ArrayList<PageImage> newArrList = new ArrayList<PageImage>();
            // A new list per page keeps the list itself, though not the images in it, separate
            // from later edits to page.images.
            newArrList.addAll(page.images);
            pageItems.add(newArrList);
        }

        gridView = findViewById(R.id.dragableGrid);
        gridView.P = bookData.version;

        if (PageRenderer.isSpecialCover(bookData.version)) {
            gridView.U = 14;
        }
        gridView.S = 0;
        gridView.T = 0;

        DeleteDropZoneView deleteView = findViewById(R.id.delete_view);
        deleteView.setBackgroundResource(R.drawable.recycle_bin_btn);
        deleteView.setHighlightDeleteDrawable(getResources().getDrawable(R.drawable.recycle_bin_btn_h));
        gridView.setDeleteZone(deleteView);

        if (bookData.maxPages > 30) {
            gridView.p();
        }

        Bitmap m_coverShadow = BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
        Bitmap m_pageShadow = BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new PageManageBackListener(this));

        // Books already at 80 or more pages hide the add button from the start; addPage rechecks
        // the limit after each add.
        if (bookData.maxPages >= 80) {
            findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnAddPage).setOnClickListener(new AddPageClickListener(this));

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new PageReorderDoneListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new PageManageBackButtonListener(this));

        gridView.setOnRearrangeListener(new PageReorderCallback(this));

        SharedPreferences tmpPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        if (tmpPreferences.getBoolean("dicapage_manage_guide", true)) {
            Dialog dlgGuide = new PhotoManageGuideDialog(this, "GalriLio");
            dlgGuide.show();
            dlgGuide.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {

                    PhotoManageGuideDialog guide = (PhotoManageGuideDialog) arg0;
                    if (guide.noMoreShow) {
                        SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                        editor.putBoolean("dicapage_manage_guide", false);
                        editor.commit();
                    }
                    sizeCheckHandler.sendEmptyMessage(0);

                }
            });
        } else {
            sizeCheckHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Before layout the grid reports width 0, so this retries every 50 ms and starts the loading
     * steps only once the grid has been measured.
     */
    public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (gridView.getWidth() <= 0) {
                sizeCheckHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                stepHandler.sendEmptyMessage(0);
            }

            return true;
        }
    });

    @Override
    public void onBackPressed() {

        String name = "인화포토북";
        if (PageRenderer.isSpecialCover(bookData.version)) {
            name = "프로포토북";
        }

        LabeledConfirmDialog dlg = new LabeledConfirmDialog(this, "취소하고 " + name + " 편집으로\n이동하시겠습니까?", "예", "아니오");
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                LabeledConfirmDialog tmpDlg = (LabeledConfirmDialog) arg0;

                // On confirm, the editor's static page list and the book's image grid are put back
                // to the onCreate snapshots, which drops pages added here. RESULT_CANCELED reports
                // that nothing was applied. Declining only closes the dialog.
                if (tmpDlg.confirmed) {
                    GalriLioEditActivity.pages = pages;
                    bookData.pageImageGrid = pageItems;
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
        dlg.show();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Renders one spread's thumbnail off the UI thread and sets it on its ImageView. It then
     * reports pageIndex + 1 to progressHandler, so the loading counter and its end check advance
     * even when the image is missing.
     */
    public class PageThumbnailTask extends AsyncTask<PageLayout, Object, Object> {

        public final WeakReference<ImageView> imageRef;
        public int pageIndex;

        @Override
        public Object doInBackground(PageLayout... params) {
            PageLayout currLayout = params[0];
            Bitmap currBmp = null;
            Bitmap printBmp = null;

            Paint m_paintText = new Paint();
            m_paintText.setStrokeWidth(1);
            m_paintText.setTextAlign(Paint.Align.CENTER);
            m_paintText.setStyle(Paint.Style.FILL_AND_STROKE);
            m_paintText.setAntiAlias(true);
            m_paintText.setTextSize(15);
            m_paintText.setColor(0xffffffff);

            currBmp = PageRenderer.renderPage(GalriLioPageManageActivity.this, bookData, currLayout,
                    GalriLioEditActivity.pages.get(0), 4);

            printBmp = Bitmap.createBitmap(currBmp.getWidth(),
                    ColorProfileUtil.heightDivideOffset(currBmp, 4, currBmp.getHeight()), Bitmap.Config.ARGB_8888);

            Canvas onScreen = new Canvas(printBmp);
            BitmapDrawable tmpDrawable = new BitmapDrawable(currBmp);
            tmpDrawable.setBounds(0, 0, currBmp.getWidth(), currBmp.getHeight());
            tmpDrawable.draw(onScreen);

            Paint drawPaint;
            Rect fillRect;
            Rect borderRect;

            // The lighter band starts at the rendered image's bottom edge, and the darker band,
            // inset 5 px from each side, follows it. The bounds of both bands come from the
            // ColorProfileUtil height helper.
            fillRect = new Rect(0, currBmp.getHeight(), currBmp.getWidth(),
                    ColorProfileUtil.heightDivideOffset(currBmp, 8, currBmp.getHeight()));
            drawPaint = new Paint();
            drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            drawPaint.setColor(Color.rgb(206, 206, 206));
            onScreen.drawRect(fillRect, drawPaint);

            borderRect = new Rect(5, ColorProfileUtil.heightDivideOffset(currBmp, 8, currBmp.getHeight()),
                    currBmp.getWidth() - 5, ColorProfileUtil.heightDivideOffset(currBmp, 4, currBmp.getHeight()));
            drawPaint = new Paint();
            drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            drawPaint.setColor(Color.rgb(171, 171, 171));
            onScreen.drawRect(borderRect, drawPaint);

            // The page numbers come from the spread index. pageIndex 2 gives right 3 and left 2,
            // shown as 02 and 03; pageIndex 5 gives 08 and 09.
            int rightPageNum = (pageIndex - 1) * 2 + 1;

            String leftPageStr = String.format("%02d", rightPageNum - 1);
            String rightPageStr = String.format("%02d", rightPageNum);

            // With centered alignment, x at one quarter and three quarters of the width centers
            // each label over the left or right half.
            onScreen.drawText(leftPageStr, currBmp.getWidth() / 4,
                    PriceFormatter.extendHeightWithOffset(currBmp, 4, currBmp.getHeight(), -4), m_paintText);
            onScreen.drawText(rightPageStr, (currBmp.getWidth() / 4) * 3,
                    PriceFormatter.extendHeightWithOffset(currBmp, 4, currBmp.getHeight(), -4), m_paintText);

            // The source bitmap is freed only after it has been drawn into printBmp, because the
            // drawable reads from it during draw.
            currBmp.recycle();

            return printBmp;

        }

        @Override
        public void onPostExecute(Object resultBmp) {
            Bitmap bitmap = (Bitmap) resultBmp;
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageRef != null) {
                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageDrawable(imageView.getContext().getResources()
                                .getDrawable(R.drawable.no_image));
                    }
                }
            }

            // Sent even for cancelled or detached tasks, so the count can still reach the value
            // that closes the loading screen.
            progressHandler.sendEmptyMessage(pageIndex + 1);

        }

        public PageThumbnailTask(ImageView imageView, int index) {
            imageRef = new WeakReference<ImageView>(imageView);

            pageIndex = index;
        }
    }

    /**
     * PageCountCallback updates the loading text for each message and sends step 2 when the count
     * equals the editor page count minus one.
     */
    public final Handler progressHandler = new Handler(new PageCountCallback(this));

    /**
     * Runs the load in three steps, keyed by message. Step 0 shows the loading layout and queues
     * step 1. Step 1 starts the thumbnail tasks. Step 2, sent by PageCountCallback, shows the main
     * layout and clears pending loadingHandler messages.
     */
    public final Handler stepHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {
                findViewById(R.id.layoutMain).setVisibility(View.GONE);
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

                stepHandler.sendEmptyMessage(1);
                loadingHandler.sendEmptyMessage(0);

            } else if (msg.what == 1) {
                progressHandler.sendEmptyMessage(0);
                // Indexes 0 and 1 and the last page get no grid thumbnail; a task for index size-2
                // would report size-1, the value that ends loading.
                for (int i = 2; i < GalriLioEditActivity.pages.size() - 1;
                        i = ListUtil.addAndSum(i, newPageNumbers, i, 1)) {
                    ImageView newImgView = new ImageView(GalriLioPageManageActivity.this);

                    gridView.addView(newImgView);
                    new PageThumbnailTask(newImgView, i).execute(GalriLioEditActivity.pages.get(i));
                }
            } else if (msg.what == 2) {
                if (findViewById(R.id.layoutMain) != null && findViewById(R.id.layoutLoading) != null) {
                    findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                    loadingHandler.removeMessages(0);

                }
            }

            return true;
        }

    });

    /**
     * Appends one blank spread. It builds a new layout from coverIndex+1 and gives it one null
     * image slot per frame, with a matching new grid row. Both are placed just before the editor
     * list's last page.
     */
    public void addPage() {

        pageCount++;

        ImageView newImgView = new ImageView(GalriLioPageManageActivity.this);
        gridView.addView(newImgView);
        PageLayout currPage = new PageLayout(this, 7, bookData.bookData, bookData.version, coverIndex + 1,
                false, bookData.columnCount);

        ArrayList<PageImage> newArrList = com.google.firebase.LayoutHelpers.newList();
        for (int i = 0; i < currPage.imageFrames.size(); i++) {
            currPage.images.add(null);
            newArrList.add(null);
        }

        // The index is taken before the page insert below, so the row and the page land at the
        // same position. For example, with 22 pages both go to index 21.
        bookData.pageImageGrid.add(GalriLioEditActivity.pages.size() - 1, newArrList);

        GalriLioEditActivity.pages.insertElementAt(currPage,
                GalriLioEditActivity.pages.size() - 1);

        // Example with 22 editor pages and pageCount 20: pageCount becomes 21 and the list grows
        // to 23. This task reports 22 = 23-1, so step 2 runs again and only re-shows the main
        // layout.
        new PageThumbnailTask(newImgView, pageCount).execute(currPage);

        newPageNumbers.add(pageCount);

        coverIndex++;
        coverIndex = coverIndex % 8;

        // newPageNumbers lists every inner spread in the grid (the load adds each one), so 39
        // spreads, 80 pages with the front spread, hide the add button.
        if (newPageNumbers.size() >= 39) {
            findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
        }

        gridView.p();

    }
}
