/*
 * Shows a dialog that lets the user pick a page layout for a `PageLayout`, grouped by category,
 * and records the chosen layout's XML file name in `selectedFileName`. `onCreate` starts
 * `LayoutLoadTask`, which fills `layoutData` off the main thread and then hands off to a chain of
 * handlers. `waitForWidthHandler` polls until the list container has a width, and `contentHandler`
 * rebuilds the category strip. `contentHandler` also fills one preselected category's thumbnails
 * through `addLayoutItems` and then reveals the content in place of the loading view. Clicking a
 * thumbnail dismisses the dialog at once if the layout file is already stored locally, otherwise
 * after downloading it on a background thread.
 */
package app.catalog2;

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
import androidx.fragment.app.UrlAndDownload;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import imagerequest.ImageRequestManager;
import imagetarget.ImageTarget;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;
import util.PathUtil;
import app.text.TextFormatter;

import calc.MathUtils;

import java.io.File;

import fenralix.app.R;
import fenralix.app.galrilio.PageLayout;

public class LayoutPreviewDialog extends Dialog {

    /**
     * Starts as an empty `LayoutInfo` and is replaced wholesale by `LayoutLoadTask` before any
     * handler reads its groups.
     */
    public LayoutInfo layoutData = new LayoutInfo();
    public PageLayout book;
    public Context context;
    /**
     * Stays empty until a thumbnail is clicked; then it holds that item's `xmlFile`, which is also
     * the file name used for the local copy and the download.
     */
    public String selectedFileName = "";
    /**
     * Number of thumbnails per row; it also divides the usable screen width to size each tile.
     */
    public int columns = 3;
    public LinearLayout listLayout;
    public LinearLayout categoryLayout;

