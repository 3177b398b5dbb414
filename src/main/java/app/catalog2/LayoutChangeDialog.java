/*
 * Shows a grid of leather cover designs for the book's product type and records the one the user
 * taps. onCreate starts LayoutLoadTask, which builds a CatalogConfig on a worker thread and keeps
 * its leatherCover catalogue in items; onPostExecute then starts widthHandler, which polls every
 * 50 ms until layoutList has a width and passes control to contentHandler. contentHandler hides
 * the content, fills a three-column grid with one image per design group, and shows it again.
 * LayoutClickListener writes the tapped group's details into the selected fields and dismisses the
 * dialog.
 */
package app.catalog2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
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

import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.ImageHelper;
import androidx.fragment.app.WeekdaysAndRows;

import calc.MathUtils;

import java.util.Iterator;

import app.render.PageRenderer;
import app.render.StoragePaths;

import imagerequest.ImageRequestManager;
import imagetarget.ImageTarget;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.PageLayout;

public class LayoutChangeDialog extends Dialog {

    public Context context;

    /**
     * These stay empty, with selectedIndex at 0, until LayoutClickListener fills them from a
     * tapped group.
     */
    public String selectedName = "";
    public String selectedSubtitle = "";
    public String selectedKey = "";
    public String selectedValue = "";
    public int selectedIndex;
    public PageLayout bookSettings;
    public LinearLayout layoutList;
    /**
     * Starts as an empty catalogue and is replaced on the worker thread; the grid reads it only
     * after onPostExecute has run.
     */
    public DesignCatalog items = new DesignCatalog();

    public LayoutChangeDialog(Context context, PageLayout bookSettings) {
        super(context);
        this.context = context;
        this.bookSettings = bookSettings;
    }

    public void onBackPressed() {
        dismiss();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("커버변경");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        layoutList = findViewById(R.id.layoutList);
        // The category strip is hidden with INVISIBLE, so it still takes up its space.
        findViewById(R.id.layoutTop).setVisibility(View.INVISIBLE);

        new LayoutLoadTask().execute();

    }

    public class LayoutLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... value) {
            // Building the CatalogConfig happens here, off the UI thread; only its leatherCover
            // catalogue is kept.
            CatalogConfig base = new CatalogConfig(context, bookSettings.productType);
            items = base.leatherCover;
            return null;
        }

        public void onPostExecute(Void n) {
            super.onPostExecute(n);
            widthHandler.sendEmptyMessage(0);

        }
    }

    public final Handler widthHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (layoutList.getWidth() <= 0) {
                LayoutChangeDialog.this.widthHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                LayoutChangeDialog.this.contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Message 0 hides the content and queues message 1; message 1 queues message 2 through
     * showHandler and builds the grid, so the content is shown only after the build returns;
     * message 2 shows it, hides the loading area and stops loadingHandler.
     */
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            int msgWhat = msg.what;

            if (msgWhat == 0) {
                LayoutChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
                LayoutChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msgWhat == 1) {

                showHandler.sendEmptyMessage(0);

                layoutList.removeAllViews();

                // Tile height starts at 95 dp; B5 and A4 map to inch sizes, any other name must
                // have the form WxH, and when the two sides differ the height is rescaled by
                // MathUtils.scaleByRatio.
                String paperSizeName = PageRenderer.getPaperSizeName2(bookSettings.productType);
                if (paperSizeName.equals("B5"))
                    paperSizeName = "6.9x9.8";
                else if (paperSizeName.equals("A4"))
                    paperSizeName = "8.3x11.7";
                String[] values = paperSizeName.split("x");
                int h = 95;
                if (!values[0].equals(values[1])) {
                    h = (int) MathUtils.scaleByRatio(values[0], Float.parseFloat(values[1]), h);
                }

                LinearLayout row = null;
                for (int i = 0; i < items.groups.size(); i++) {
                    DesignCatalog.DesignGroup group = items.groups.get(i);
                    // A new row opens every third group, e.g. seven groups give rows of 3, 3 and
                    // 1.
                    if (i % 3 == 0) {
                        row = new LinearLayout(context);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        layoutList.addView(row);
                    }
                    // The first image whose imageId contains the product's paper size name
                    // supplies the picture; with no match imgUrl stays empty.
                    Iterator iterator = group.images.iterator();

                    String imgUrl = "";

                    while (true) {

                        if (!iterator.hasNext()) {
                            break;
                        }

                        DesignCatalog.DesignImageInfo info = (DesignCatalog.DesignImageInfo) iterator.next();
                        if (info.imageId.contains(PageRenderer.getPaperSizeName2(bookSettings.productType))) {
                            imgUrl = info.url;
                            break;
                        }

                    }

                    ImageView imageView = new ImageView(context);
                    String foldername = StoragePaths.galrilioV2BackgroundPath;
                    // The bitmap is decoded for imgUrl from the background folder, with the view
                    // set to FIT_XY; a null result shows the camera placeholder instead.
                    Bitmap bitmapCmyk = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(imageView, ImageView.ScaleType.FIT_XY), foldername, imgUrl);
                    if (bitmapCmyk != null) {
                        imageView.setImageBitmap(bitmapCmyk);
                    } else {
                        ImageHelper.setDrawable(context, R.drawable.no_image_camera, imageView);
                    }

                    // Only the group index is tagged; LayoutClickListener looks up everything else
                    // in items.
                    imageView.setTag(R.string.KEY_PARAM_1, i);
                    imageView.setOnClickListener(new LayoutClickListener(LayoutChangeDialog.this));

                    TableRow.LayoutParams params;
                    // Each branch yields a tile 190 dp wide and h dp high.
                    if(PageRenderer.isSupportedType(bookSettings.productType)){
                        params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, h));
                    }else{
                        if(bookSettings.productType == 9 || bookSettings.productType == 10){
                            params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, h));
                        }else if(bookSettings.productType == 7 || bookSettings.productType == 8){
                            params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, h));
                        }else{
                            params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 190), PageRenderer.dpToPx(context, h));
                        }
                    }
                    // Every tile gets 10 dp right and bottom gaps, including the last in a row.
                    params.bottomMargin = PageRenderer.dpToPx(context, 10);
                    params.rightMargin = PageRenderer.dpToPx(context, 10);
                    row.addView(imageView, params);
                }
            } else if (msgWhat == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }

            return true;
        }

    });

    public final Handler showHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            LayoutChangeDialog.this.contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * While running, reloads the animated loading icon and reposts itself every 100 ms;
     * contentHandler message 2 removes its pending messages, ending the loop.
     */
    public Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                ImageRequestManager.with(LayoutChangeDialog.this.getContext()).load(R.raw.loading_icon).into(new ImageTarget(LayoutChangeDialog.this.findViewById(R.id.imgLoading)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = 0");

            LayoutChangeDialog.this.loadingHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

}
