/*
 * A dialog that lets the user pick a print layout whose category fits the book's size code,
 * galrilioData.thumbnail. LayoutLoadTask builds layoutData in the background. Then, as in the icon
 * picker, layoutWaitHandler waits for listLayout to get a width and contentHandler hides the
 * content, builds the grid and reveals it. Step 1 adds a tab for each displayed group whose
 * sizeKeys contain the size code, and calls showCategory for every such group, so the first grid
 * shows the layouts of all matching groups one after another. Thumbnails are decoded from local
 * files. Tapping one stores its xml value in selectedLayout and dismisses the dialog.
 */
package app.design;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;

import calc.MathUtils;

import java.util.Objects;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerPage;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;

/**
 * The Handler fields use the looper of the thread that constructs the dialog, so their callbacks
 * run on that thread.
 */
public class LayoutPickerDialog extends Dialog {

    /**
     * Starts empty and is replaced by the loader's result in doInBackground.
     */
    LayoutInfo layoutData = new LayoutInfo();

    public Context context;
    /**
     * Its thumbnail string is used as the size code. It is split on "x" into two sides in
     * showCategory and compared with each group's sizeKeys entries.
     */
    public BookData galrilioData;


    /**
     * Stays as the empty string until a layout thumbnail is tapped.
     */
    public String selectedLayout = "";

    LinearLayout categoryLayout;
    LinearLayout listLayout;
    /**
     * This is the number of cells per row. It must be positive, because showCategory divides by it
     * and takes i % columnCount.
     */
    private int columnCount = 2;

    /**
     * Keeps the context and book data, and takes the column count from magnetDesignWidth.
     */
    public LayoutPickerDialog(Context context, BookData galrilioData, StickerPage sticker, int magnetDesignWidth) {
        super(context);

        this.context = context;
        this.galrilioData = galrilioData;
        columnCount = magnetDesignWidth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView, otherwise requesting a window feature
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_portrait_layout_change_designid);
        setCanceledOnTouchOutside(true);

        ((TextView) findViewById(R.id.txtLoading)).setText("출력 레이아웃을 불러오는 중입니다");
        ((TextView) findViewById(R.id.txtLoading)).setText("레이아웃을 불러오는 중입니다");

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listLayout = findViewById(R.id.layoutList);
        categoryLayout = findViewById(R.id.layoutTop);


