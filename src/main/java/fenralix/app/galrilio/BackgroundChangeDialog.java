/*
 * Shows a dialog where the user picks a page background: category tabs across the top and a grid
 * of thumbnails below. After a pick, it downloads the chosen background and closes. onCreate
 * starts sizeCheckHandler, which polls until layoutList has a width and then drives contentHandler
 * through steps 0, 1 and 2. Step 1 builds the tabs and fills the grid for the first category
 * through selectCategory. Each thumbnail carries its category, group and item indices as tags,
 * which BackgroundItemClickListener uses to set selectedFile and run BackgroundDownloadTask. All
 * handlers share the looper of the thread that built the dialog, so their messages run one at a
 * time in posting order.
 */
package fenralix.app.galrilio;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import imageloader.ImageLoader;
import imageloader.DisplayOptions;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.CategoryClickHandler;

import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import util.PathUtil;
import calc.MathUtils;
import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;

public class BackgroundChangeDialog extends Dialog {

    public Context context;
    /**
     * layoutList holds the thumbnail rows and layoutTop the category tabs; both are looked up in
     * onCreate, so the handlers must not run before it.
     */
    public LinearLayout layoutList, layoutTop;
    /**
     * Its version selects the page size label that shapes each grid cell.
     */
    public Book callback;
    /**
     * Only a pageType of 7 lets items into the grid; see selectCategory.
     */
    public PageLayout config;
    /**
     * One tab per entry; a tab's index is also its index into groups.
     */
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * For each category, its groups, each holding coverItems; selectCategory reads
     * groups.get(pos), so there must be an entry for every category index that can be selected.
     */
    public ArrayList<ArrayList<BookData>> groups = new ArrayList<>();
    /**
     * The attrKey of the tapped background, written by BackgroundItemClickListener and read by
     * BackgroundDownloadTask as the file to fetch.
     */
    public String selectedFile = "";
    /**
     * Thumbnails per grid row; it also divides the usable width into the cell width.
     */
    public int columnCount = 3;

