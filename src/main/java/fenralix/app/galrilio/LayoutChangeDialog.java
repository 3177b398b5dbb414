/*
 * Shows a dialog for choosing a cover design from a grid of thumbnails, three per row, for the
 * product type in settings. onCreate hides the tab strip and starts LayoutLoadTask, which loads
 * the catalog off the main thread and then starts sizeCheckHandler. That handler polls until
 * layoutList has a width, after which contentHandler hides the content, builds the grid and shows
 * it. A tap runs LayoutItemClickListener, which copies the chosen group's details into this
 * dialog's public fields and dismisses it.
 */
package fenralix.app.galrilio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.render.PageRenderer;
import app.render.StoragePaths;

import calc.MathUtils;

import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.R;

public class LayoutChangeDialog extends Dialog {

    public Context context;
    public PageLayout settings;
    /**
     * title, subtitle, code, selectedUrl and selectedIndex are written only by
     * LayoutItemClickListener, just before it dismisses the dialog; until a tap they keep their
     * initial values.
     */
    public String title = "";
    public String subtitle = "";
    public String code = "";
    public String selectedUrl = "";
    /**
     * Starts as an empty catalog and is replaced by LayoutLoadTask; the grid is built only after
     * that.
     */
    public DesignCatalog layoutItems = new DesignCatalog();
    public LinearLayout layoutList;
    public int selectedIndex;

    public LayoutChangeDialog(Context context, PageLayout settings) {
        super(context);
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.txtTitle)).setText("커버변경");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        layoutList = findViewById(R.id.layoutList);
        LinearLayout layoutTop = findViewById(R.id.layoutTop);
        // There are no category tabs here; INVISIBLE rather than GONE keeps the strip's space in
        // the layout.
        layoutTop.setVisibility(View.INVISIBLE);
        // The catalog load is what later starts sizeCheckHandler; nothing else in onCreate builds
        // the grid.
        new LayoutLoadTask().execute();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    // Waits until the list has been laid out before filling it
    public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // While the width is still zero, it re-posts itself every 50 ms; the first non-zero
            // width starts contentHandler step 0.
            if (layoutList.getWidth() <= 0)
                sizeCheckHandler.sendEmptyMessageDelayed(0, 50);
            else
                contentHandler.sendEmptyMessage(0);
            return true;
        }
    });

    // 0: hide content, 1: build the cover grid, 2: show content and stop the loading animation
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Step 2 is queued before the grid is built but runs only after this message
                // returns, so the grid is complete when shown.
                showHandler.sendEmptyMessage(0);
                layoutList.removeAllViews();
                // Cell height in dp; when the two parts of the size label differ,
                // MathUtils.scaleByRatio rescales this 95 from them, otherwise it stays 95.
                int layoutHeight = 95;
                LinearLayout row = null;
                {
                    String pageAspectRatio = PageRenderer.getSizeLabel(settings.productType);
                    String[] ratioComponents = pageAspectRatio.split("x");

                    if (!ratioComponents[0].equals(ratioComponents[1])) {
                        float desiredAspectRatio = Float.parseFloat(ratioComponents[1]);
                        layoutHeight = (int) MathUtils.scaleByRatio(ratioComponents[0], desiredAspectRatio, layoutHeight);
                    }
                }
                for (int i = 0; i < layoutItems.groups.size(); i++) {
                    DesignCatalog.DesignGroup group = layoutItems.groups.get(i);
                    // A row starts at every third group: indices 0, 3 and 6 open rows.
                    if (i % 3 == 0) {
                        row = new LinearLayout(context);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        layoutList.addView(row);
                    }
                    String thumbnailUrl = "";
                    // The thumbnail is the first image whose imageId contains the product's size
                    // label; LayoutItemClickListener uses the same test to pick selectedUrl.
                    for (DesignCatalog.DesignImageInfo thumbInfo : group.images) {
                        if (thumbInfo.imageId.contains(PageRenderer.getSizeLabel(settings.productType))) {
                            thumbnailUrl = thumbInfo.url;
                            break;
                        }
                    }
                    ImageView thumbnailView = new ImageView(context);
                    // The bitmap is decoded from the background storage folder under that image's
                    // url; when none comes back, no_image_camera is shown instead.
                    Bitmap thumbnail = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(thumbnailView, ScaleType.FIT_XY), StoragePaths.galrilioV2BackgroundPath, thumbnailUrl);
                    if(thumbnail != null) {
                        thumbnailView.setImageBitmap(thumbnail);
                    }
                    else
                        CartAndText.setDrawable(context, R.drawable.no_image_camera, thumbnailView);
                    // The group index lets LayoutItemClickListener find the same group again.
                    thumbnailView.setTag(R.string.KEY_PARAM_1, i);
                    thumbnailView.setOnClickListener(new LayoutItemClickListener(LayoutChangeDialog.this));
                    TableRow.LayoutParams layoutParams;
                    int productType = settings.productType;
                    // Each branch below gives a cell 190 dp wide and layoutHeight dp tall.
                    if (PageRenderer.isSupportedType(productType)) {
                        layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, layoutHeight));
                    } else if (productType == 9 || productType == 10) {
                        layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, layoutHeight));
                    } else if (productType == 7 || productType == 8) {
                        layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, layoutHeight));
                    } else
                        layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, layoutHeight));

                    // Unlike the background grid, every cell, including the last column, gets both
                    // 10 dp gaps.
                    layoutParams.bottomMargin = PageRenderer.dpToPx(context, 10);
                    layoutParams.rightMargin = PageRenderer.dpToPx(context, 10);
                    row.addView(thumbnailView, layoutParams);
                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingAnimHandler.removeMessages(0);
            }

            return true;
        }
    });

    public final Handler showHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Reloads the loading icon and re-posts itself every 100 ms until contentHandler step 2
     * removes the pending message.
     */
    public Handler loadingAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Builds a BookCatalogLoader for settings.productType and keeps its leatherCover catalog;
         * AsyncTask makes this assignment visible to onPostExecute, which runs on the main thread
         * and starts the size poll.
         */
        @Override
        public Void doInBackground(Void... params) {
            BookCatalogLoader catalogLoader = new BookCatalogLoader(context, settings.productType);
            layoutItems = catalogLoader.leatherCover;

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            sizeCheckHandler.sendEmptyMessage(0);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

}
