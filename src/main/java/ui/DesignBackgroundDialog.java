/*
 * Shows a grid of background thumbnails in a dialog and records which one the user taps. The
 * constructor picks one or two columns, and onCreate inflates the layout and starts LoadDataTask,
 * which fills designData off the UI thread and then hands control to widthWaitHandler. That
 * handler polls until listLayout has a width. renderHandler then hides the list, builds rows of
 * image cells, and finally reveals the list and stops the loading animation through
 * hideLoadingHandler. Each cell carries its group and item index as view tags, so
 * DesignItemClickListener can map a tap back to designData and set selectedValue before
 * dismissing.
 */
package ui;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.ImageHelper;

import app.layoutchange.DesignState;
import app.layoutchange.PaperConfigLoader;
import app.render.PageRenderer;
import app.render.StoragePaths;
import calc.MathUtils;
import imagerequest.ImageRequestManager;
import common.LayoutInfo;
import fenralix.app.R;
import fenralix.app.output.OutputBookPage;
import app.network.ColorProfileUtil;
import imagetarget.ImageViewTarget;

public class DesignBackgroundDialog extends Dialog {
    /**
     * Stays empty until a cell is tapped. The close button and an outside touch dismiss without
     * changing it, so an empty value after dismissal means nothing was chosen.
     */
    public String selectedValue = "";
    public Context context;
    /**
     * Cells per row, set to 1 or 2 in the constructor. It divides the usable width and decides
     * where rows break, so it must never be zero.
     */
    public int columnCount = 1;
    public DesignState itemInfo;
    public LinearLayout listLayout;
    public OutputBookPage outputInfo;
    /**
     * Starts as an empty LayoutInfo and is replaced by LoadDataTask on its background thread.
     * Rendering and DesignItemClickListener read it only after onPostExecute has run on the UI
     * thread.
     */
    public LayoutInfo designData = new LayoutInfo();
    // Waits until the list layout has been measured before rendering the items
    public final Handler widthWaitHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            if (listLayout.getWidth() <= 0) {
                // Re-checks every 50 ms with no retry limit, so polling continues for as long as
                // the list layout reports zero width.
                widthWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                renderHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });
    public final Handler renderHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            // Message 0 hides the list and header, message 1 builds the grid, and message 2
            // reveals the result. Message 0 queues 1, and 1 queues 2 through hideLoadingHandler,
            // so the steps always run in that order.
            if (message.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                renderHandler.sendEmptyMessage(1);
            } else if (message.what == 1) {
                // Queued before the build starts, but these handlers all belong to the thread that
                // built the dialog's fields. Message 2 therefore runs only after this message-1
                // branch returns, so the list is revealed already filled.
                hideLoadingHandler.sendEmptyMessage(0);
                listLayout.removeAllViews();
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                // The usable width comes from ColorProfileUtil.roundDivideOffset on the screen
                // pixels and density with an offset of -60, then is split evenly across the
                // columns. The value is later passed through dpToPx, so it is treated as dp: with
                // columnCount 2 and a result of 300, each cell is 150 wide.
                int itemWidth = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -60) / columnCount;
                String baseSize = PageRenderer.getSizeDimensions(outputInfo.bookType);
                int itemHeight;
                if (outputInfo.bookType == 22) {
                    // For bookType 22 the size string comes from the design's thumbnail field with
                    // every "did" removed, not from PageRenderer.
                    String sizeValue = itemInfo.galriLio.thumbnail;
                    sizeValue = sizeValue.replaceAll("did", "");
                    // The size string must look like "WxH", because a string without an "x" makes
                    // the [1] index throw. When the two parts differ as text, the height is scaled
                    // from itemWidth by MathUtils.scaleByRatio; a square size such as "8x8" keeps
                    // height equal to width.
                    if (!sizeValue.split("x")[0].equals(sizeValue.split("x")[1])) {
                        itemHeight = (int) MathUtils.scaleByRatio(sizeValue.split("x")[0], Float.parseFloat(sizeValue.split("x")[1]), itemWidth);
                    } else {
                        itemHeight = itemWidth;
                    }
                } else {
                    String sizeValue = baseSize;
                    if (!sizeValue.split("x")[0].equals(sizeValue.split("x")[1])) {
                        itemHeight = (int) MathUtils.scaleByRatio(sizeValue.split("x")[0], Float.parseFloat(sizeValue.split("x")[1]), itemWidth);
                    } else {
                        itemHeight = itemWidth;
                    }
                }
                // For bookType 22 this overrides whichever height was computed above, using the
                // page's main height-to-width ratio times itemWidth.
                if (outputInfo.bookType == 22) {
                    itemHeight = (int) ((outputInfo.getMainHeight() / outputInfo.getMainWidth()) * itemWidth);
                }

                LinearLayout currentRow = null;
                // Groups whose display flag is off are skipped entirely, so their items get no
                // cell and no tag indexes.
                for (int groupIndex = 0; groupIndex < designData.groups.size(); groupIndex++) {
                    if (designData.groups.get(groupIndex).display) {
                        for (int itemIndex = 0; itemIndex < designData.groups.get(groupIndex).items.size(); itemIndex++) {
                            // itemIndex restarts at 0 in every group, so each group opens a fresh
                            // row: with two columns and three items, the rows hold items 0-1 and
                            // then item 2. Because the first item of every group always creates a
                            // row, currentRow is never null when a cell is added.
                            if (itemIndex % columnCount == 0) {
                                currentRow = new LinearLayout(context);
                                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                                listLayout.addView(currentRow);
                            }
                            String thumbName = designData.groups.get(groupIndex).items.get(itemIndex).thumb;
                            ImageView imageView = new ImageView(context);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Book type 22 shows the item's edit thumbnail from the design-ID
                            // background folder; other types show the regular thumbnail from the
                            // output background folder. In both cases a file that fails to decode
                            // falls back to the no_image_camera drawable.
                            if (outputInfo.bookType == 22) {
                                thumbName = designData.groups.get(groupIndex).items.get(itemIndex).editThumb;
                                String bgPath = ImageHelper.concat(new StringBuilder(), StoragePaths.designIdBackgroundPath, thumbName);
                                Bitmap ddd = null;
                                // Decoding is requested at twice the cell size, so a 150 x 200
                                // cell asks decodeSampledBitmap for 300 x 400.
                                int reqWidth = itemWidth * 2;
                                int reqHeight = itemHeight * 2;
                                ddd = PageRenderer.decodeSampledBitmap(bgPath, reqWidth, reqHeight);
                                if (ddd != null) {
                                    imageView.setImageBitmap(ddd);
                                } else {
                                    ImageHelper.setDrawable(context, R.drawable.no_image_camera, imageView);
                                }
                            } else {
                                String bgPath = ImageHelper.concat(new StringBuilder(), StoragePaths.outputBackgroundPath, thumbName);
                                Bitmap ddd = null;
                                int reqWidth = itemWidth * 2;
                                int reqHeight = itemHeight * 2;
                                ddd = PageRenderer.decodeSampledBitmap(bgPath, reqWidth, reqHeight);
                                if (ddd != null) {
                                    imageView.setImageBitmap(ddd);
                                } else {
                                    ImageHelper.setDrawable(context, R.drawable.no_image_camera, imageView);
                                }
                            }
                            // The group and item indexes travel on the view as tags, and
                            // DesignItemClickListener reads both back to find the item in
                            // designData. They must therefore index the same lists the click
                            // handler sees.
                            imageView.setTag(R.string.KEY_PARAM_1, groupIndex);
                            imageView.setTag(R.string.KEY_PARAM_2, itemIndex);
                            imageView.setOnClickListener(new DesignItemClickListener(DesignBackgroundDialog.this));

                            TableRow.LayoutParams itemParams = new TableRow.LayoutParams(
                                    PageRenderer.dpToPx(context, itemWidth),
                                    PageRenderer.dpToPx(context, itemHeight));
                            itemParams.topMargin = PageRenderer.dpToPx(context, 10.0f);
                            // Only cells after the first in a row get a 10 dp left gap, so each
                            // row starts flush with the list edge; every cell gets a 10 dp top
                            // gap.
                            if (itemIndex % columnCount != 0) {
                                itemParams.leftMargin = PageRenderer.dpToPx(context, 10.0f);
                            }
                            // The black wrapper sits behind the image, and the 1-pixel margins on
                            // the image leave a thin black frame around each thumbnail.
                            RelativeLayout imageWrapper = new RelativeLayout(context);
                            imageWrapper.setBackgroundColor(Color.parseColor("#000000"));
                            RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(
                                    PageRenderer.dpToPx(context, itemWidth),
                                    PageRenderer.dpToPx(context, itemHeight));
                            wrapperParams.setMargins(1, 1, 1, 1);
                            imageWrapper.addView(imageView, wrapperParams);
                            currentRow.addView(imageWrapper, itemParams);
                        }
                    }
                }
            } else if (message.what == 2) {
                // Shows the finished list and header, hides the loading panel, and removes any
                // pending loading-animation message, which ends its 100 ms self-repost loop.
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingAnimHandler.removeMessages(0);
            }
            return true;
        }
    });

    /**
     * Only forwards message 2 to renderHandler. Returning false lets the Handler's default
     * handleMessage run, which does nothing here.
     */
    public final Handler hideLoadingHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            renderHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Loads the background catalogue off the UI thread, because the loaders may download and parse
     * files, and starts rendering when it finishes.
     */
    public class LoadDataTask extends AsyncTask<Void, Void, Void> {
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Design type 22 reads the design-ID background catalogue, filtered by the design's
         * thumbnail value, without forcing a download. Every other type takes the background
         * config that PaperConfigLoader builds for the book type with the argument "100".
         */
        public Void doInBackground(Void[] voids) {
            if (itemInfo.designType == 22) {
                designData = DesignXmlLoader.loadBackgroundFiltered(context, itemInfo.galriLio.thumbnail, false);
            } else {
                PaperConfigLoader configLoader = new PaperConfigLoader(context, outputInfo.bookType, "100");
                designData = configLoader.backgroundConfig;
            }
            return null;
        }

        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after designData is set, so the width poll and rendering see
            // the loaded catalogue.
            widthWaitHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Each run reloads the raw loading_icon into imgLoading and posts itself again after 100 ms.
     * Load failures are only printed and do not stop the loop; it ends only when renderHandler's
     * message 2 removes the pending message 0.
     */
    public Handler loadingAnimHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                ImageViewTarget target = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    public DesignBackgroundDialog(Context context, DesignState itemInfo, OutputBookPage outputInfo, Integer currentPage) {
        super(context);
        this.context = context;
        this.itemInfo = itemInfo;
        this.outputInfo = outputInfo;
        // A cutline type of "slogan" gets one column per row, and every other type gets two. The
        // currentPage argument is not stored.
        if (PageRenderer.getCutlineType(itemInfo.designType).equals("slogan")) {
            columnCount = 1;
        } else {
            columnCount = 2;
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_background_change_designid);
        setCanceledOnTouchOutside(true);
        // listLayout must be assigned before LoadDataTask starts, because the width poll and the
        // render steps both dereference it.
        listLayout = findViewById(R.id.layoutList);
        ((ImageView) findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.txtLoading)).setText("출력 배경을 불러오는 중입니다");
        // Started last so that every view the handlers look up already exists.
        new LoadDataTask().execute(new Void[0]);
    }
}