    public DisplayOptions displayOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    public BackgroundChangeDialog(Context context, Book bookTemp, PageLayout config) {
        super(context);
        this.context = context;
        this.config = config;
        this.callback = bookTemp;
        // While loading, the stub drawable is shown; an empty URI or a failed load shows
        // no_image_camera. Results are cached in memory and on disk, EXIF orientation is honoured,
        // and the view is cleared before each load so it does not show an old image meanwhile.
        DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
        {
            builder.imageResOnLoading = R.drawable.stub;
            builder.imageResForEmptyUri = R.drawable.no_image_camera;
            builder.imageResOnFail = R.drawable.no_image_camera;
            builder.cacheInMemory = true;
            builder.cacheOnDisk = true;
            builder.considerExifParams = true;
            builder.resetViewBeforeLoading = true;
            displayOptions = builder.build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_background_change);
        setCanceledOnTouchOutside(true);
        layoutList = findViewById(R.id.layoutList);
        layoutTop = findViewById(R.id.layoutTop);

        ((ImageView) findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.txtLoading)).setText("인화포토북 배경을 불러오는 중입니다");
        // Hands control to the handler chain; nothing in the grid is built inside onCreate itself.
        sizeCheckHandler.sendEmptyMessage(0);
    }

    /**
     * Rebuilds the thumbnail grid for category pos and resets every other tab to black with its
     * check mark hidden; the tab at pos is left as it is. Items are walked group by group, item by
     * item. Only those whose attrType is page, while config.pageType is 7, are added, and each
     * file at most once.
     */
    public void selectCategory(int pos) {
        int i, j, k, cellWidth, cellHeight;
        RelativeLayout layoutCheckMark;
        TextView txtCategoryName;
        View item;
        LinearLayout row;
        ArrayList<String> fileNames = com.google.firebase.LayoutHelpers.newList();

        for (i = 0; i < layoutTop.getChildCount(); i++) {
            if (i != pos) {
                item = layoutTop.getChildAt(i);
                txtCategoryName = item.findViewById(R.id.txtCategoryName);
                layoutCheckMark = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, item, R.id.layoutSelect);
                layoutCheckMark.setVisibility(View.INVISIBLE);
            }
        }

        layoutList.removeAllViews();
        row = null;
        // count is the number of thumbnails placed so far, so it drives both the row breaks and
        // the last-column margin; skipped items do not advance it.
        int count = 0;

        for (j = 0; j < groups.get(pos).size(); j++) {
            for (k = 0; k < groups.get(pos).get(j).coverItems.size(); k++) {
                // A new row starts each time count is a multiple of columnCount: with 3 columns,
                // thumbnails 0, 3 and 6 open rows.
                if (count % columnCount == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    layoutList.addView(row);
                }
                if (config.pageType != 1) {
                    if (groups.get(pos).get(j).coverItems.get(k).attrType.equals("page") && config.pageType == 7) {
                        String coverFileName = groups.get(pos).get(j).coverItems.get(k).attrKey;
                        if (coverFileName != null && !coverFileName.equals("")) {

                            // Each background file is shown only once
                            boolean b = false;
                            // fileNames starts empty on every call, so duplicates are matched by
                            // attrKey across the groups of this category only.
                            for (String name : fileNames) {
                                if (name.equals(coverFileName)) {
                                    b = true;
                                    break;
                                }
                            }
                            if (b) {
                                // continue moves on to the next item without touching count.
                                continue;
                            } else {
                                fileNames.add(coverFileName);
                            }
                            // For example, a key cover.xml maps to the thumbnail cover_thumb.jpg.
                            String fileName = coverFileName.replace(".xml", "_thumb.jpg");
                            DisplayMetrics metrics = new DisplayMetrics();
                            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getMetrics(metrics);
                            // The usable width comes from the whole display, not from layoutList.
                            // With a result of 360, three columns give cellWidth 120 and
                            // cellHeight 60, both in dp.
                            int margin = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -60);
                            cellWidth = margin / columnCount;
                            cellHeight = cellWidth / 2;
                            String pageAspectRatio = PageRenderer.getSizeLabel(callback.version);
                            String[] ratioComponents = pageAspectRatio.split("x");

                            // A size label whose two parts are equal keeps the half-width height;
                            // otherwise MathUtils.scaleByRatio rescales cellHeight from the
                            // label's two parts.
                            if (!ratioComponents[0].equals(ratioComponents[1])) {
                                float desiredAspectRatio = Float.parseFloat(ratioComponents[1]);
                                cellHeight = (int) MathUtils.scaleByRatio(ratioComponents[0], desiredAspectRatio, cellHeight);
                            }

                            // Local thumbnail if present, otherwise the server copy
                            String itemPath = CartAndText.append(new StringBuilder(), StoragePaths.galrilioV2BackgroundPath, fileName);
                            String strUrl = "";
                            if (!NodeAndFile.exists(itemPath)) {
                                strUrl = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app100.photobook.example/",
                                        "download/galrilio_v2/background/", fileName);
                            } else {
                                strUrl = PathUtil.concat("file://", itemPath);
                            }

                            ImageView img = new ImageView(context);
                            img.setScaleType(ScaleType.FIT_XY);
                            imageLoader.displayImage(strUrl, img, displayOptions);
                            img.setAdjustViewBounds(true);
                            Gallery.LayoutParams params = new Gallery.LayoutParams(PageRenderer.dpToPx(context, cellWidth), PageRenderer.dpToPx(context, cellHeight));
                            img.setLayoutParams(params);
                            // These three tags let BackgroundItemClickListener find the same cover
                            // item again: category pos, group j, item k.
                            img.setTag(R.string.KEY_PARAM_1, pos);
                            img.setTag(R.string.KEY_PARAM_2, j);
                            img.setTag(R.string.KEY_PARAM_3, k);
                            img.setOnClickListener(new BackgroundItemClickListener(this));
                            TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(PageRenderer.dpToPx(context, cellWidth), PageRenderer.dpToPx(context, cellHeight));

                            // Every column but the last gets a 10 dp right gap; with 3 columns,
                            // counts 0 and 1 in each row get it and count 2 does not.
                            if (count % columnCount != (columnCount - 1)) {
                                layoutParams1.rightMargin = PageRenderer.dpToPx(context, 10);
                            }
                            layoutParams1.bottomMargin = PageRenderer.dpToPx(context, 10);

                            RelativeLayout layoutItem = new RelativeLayout(context);
                            layoutItem.setBackgroundColor(Color.parseColor("#dddddd"));
                            // The image is 4 dp smaller than its cell and inset 2 dp on each side,
                            // so the grey background shows as a 2 dp frame: a 120 by 60 cell holds
                            // a 116 by 56 image.
                            cellWidth -= 4;
                            cellHeight -= 4;
                            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, cellWidth), PageRenderer.dpToPx(context, cellHeight));

                            layoutParams2.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
                            img.setScaleType(ScaleType.FIT_XY);
                            layoutItem.addView(img, layoutParams2);
                            row.addView(layoutItem, layoutParams1);
                            count++;
                        }

                    }
                }

            }
        }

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
            // width hands over to contentHandler step 0.
            if (layoutList.getWidth() <= 0)
                sizeCheckHandler.sendEmptyMessageDelayed(0, 50);
            else
                contentHandler.sendEmptyMessage(0);
            return true;
        }
    });

    // 0: hide content, 1: build category tabs, 2: show content and stop the loading animation
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Step 0 hides the scroll view and header before anything is built, then queues step
            // 1.
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Step 2 is queued through showHandler before the tabs are built, but it runs only
                // after this message returns, so the grid is already filled when it is shown.
                showHandler.sendEmptyMessage(0);
                layoutTop.removeAllViews();
                layoutList.removeAllViews();
                for (int i = 0; i < categories.size(); i++) {
                    View tmp = new View(context);
                    LayoutInflater flater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View item = flater.inflate(R.layout.dlg_layout_change_category_item, null);
                    TextView txtCategoryName = ((TextView) item.findViewById(R.id.txtCategoryName));
                    txtCategoryName.setText(categories.get(i).title);

                    TextView txtCategoryName1 = item.findViewById(R.id.txtCategoryName);
                    RelativeLayout layoutCheckMark;
                    // The first tab starts selected, with red text, a visible check mark and its
                    // grid built at once; the rest start black with the mark hidden.
                    if (i == 0) {
                        layoutCheckMark = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", txtCategoryName1, item, R.id.layoutSelect);
                        layoutCheckMark.setVisibility(View.VISIBLE);
                        selectCategory(i);
                    } else {
                        layoutCheckMark = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName1, item, R.id.layoutSelect);
                        layoutCheckMark.setVisibility(View.INVISIBLE);
                    }

                    layoutTop.addView(item);
                    // The tag carries the tab's index for CategoryClickHandler, matching the pos
                    // used by selectCategory.
                    item.setTag(i);
                    item.setOnClickListener(new CategoryClickHandler(BackgroundChangeDialog.this));
                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                // Removing pending message 0 ends the loading animation's self-re-posting loop.
                loadingAnimHandler.removeMessages(0);
            }

            return true;
        }
    });

    /**
     * Any message it gets becomes contentHandler step 2; returning false also lets the Handler's
     * own handleMessage run, which does nothing here.
     */
    public final Handler showHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each message reloads the loading icon into imgLoading and re-posts message 0 after 100 ms,
     * so it repeats until contentHandler step 2 removes the pending message; a failed load is
     * printed and the loop goes on.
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

    /**
     * Fetches the chosen background into StoragePaths.galrilioV2BackgroundPath and then closes the
     * dialog, with a LoadingDialog shown in the meantime.
     */
    public class BackgroundDownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... params) {
            // Two downloads run in turn: first the file named by selectedFile, then its _thumb.jpg
            // form, both from the server's galrilio_v2 background folder.
            String dstPath = StoragePaths.galrilioV2BackgroundPath;
            String fileName = selectedFile;
            String desFilePath = PathUtil.concat(dstPath, fileName);
            File checkFile = new File(desFilePath);
            if (!fileName.isEmpty() || !checkFile.exists()) {
                String strUrl = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app100.photobook.example/",
                        "download/galrilio_v2/background/", fileName);
                DownloadAndMeasure.download(dstPath, fileName, strUrl);
            }

            fileName = fileName.replace(".xml", "_thumb.jpg");
            desFilePath = PathUtil.concat(dstPath, fileName);
            checkFile = new File(desFilePath);
            if (!fileName.isEmpty() || !checkFile.exists()) {
                String strUrl = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app100.photobook.example/",
                        "download/galrilio_v2/background/", fileName);
                DownloadAndMeasure.download(dstPath, fileName, strUrl);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // IllegalArgumentException from dismiss, raised for example when the loading window is
            // no longer attached, is ignored so the background dialog still closes.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = new LoadingDialog(context);
            // Not cancelable, so the user cannot back out while the download runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

}
