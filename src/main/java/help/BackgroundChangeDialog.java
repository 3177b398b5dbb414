/*
 * Shows a dialog of background thumbnails grouped under category tabs, and fetches the chosen
 * background before closing. onCreate starts a chain of handlers: waitForLayoutHandler polls until
 * layoutList has a width, then renderHandler hides the content (message 0), builds one tab per
 * entry of categories and draws the first category (message 1), and reveals the content (message
 * 2). categoryPhotos is indexed by the same tab position as categories. A thumbnail tap sets
 * currentBackground, and BackgroundDownloadTask then downloads the background file and its
 * thumbnail if they are not already stored locally.
 */
package help;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import calc.MathUtils;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imagerequest.ImageRequestManager;
import app.network.ColorProfileUtil;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.newphotobook.PhotoBookPage;
import app.render.PageRenderer;
import app.render.StoragePaths;
import imagetarget.ImageViewTarget;
import app.galrilio.ui.BookInfo;
import app.upload.LoadingDialog;
import util.PathUtil;
import app.printpreview.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class BackgroundChangeDialog extends Dialog {
    public Context context;
    /**
     * Number of thumbnails per grid row; it also divides the screen-derived width used for each
     * thumbnail.
     */
    public int columns;
    /**
     * File name of the chosen background. It is "" until a thumbnail is tapped, and
     * BackgroundDownloadTask reads it.
     */
    public String currentBackground;
    public ArrayList<BookInfo> categories;

    /**
     * Shows a non-cancelable loading dialog, downloads the missing background files off the main
     * thread, then closes both the loading dialog and the background dialog.
     */
    public class BackgroundDownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog dialog;

        public BackgroundDownloadTask() {
            this.dialog = null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Dismisses any earlier loading dialog so that two are never shown at once.
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = new LoadingDialog(BackgroundChangeDialog.this.context);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        public void onPostExecute(Void res) {
            super.onPostExecute(res);
            if (this.dialog != null && this.dialog.isShowing()) {
                // Dismissing a dialog whose window is already detached throws
                // IllegalArgumentException. It is ignored here, so closing the main dialog below
                // still happens.
                try {
                    this.dialog.dismiss();
                    this.dialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            // The background dialog closes whether or not the downloads succeeded.
            BackgroundChangeDialog.this.dismiss();
        }

        @Override
        public Void doInBackground(Void... params) {
            String filePath = StoragePaths.photobookBackgroundPath;
            String fileName = BackgroundChangeDialog.this.currentBackground;
            File bgFile = new File(PathUtil.combinePath(filePath, fileName));
            // Skips the download when no background was chosen or the file is already in the local
            // background folder.
            if (!fileName.isEmpty() && !bgFile.exists()) {
                DownloadAndMeasure.download(filePath, fileName,
                        UrlAndPrefixNames.appendUrl(BackgroundChangeDialog.this.context, new StringBuilder(), "https://app.photobook-service.example/", "/download/photobook_s8/background/", fileName));
            }
            // For example, "spring.xml" becomes "spring_thumb.jpg". A name without ".xml" stays
            // unchanged, so this check then finds the file just downloaded and skips it.
            String thumbName = fileName.replace(".xml", "_thumb.jpg");
            File thumbFile = new File(PathUtil.combinePath(filePath, thumbName));
            if (!thumbName.isEmpty() && !thumbFile.exists()) {
                DownloadAndMeasure.download(filePath, thumbName,
                        UrlAndPrefixNames.appendUrl(BackgroundChangeDialog.this.context, new StringBuilder(), "https://app.photobook-service.example/", "/download/photobook_s8/background/", thumbName));
            }
            return null;
        }
    }

    /**
     * One list per category; each BookData carries coverItems whose attrType and attrKey decide
     * what showCategory draws.
     */
    public ArrayList<ArrayList<BookData>> categoryPhotos;
    public LinearLayout layoutList;
    public LinearLayout layoutTop;
    public ImageLoader imageLoader;

    public DisplayOptions displayOptions;

    /**
     * Its layoutType decides which cover items showCategory lists.
     */
    public PhotoBookPage photoBook;

    public BackgroundChangeDialog(Context context, PhotoBookData bookData, PhotoBookPage photobook) {
        super(context);
        this.currentBackground = "";
        this.columns = 3;
        this.categories = new ArrayList<>();
        this.categoryPhotos = new ArrayList<>();
        this.imageLoader = ImageLoader.getInstance();
        this.context = context;
        this.bookRef = bookData;
        this.photoBook = photobook;
        // Thumbnails show a stub while loading and a camera placeholder for an empty or failed
        // URI. They are cached in memory and on disk, and each view is reset before reuse.
        DisplayOptions.DisplayOptionsBuilder optionsBuilder = new DisplayOptions.DisplayOptionsBuilder();
        optionsBuilder.imageResOnLoading = R.drawable.stub;
        optionsBuilder.imageResForEmptyUri = R.drawable.no_image_camera;
        optionsBuilder.imageResOnFail = R.drawable.no_image_camera;
        optionsBuilder.cacheInMemory = true;
        optionsBuilder.cacheOnDisk = true;
        optionsBuilder.considerExifParams = true;
        optionsBuilder.resetViewBeforeLoading = true;
        this.displayOptions = optionsBuilder.build();
    }

    // Waits until the list layout has been measured before building the views
    public final Handler waitForLayoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The width is 0 until the layout has been measured, so this handler re-posts itself
            // every 50 ms with no limit until it is positive.
            if (BackgroundChangeDialog.this.layoutList.getWidth() <= 0) {
                BackgroundChangeDialog.this.waitForLayoutHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                BackgroundChangeDialog.this.renderHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Dispatches on msg.what: 0 hides the list and header, 1 rebuilds the tabs and the first
     * category's grid, and 2 shows the content and stops the loading animation.
     */
    public final Handler renderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                BackgroundChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
                BackgroundChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
                // Queuing message 1 instead of building right away lets the hide from message 0
                // take effect first.
                BackgroundChangeDialog.this.renderHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Message 2 is posted through showContentHandler, so it lands after this build in
                // the queue and the content appears only once the tabs and grid exist.
                BackgroundChangeDialog.this.showContentHandler.sendEmptyMessage(0);
                BackgroundChangeDialog.this.layoutTop.removeAllViews();
                BackgroundChangeDialog.this.layoutList.removeAllViews();
                int i = 0;
                while (true) {
                    int i2 = i;
                    if (i2 < BackgroundChangeDialog.this.categories.size()) {
                        View v = new View(BackgroundChangeDialog.this.context);
                        v = ((LayoutInflater) BackgroundChangeDialog.this.context.getSystemService("layout_inflater")).inflate(R.layout.dlg_layout_change_category_item, null);
                        ((TextView) v.findViewById(R.id.txtCategoryName)).setText(BackgroundChangeDialog.this.categories.get(i2).title);
                        TextView titleView = v.findViewById(R.id.txtCategoryName);
                        // The first tab is highlighted red and its grid is drawn at once; every
                        // other tab starts black with its selection bar hidden.
                        if (i2 == 0) {
                            ((RelativeLayout) ViewUtils.setColorAndFindView("#f04124", titleView, v, R.id.layoutSelect)).setVisibility(View.VISIBLE);
                            BackgroundChangeDialog.this.showCategory(i2);
                        } else {
                            ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", titleView, v, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                        }
                        BackgroundChangeDialog.this.layoutTop.addView(v);
                        // CategoryClickListener reads this Integer tag as the category position.
                        v.setTag(Integer.valueOf(i2));
                        v.setOnClickListener(new CategoryClickListener(BackgroundChangeDialog.this));
                        i = i2 + 1;
                    } else {
                        break;
                    }
                }
            } else if (msg.what == 2) {
                BackgroundChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                BackgroundChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                BackgroundChangeDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                // Stops the loading animation loop by dropping its pending re-post.
                BackgroundChangeDialog.this.loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    public final Handler showContentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            BackgroundChangeDialog.this.renderHandler.sendEmptyMessage(2);
            return false;
        }
    });

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_background_change);
        setCanceledOnTouchOutside(true);
        this.layoutList = findViewById(R.id.layoutList);
        this.layoutTop = findViewById(R.id.layoutTop);
        ((ImageView) findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundChangeDialog.this.dismiss();
            }
        });
        // Starts the handler chain; nothing is drawn until layoutList has been measured.
        this.waitForLayoutHandler.sendEmptyMessage(0);
    }

    /**
     * Rebuilds the thumbnail grid for one category. It first resets every other tab to black, then
     * walks every cover item of every BookData in that category. It keeps only the items that
     * match the book's layout type, drops repeated attrKey values, and places the rest in rows of
     * columns thumbnails. It calls get(position) on categoryPhotos, so position must be a valid
     * index.
     */
    public void showCategory(int position) {
        ArrayList<String> allready_exist_list = com.google.firebase.LayoutHelpers.newList();
        int j;
        for (j = 0; j < this.layoutTop.getChildCount(); j++) {
            if (j != position) {
                View v = this.layoutTop.getChildAt(j);
                TextView titleView = v.findViewById(R.id.txtCategoryName);
                ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", titleView, v, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }
        int i = 0;
        LinearLayout rowLayout = null;
        this.layoutList.removeAllViews();
        int photoCount = 0;
        // photoCount counts only the thumbnails actually added, so rows fill with shown items and
        // skipped items leave no gaps.
        while (i < this.categoryPhotos.get(position).size()) {
            int k = 0;
            while (true) {
                int k2 = k;
                if (k2 < this.categoryPhotos.get(position).get(i).coverItems.size()) {
                    // A new row starts at every multiple of columns; with 3 columns, counts 0, 3
                    // and 6 each open a row.
                    if (photoCount % this.columns == 0) {
                        rowLayout = new LinearLayout(this.context);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        this.layoutList.addView(rowLayout);
                    }
                    // layoutType 2 shows "prolog" items, 7 shows "page" items, and 3 shows
                    // "epilog" items; type 1 and any other value show nothing.
                    if (this.photoBook.layoutType != 1 && ((this.categoryPhotos.get(position).get(i).coverItems.get(k2).attrType.equals("prolog") && this.photoBook.layoutType == 2) || ((this.categoryPhotos.get(position).get(i).coverItems.get(k2).attrType.equals("page") && this.photoBook.layoutType == 7) || (this.categoryPhotos.get(position).get(i).coverItems.get(k2).attrType.equals("epilog") && this.photoBook.layoutType == 3)))) {
                        String list_item = this.categoryPhotos.get(position).get(i).coverItems.get(k2).attrKey;
                        if (!(list_item == null || list_item.equals(""))) {
                            // Each background file is shown only once
                            boolean already_exist_list = false;
                            // Linear scan of the keys already shown, so each background appears
                            // once even if it is listed under several items.
                            Iterator it = allready_exist_list.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    if (((String) it.next()).equals(list_item)) {
                                        already_exist_list = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            if (!already_exist_list) {
                                allready_exist_list.add(list_item);
                                String thumbFileName = list_item.replace(".xml", "_thumb.jpg");
                                DisplayMetrics display = new DisplayMetrics();
                                ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getMetrics(display);
                                int width = ColorProfileUtil.roundDivideOffset(display.widthPixels, display.density, -60) / this.columns;
                                // Thumbnails start at half the column width, for example a width
                                // of 100 gives a height of 50. A square size label keeps that
                                // height.
                                int height = width / 2;
                                // The size label must have the "WxH" form; without an "x",
                                // sizeList[1] throws ArrayIndexOutOfBoundsException.
                                String[] sizeList = PageRenderer.getSizeLabel4(this.bookRef.pagesPerSpread).split("x");
                                if (!sizeList[0].equals(sizeList[1])) {
                                    height = (int) MathUtils.scaleByRatio(sizeList[0], Float.parseFloat(sizeList[1]), height);
                                }
                                String imageUrl;
                                String fullFilePath = CartAndText.append(new StringBuilder(), StoragePaths.photobookBackgroundPath, thumbFileName);
                                if (!NodeAndFile.exists(fullFilePath)) {
                                    imageUrl = UrlAndPrefixNames.appendUrl(this.context, new StringBuilder(), "https://app.photobook-service.example/", "/download/photobook_s8/background/", thumbFileName);
                                } else {
                                    imageUrl = PathUtil.combinePath("file://", fullFilePath);
                                }
                                ImageView thumbNail = new ImageView(this.context);
                                thumbNail.setScaleType(ImageView.ScaleType.FIT_XY);
                                this.imageLoader.displayImage(imageUrl, thumbNail, this.displayOptions);
                                thumbNail.setAdjustViewBounds(true);
                                thumbNail.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(this.context, (float) width), PageRenderer.dpToPx(this.context, (float) height)));
                                // These three tags let ThumbnailClickListener find the exact cover
                                // item: category, BookData index and item index.
                                thumbNail.setTag(R.string.KEY_PARAM_1, Integer.valueOf(position));
                                thumbNail.setTag(R.string.KEY_PARAM_2, Integer.valueOf(i));
                                thumbNail.setTag(R.string.KEY_PARAM_3, Integer.valueOf(k2));
                                thumbNail.setOnClickListener(new ThumbnailClickListener(this));
                                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(this.context, (float) width), PageRenderer.dpToPx(this.context, (float) height));
                                // Every thumbnail but the last in a row gets a 10 dp right gap;
                                // with 3 columns, counts 2, 5 and 8 get none.
                                if (photoCount % this.columns != this.columns - 1) {
                                    layoutParams.rightMargin = PageRenderer.dpToPx(this.context, 10.0f);
                                }
                                layoutParams.bottomMargin = PageRenderer.dpToPx(this.context, 10.0f);
                                RelativeLayout thumbBorder = new RelativeLayout(this.context);
                                thumbBorder.setBackgroundColor(Color.parseColor("#dddddd"));
                                // The image is 4 dp smaller than its container, with 2 dp margins
                                // on each side, so the grey #dddddd background shows as a 2 dp
                                // border.
                                RelativeLayout.LayoutParams innerParam = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(this.context, (float) (width - 4)), PageRenderer.dpToPx(this.context, (float) (height - 4)));
                                innerParam.setMargins(PageRenderer.dpToPx(this.context, 2.0f), PageRenderer.dpToPx(this.context, 2.0f), PageRenderer.dpToPx(this.context, 2.0f), PageRenderer.dpToPx(this.context, 2.0f));
                                thumbNail.setScaleType(ImageView.ScaleType.FIT_XY);
                                thumbBorder.addView(thumbNail, innerParam);
                                rowLayout.addView(thumbBorder, layoutParams);
                                photoCount++;
                            }
                        }
                    }
                    k = k2 + 1;
                } else {
                    break;
                }
            }
            i++;
        }
    }

    /**
     * Loads the animated loading icon into imgLoading and re-posts itself every 100 ms until
     * renderHandler message 2 removes the pending message.
     */
    public Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ImageViewTarget imgLoadingTarget = new ImageViewTarget(BackgroundChangeDialog.this.findViewById(R.id.imgLoading));
                ImageRequestManager.with(BackgroundChangeDialog.this.getContext()).load(R.raw.loading_icon).into(imgLoadingTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            BackgroundChangeDialog.this.loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
    /**
     * Its pagesPerSpread picks the size label that sets the thumbnail proportions in showCategory.
     */
    public PhotoBookData bookRef;
}