        // The views must already be looked up here, because the completion path reads listLayout
        // and categoryLayout.
        new LayoutLoadTask().execute();

    }

    @Override
    public void onBackPressed() {
        dismiss();
    }


    /**
     * doInBackground runs on a worker thread; onPostExecute runs on the main thread after it, so
     * layoutData is complete before the UI reads it.
     */
    private class LayoutLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Loading needs the book size code, so galrilioData must not be null.
            LayoutLoader loader = new LayoutLoader(context, galrilioData.thumbnail);
            // The loader's constructor does the loading for the given size code, and its
            // layoutInfo replaces the field.
            layoutData = loader.layoutInfo;

            return null;
        }

        @Override
        protected void onPostExecute(Void aBoolean) {
            super.onPostExecute(aBoolean);

            // This starts the width polling that comes before building the grid.
            layoutWaitHandler.sendEmptyMessage(0);
        }
    }

    // Waits until the list layout has been measured before filling it
    final android.os.Handler layoutWaitHandler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // getWidth stays 0 until layout has run. In that case the check is posted again every
            // 50 ms.
            int position = listLayout.getWidth();
            if (position <= 0) {
                layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    final android.os.Handler contentHandler = new android.os.Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Step 0 hides the scroll view and header, then queues step 1.
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // This runs only after this handler call returns, so step 2 reveals the content
                // once all matching groups have been added.
                finishHandler.sendEmptyMessage(0);
                categoryLayout.removeAllViews();
                listLayout.removeAllViews();
                for (int i = 0; i < layoutData.groups.size(); i++) {
                    // A category is shown only if it is enabled and its caret-separated sizeKeys
                    // list contains the exact sizeCode.
                    if (!layoutData.groups.get(i).displayed) {
                        continue;
                    }
                    Boolean isCorrectType = false;
                    // The delimiter is escaped because split takes a regular expression and ^
                    // alone is an anchor. For example, sizeKeys "20x20^20x30" gives two entries,
                    // and a size code of "20x30" matches the second one.
                    String[] corretBookType = layoutData.groups.get(i).sizeKeys.split("\\^");

                    for (String string : corretBookType) {
                        if (string.equals(galrilioData.thumbnail)) {
                            isCorrectType = true;
                        }
                    }
                    // If no group matches, no tabs are built and the grid stays empty.
                    if (isCorrectType) {
                        View tempCategoryView = new View(context);
                        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        tempCategoryView = vi.inflate(R.layout.dlg_layout_change_category_item, null);

                        TextView tempTextView = ((TextView)ViewUtils.setColorAndFindView("#000000", tempCategoryView.findViewById(R.id.txtCategoryName), tempCategoryView, R.id.txtCategoryName));
                        tempTextView.setText(layoutData.groups.get(i).name);
                        RelativeLayout tempLayout = tempCategoryView.findViewById(R.id.layoutSelect);
                        tempLayout.setVisibility(View.INVISIBLE);
                        categoryLayout.addView(tempCategoryView);
                        // The tag is the group index i. Groups that were skipped leave no tab, so
                        // this index can be larger than the tab's position in categoryLayout.
                        tempCategoryView.setTag(i);
                        tempCategoryView.setOnClickListener(new LayoutCategoryClickListener(LayoutPickerDialog.this));
                        // This is called for every matching group and none of the tabs is marked,
                        // so the first view lists the layouts of all matching groups in sequence.
                        showCategory(i);

                    }
                }
            } else if (msg.what == 2) {//종료

                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    final android.os.Handler finishHandler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each message loads the loading animation into imgLoading and posts itself again 100 ms
     * later, until contentHandler's step 2 removes the pending message.
     */
    Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                ImageView imageView = findViewById(R.id.imgLoading);
                ImageViewTarget imageViewTarget = new ImageViewTarget(imageView);

                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);


            } catch (Exception ex) {
                ex.printStackTrace();

            }

            Log.e("LoadingImageHandler", "Cur Image index = 0" );
            loadingHandler.sendEmptyMessageDelayed(0, 100);

        }
    };

    /**
     * Appends the items of group categoryIndex to listLayout as rows of columnCount cells, each
     * sized to the book's proportions. Each cell is a black RelativeLayout holding the decoded
     * thumbnail. Callers must clear listLayout first.
     */
    public void showCategory(int categoryIndex) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        // The screen-based width is split evenly among the columns using integer division, so any
        // remainder is dropped.
        int desiredWidth = ColorProfileUtil.roundDivideOffset( metrics.widthPixels,density,  -80) / columnCount;
        // The size code must have the form "WxH". Without an "x", bookSize has a single element
        // and reading bookSize[1] throws.
        String[] bookSize = galrilioData.thumbnail.split("x");
        int desiredHeight = desiredWidth;
        // A square code keeps the cells square. Otherwise the height is derived from both sides
        // and the column width by MathUtils.scaleByRatio. The check compares strings, so the two
        // sides must be written identically to count as square.
        if (!bookSize[0].equals(bookSize[1])) {
            desiredHeight = (int) MathUtils.scaleByRatio(bookSize[0], Float.parseFloat(bookSize[1]), desiredWidth);
        }


        LinearLayout curLayout = null;
        for (int i = 0; i < layoutData.groups.get(categoryIndex).items.size(); i++) {

            // A new row starts at each multiple of columnCount. For example, with 2 columns and 5
            // items, rows start at i = 0, 2 and 4, and i = 0 always creates curLayout before it is
            // used.
            if (i % columnCount == 0) {
                curLayout = new LinearLayout(context);
                curLayout.setOrientation(LinearLayout.HORIZONTAL);
                listLayout.addView(curLayout);
            }


            // thumb names the thumbnail file to decode; xml is what gets returned on selection.
            String imgName = layoutData.groups.get(categoryIndex).items.get(i).thumb;
            ImageView imgPrint = new ImageView(context);

            // The file named by thumb is decoded from StoragePaths.magnetDownloadPath, with
            // imgPrint and FIT_XY passed to the helper call.
            Bitmap tempBit = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(imgPrint, ImageView.ScaleType.FIT_XY), StoragePaths.magnetDownloadPath, imgName);

            // If decoding returns null, the no_image_camera drawable is shown instead, so every
            // cell still displays something.
            if (tempBit != null) {
                imgPrint.setImageBitmap(tempBit);
            } else {
                CartAndText.setDrawable(context, R.drawable.no_image_camera, imgPrint);
            }


            // The group and item indices are stored on the image so the click handler can look up
            // the item's xml value.
            imgPrint.setTag(R.string.KEY_PARAM_1, categoryIndex);
            imgPrint.setTag(R.string.KEY_PARAM_2, i);

            // Only the image handles taps here; the surrounding container has no listener.
            imgPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int catIdx = (int) v.getTag(R.string.KEY_PARAM_1);
                    int iconIdx = (int) v.getTag(R.string.KEY_PARAM_2);
                    selectedLayout = layoutData.groups.get(catIdx).items.get(iconIdx).xml;
                    Objects.requireNonNull(LayoutPickerDialog.this);
                    LayoutPickerDialog.this.dismiss();
                }
            });

            // The cell is desiredWidth by desiredHeight in dp, with a 10 dp top margin on every
            // cell.
            TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, desiredWidth), PageRenderer.dpToPx(context, desiredHeight));
            param.topMargin = PageRenderer.dpToPx(context, 10f);

            // Only cells after the first in a row get a 10 dp left margin, so gaps fall between
            // columns.
            if (i % columnCount != 0) {
                param.leftMargin = PageRenderer.dpToPx(context, 10f);
            }


            RelativeLayout ll = new RelativeLayout(context);
            // The black background shows wherever the image does not cover the cell.
            ll.setBackgroundColor(Color.parseColor("#000000"));

            RelativeLayout.LayoutParams imageParam;

            imageParam = new RelativeLayout.LayoutParams(
                    PageRenderer.dpToPx(context, desiredWidth),
                    PageRenderer.dpToPx(context, desiredHeight)
            );
            // These margins are raw pixels, not dp. They shift the image by one pixel, so the
            // black background shows along its edge.
            imageParam.setMargins(1, 1, 1, 1);

            ll.addView(imgPrint, imageParam);
            // The cell is added to the current row using the margins computed above.
            curLayout.addView(ll, param);

        }
    }

}
