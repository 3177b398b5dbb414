/*
 * Shows a grid of cover designs for the product type and records the one the user taps. onCreate
 * starts LayoutLoadTask, which reads the catalog in the background; its onPostExecute starts a
 * handler chain that waits for the list width, hides the content, builds rows of three images and
 * then reveals them. Each image's tag is its group index, which LayoutItemClickListener uses to
 * copy the group's names into the public fields before dismissing. Closing by the button, back or
 * an outside touch leaves those fields at their initial values.
 */
package app.galrilio.layoutchange;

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
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import calc.MathUtils;

import imagerequest.ImageRequestManager;

import app.render.PageRenderer;
import app.render.StoragePaths;

import imagetarget.ImageViewTarget;

import fenralix.app.R;
import fenralix.app.galrilio.BookCatalogLoader;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.PageLayout;

public class LayoutChangeDialog extends Dialog {
    /**
     * title, subtitle and layoutName receive the tapped group's groupName, thumbnailName and
     * groupId.
     */
    public String title = "";
    public String subtitle = "";
    public String layoutName = "";
    public int selectedIndex;
    /**
     * Title of the tapped group's first image whose imageId contains the size label; stays empty
     * when nothing is picked or nothing matches.
     */
    public String selectedLayout = "";
    /**
     * Empty until LayoutLoadTask replaces it with the loaded catalog; the grid reads it only after
     * that task has finished.
     */
    public DesignCatalog layoutData = new DesignCatalog();
    public PageLayout settings;
    public LinearLayout listLayout;
    public Context context;

    public LayoutChangeDialog(Context context, PageLayout settings) {
        super(context);
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar; it must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        ((TextView)findViewById(R.id.txtTitle)).setText("커버변경");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listLayout = findViewById(R.id.layoutList);
        ((LinearLayout) findViewById(R.id.layoutTop)).setVisibility(View.INVISIBLE);
        // The catalog is loaded off the main thread; the grid build starts from the task's
        // onPostExecute.
        new LayoutLoadTask().execute();
    }

    // waits until the list layout has been measured
    public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Polls every 50 ms until listLayout has a width, then starts flowHandler at step 0.
            if (listLayout.getWidth() <= 0) {
                widthCheckHandler.sendEmptyMessageDelayed(0, 50L);
            } else
                flowHandler.sendEmptyMessage(0);
            return true;
        }
    });

    /**
     * Steps by msg.what: 0 hides the content, 1 builds the grid, 2 reveals it and stops the
     * loading animation.
     */
    public final Handler flowHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                flowHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Queued now but handled after this callback returns, so the reveal comes after
                // the grid is complete.
                finishHandler.sendEmptyMessage(0);
                listLayout.removeAllViews();
                LinearLayout rowLayout = null;
                String pageSize = PageRenderer.getSizeLabel(settings.productType);
                String[] pageSizeArray = pageSize.split("x");
                // Fixed tile size: for a non-square size label scaleByRatio recomputes the height
                // from the label's two sides and 95, while a square label such as "8x8" keeps 95;
                // a label without "x" throws at index 1.
                int width = 190;
                int height = 95;
                if (!pageSizeArray[0].equals(pageSizeArray[1])) {
                    float productLayer = Float.parseFloat(pageSizeArray[1]);
                    double mmWidth = MathUtils.scaleByRatio(pageSizeArray[0], productLayer, 95);
                    height = (int) mmWidth;
                }
                for (int i = 0; i < layoutData.groups.size(); i++) {
                    DesignCatalog.DesignGroup item = layoutData.groups.get(i);
                    // Three tiles per row: groups 0 to 2 fill the first row and group 3 starts the
                    // second.
                    if (i%3 == 0) {
                        rowLayout = new LinearLayout(context);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        listLayout.addView(rowLayout);
                    }
                    // image matching the current product's page size
                    String imageURL = "";
                    for (DesignCatalog.DesignImageInfo imageItem : item.images) {
                        if (imageItem.imageId.contains(PageRenderer.getSizeLabel(settings.productType))) {
                            imageURL = imageItem.url;
                            break;
                        }
                    }
                    ImageView image = new ImageView(context);
                    // imageURL stays empty when no image matches the size label; when the decode
                    // returns null the camera placeholder is shown instead.
                    Bitmap bitmap = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(image, ImageView.ScaleType.FIT_XY), StoragePaths.galrilioV2BackgroundPath, imageURL);
                    if (bitmap != null)
                        image.setImageBitmap(bitmap);
                    else
                        CartAndText.setDrawable(context, R.drawable.no_image_camera, image);
                    // Group index that LayoutItemClickListener reads back.
                    image.setTag(R.string.KEY_PARAM_1, i);
                    image.setOnClickListener( new LayoutItemClickListener(LayoutChangeDialog.this));
                    TableRow.LayoutParams params;
                    // All four branches build the same width by height params, so productType does
                    // not change the tile size here.
                    if (PageRenderer.isSupportedType(settings.productType)) {
                        params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
                    } else if (settings.productType == 9 || settings.productType == 10) {
                        params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
                    } else if (settings.productType == 7 || settings.productType == 8) {
                        params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
                    } else {
                        params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
                    }
                    params.bottomMargin = PageRenderer.dpToPx(context, 10.f);
                    // Every tile gets a right margin, including the third in each row.
                    params.rightMargin = PageRenderer.dpToPx(context, 10.f);
                    rowLayout.addView(image, params);
                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    /**
     * Relay from the finished build to flowHandler step 2.
     */
    public final Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            flowHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Re-posts itself every 100 ms, loading the raw loading icon into imgLoading, until
     * flowHandler step 2 removes the pending message.
     */
    public Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ImageViewTarget drawableImageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext())
                        .load(R.raw.loading_icon).into(drawableImageViewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    public class LayoutLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            // Runs on a worker thread; only the loader's leatherCover catalog for
            // settings.productType is kept.
            BookCatalogLoader catalogLoader = new BookCatalogLoader(context, settings.productType);
            layoutData = catalogLoader.leatherCover;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Back on the main thread with layoutData set, so the grid build can begin.
            widthCheckHandler.sendEmptyMessage(0);
        }
    }
}