    public final Handler waitForWidthHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Tile sizes depend on the list having been laid out, so this re-posts itself every 50
            // ms while the width is still zero.
            if (listLayout.getWidth() <= 0) {
                waitForWidthHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public final Handler contentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 hides the scroll area and header, message 1 rebuilds the content and
            // message 2 reveals it, so the rebuild happens out of sight.
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Both handlers run on the same looper, so the queued message 2 is handled only
                // after this rebuild returns.
                hideLoadingHandler.sendEmptyMessage(0);
                categoryLayout.removeAllViews();
                listLayout.removeAllViews();
                for (int k = 0; k < layoutData.groups.size(); k++) {
                    if (!layoutData.groups.get(k).display)
                        continue;
                    // A group is kept only when its type matches the book's page type (`"cover"`
                    // for page type 1, `"page"` for page type 7) and its size spec contains the
                    // book's paper size name; any other page type hides every group.
                    if (!((book.pageType == 1 && layoutData.groups.get(k).type.equals("cover"))
                            || (book.pageType == 7 && layoutData.groups.get(k).type.equals("page")))
                            || !layoutData.groups.get(k).sizeSpec.contains(PageRenderer.getPaperSizeName2(book.productType)))
                        continue;

                    // The new `View` is discarded immediately; the inflated item layout is what
                    // gets used.
                    View v2 = new View(context);
                    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v2 = li.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                    TextView title = v2.findViewById(R.id.txtCategoryName);
                    title = (TextView) ViewUtils.setColorAndFindView("#000000", title, v2, R.id.txtCategoryName);
                    title.setText(layoutData.groups.get(k).name);

                    RelativeLayout selectLayout = v2.findViewById(R.id.layoutSelect);
                    selectLayout.setVisibility(View.INVISIBLE);

                    categoryLayout.addView(v2);
                    // The group index rides on the view as its tag, so the category click listener
                    // can tell which group the row stands for.
                    v2.setTag(k);
                    v2.setOnClickListener(new LayoutPreviewCategoryClickListener(LayoutPreviewDialog.this));

                    // Preselects a category from the number of image frames, counting all groups
                    // and not just the displayed ones. For example, 3 frames selects group index
                    // 2, and 8 frames selects index 5. If that group was filtered out above,
                    // nothing is selected and the list stays empty.
                    if (book.imageFrames.size() == k + 1 || (book.imageFrames.size()>=6 && k==5)) {
                        title = v2.findViewById(R.id.txtCategoryName);
                        selectLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", title, v2, R.id.layoutSelect);
                        selectLayout.setVisibility(View.VISIBLE);
                        addLayoutItems(k);
                    }

                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingAnimationHandler.removeMessages(0);
            }
            return true;
        }
    });
    public final Handler hideLoadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each message reloads the loading icon, then reschedules itself every 100 ms until message 2
     * of `contentHandler` removes its pending messages. Exceptions are swallowed so the loop keeps
     * going.
     */
    public Handler loadingAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                ImageView imageView = findViewById(R.id.imgLoading);
                ImageTarget target = new ImageTarget(imageView);
                ImageRequestManager.forContext(getContext()).load(R.raw.loading_icon).into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String curImgIndex = "Cur Image index = " + 0;
            Log.e("LoadingImageHandler", curImgIndex);
            loadingAnimationHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    public LayoutPreviewDialog(Context cx, PageLayout book) {

        super(cx);
        context = cx;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before `setContentView`, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);

        ((TextView) findViewById(R.id.txtLoading)).setText("포토북 레이아웃을 불러오는 중입니다");

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        listLayout = findViewById(R.id.layoutList);
        categoryLayout = findViewById(R.id.layoutTop);

        // The task's constructor ignores its argument, so `null` is harmless here.
        new LayoutLoadTask(null).execute();
    }

    @Override
    public void onBackPressed() {

        this.dismiss();
    }

    /**
     * Lays out the thumbnails of group `index` in rows of `columns` tiles and appends them to
     * `listLayout`; the caller clears the list first.
     */
    public void addLayoutItems(int index) {
        int n = 0;
        LinearLayout lineLayout = null;
        for (int j = 0; j < layoutData.groups.get(index).items.size(); j++) {
            // `n` counts the tiles added so far, so a new horizontal row starts every `columns`
            // tiles, at 0, 3, 6 and so on.
            if (n % columns == 0) {
                lineLayout = new LinearLayout(context);
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                listLayout.addView(lineLayout);
            }

            String uri_string;
            uri_string = layoutData.groups.get(index).items.get(j).thumbFile;

            ImageView im = new ImageView(context);
            // Decodes the thumbnail from the stored layout folder; if no bitmap comes back, a
            // camera placeholder is shown instead.
            Bitmap image = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(im, ImageView.ScaleType.FIT_XY), StoragePaths.galrilioV2LayoutPath, uri_string);
            if (image != null) {
                im.setImageBitmap(image);
            } else {
                CartAndText.setDrawable(context, R.drawable.no_image_camera, im);
            }

            // The group and item indices are stored as tags so the click listener reads them from
            // the clicked view.
            im.setTag(R.string.KEY_PARAM_1, index);
            im.setTag(R.string.KEY_PARAM_2, j);
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    int index = (int) arg0.getTag(R.string.KEY_PARAM_1);
                    int j = (int) arg0.getTag(R.string.KEY_PARAM_2);
                    selectedFileName = layoutData.groups.get(index).items.get(j).xmlFile;
                    String destname = StoragePaths.galrilioV2LayoutPath + selectedFileName;
                    File layoutFileName = new File(destname);
                    // A file that exists but is empty counts as missing, so an interrupted
                    // download is fetched again.
                    if (layoutFileName.exists() && layoutFileName.length() != 0)
                        dismiss();
                    else {
                        // The download runs on its own thread, and the dialog is dismissed only
                        // after `downloadTo` returns.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder builder = new StringBuilder();
                                UrlAndDownload.appendTwo(context, builder, "https://app100.photoapp.example/", "download/simplebook_v2/layout/");
                                String serverUrl = builder.append(selectedFileName).toString();
                                PathUtil.downloadTo(new StringBuilder().append(StoragePaths.galrilioV2LayoutPath), selectedFileName, serverUrl);
                                dismiss();
                            }
                        }).start();
                    }
                }
            });

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            int margin = -60;
            // The tile width comes from the screen width in pixels, the density and a -60 offset,
            // divided by `columns`. The height starts at half the width.
            int width = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, margin) / columns;
            int height = width / 2;

            String paperSize = PageRenderer.getPaperSizeName2(book.productType);
            // B5 and A4 are replaced by their dimensions. Every other paper size name must already
            // have the `"WxH"` form, because `aa[1]` is read unconditionally.
            if (paperSize.equals("B5"))
                paperSize = "6.9x9.8";
            else if (paperSize.equals("A4"))
                paperSize = "8.3x11.7";

            String[] aa = paperSize.split("x");
            // Square papers keep the half-width height; otherwise the height is rescaled from the
            // two paper dimensions.
            if (!aa[0].equals(aa[1])) {
                float h1 = Float.parseFloat(aa[1]);
                height = (int) MathUtils.scaleByRatio(aa[0], h1, height);
            }

            // Tiles use the same sizing as DesignChangeDialog; j matches n here because every
            // item adds a tile.
            TableRow.LayoutParams params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, (float) width), PageRenderer.dpToPx(context, (float) height));
            // Every tile except the last in its row gets a 10 dp right margin; with 3 columns,
            // that means every tile except j = 2, 5, 8 and so on. For the bottom margin, take 6
            // items: `size/columns` is 2, so row 0 gets 10 dp and row 1, the last full row, gets
            // 0. With 7 items, rows 0 and 1 get 10 dp and row 2 gets 0.
            if (j % columns != columns - 1) {
                params.rightMargin = PageRenderer.dpToPx(context, 10);
            }
            // The last row gets no bottom margin
            if (j / columns != layoutData.groups.get(index).items.size() / columns
                    && (j / columns + 1 != layoutData.groups.get(index).items.size() / columns || layoutData.groups.get(index).items.size() % columns != 0))
                params.bottomMargin = PageRenderer.dpToPx(context, 10);
            else
                params.bottomMargin = PageRenderer.dpToPx(context, 0);
            // The image is inset 2 dp on every side of a frame 4 dp larger, so a 2 dp grey border
            // shows around each thumbnail.
            RelativeLayout frame = new RelativeLayout(context);
            frame.setBackgroundColor(Color.parseColor("#dddddd"));
            width = width - 4;
            height = height - 4;
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, (float) width), PageRenderer.dpToPx(context, (float) height));
            rlParams.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.addView(im, rlParams);

            lineLayout.addView(frame, params);
            n++;
        }
    }

    public class LayoutLoadTask extends AsyncTask<Void, Integer, Void> {
        public LayoutLoadTask(TextFormatter unused) {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs off the main thread. The loader is built from the book's product type and a
            // fixed `"10"`, and its `layoutInfo` becomes `layoutData`.
            LayoutLoader loader = new LayoutLoader(context, book.productType, "10");
            layoutData = loader.layoutInfo;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Starts the width polling only after `layoutData` is assigned, so the handlers never
            // render the initial empty data.
            waitForWidthHandler.sendEmptyMessage(0);
        }

    }
}
