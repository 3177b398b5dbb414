/*
 * Shows a dialog for picking a background file, grouped into category tabs with a grid of
 * thumbnails under the selected tab. onCreate starts a chain of handler messages:
 * widthCheckHandler waits for the list to be laid out, then flowHandler hides the content and
 * builds the tabs and the first category's grid, and finishHandler has flowHandler reveal it. The
 * categories and sections lists are matched by index, so sections must hold one list per category
 * before that chain reaches its build step. Tapping a thumbnail, through BackgroundClickListener,
 * stores its attrKey in selectedFileName and runs BackgroundDownloadTask, which fetches the file
 * and its thumbnail and then dismisses the dialog.
 */
package app.galrilio.layoutchange;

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
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import calc.MathUtils;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import imagerequest.ImageRequestManager;

import app.network.ColorProfileUtil;

import util.PathUtil;

import app.printpreview.ViewUtils;

import app.render.PageRenderer;
import app.render.StoragePaths;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;

import app.upload.LoadingDialog;

import imagetarget.ImageViewTarget;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;

public class BackgroundChangeDialog extends Dialog {
    /**
     * Category tabs, one per entry; an entry's index is its tab's tag and its index into sections.
     */
    public ArrayList<BookInfo> categories = new ArrayList<>();
    public Book book;
    /**
     * Per category, a list of BookData sections whose coverItems become thumbnails; selectCategory
     * reads sections.get(catID), so a category index with no entry here throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<ArrayList<BookData>> sections = new ArrayList<>();
    /**
     * attrKey of the tapped item; it stays empty until a thumbnail is tapped, and
     * BackgroundDownloadTask skips both downloads while it is empty.
     */
    public String selectedFileName = "";
    public PageLayout settings;
    public LinearLayout listLayout;
    public LinearLayout topLayout;
    public Context context;
    /**
     * Thumbnails per grid row; it also splits the usable screen width into the tile width.
     */
    public int columnCount = 3;
    public ImageLoader imageLoader;
    public DisplayOptions displayOptions;

    public BackgroundChangeDialog(Context context, Book book, PageLayout settings) {
        super(context);
        this.context = context;
        this.settings = settings;
        this.book = book;
        // Shared loader; the options below show the stub drawable while loading and the camera
        // placeholder for an empty URI or a failed load, and cache results in memory and on disk.
        imageLoader = ImageLoader.getInstance();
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

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar; this must come before setContentView or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_background_change);
        setCanceledOnTouchOutside(true);
        listLayout = findViewById(R.id.layoutList);
        topLayout = findViewById(R.id.layoutTop);
        ((ImageView) findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView)findViewById(R.id.txtLoading)).setText("인화포토북 배경을 불러오는 중입니다");
        // Starts the build chain, which waits until listLayout reports a width above zero; it has
        // none before its first layout pass.
        widthCheckHandler.sendEmptyMessage(0);
    }

    /**
     * Shows category catID: resets every other tab to black with its selection bar hidden, then
     * rebuilds listLayout as rows of columnCount thumbnails. The caller highlights the chosen tab.
     */
    public void selectCategory(int catID) {
        
        // Keys already placed during this call; a fresh list per call deduplicates each category
        // on its own.
        ArrayList<String> loadedItems = com.google.firebase.LayoutHelpers.newList();


        // Skipping catID leaves the chosen tab as the caller styled it; on the first build no tab
        // has been added yet, so this loop does nothing then.
        for (int i = 0; i < topLayout.getChildCount(); ++i) {
            if (i != catID) {
                View v = topLayout.getChildAt(i);
                ((RelativeLayout)ViewUtils.setColorAndFindView("#000000", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }

        listLayout.removeAllViews();
        LinearLayout rowLayout = null;
        // count holds only placed thumbnails, so count % columnCount decides both when a new row
        // starts and whether a tile is the last in its row.
        int count = 0;
        for (int j = 0; j < sections.get(catID).size(); ++j) {
            for (int k = 0; k < sections.get(catID).get(j).coverItems.size(); ++k) {

                if (count % columnCount == 0) {
                    rowLayout = new LinearLayout(context);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    listLayout.addView(rowLayout);
                }

                // Together these conditions show an item only when settings.pageType is 7 and its
                // attrType is "page"; for any other pageType the grid stays empty.
                if (settings.pageType != 1 && sections.get(catID).get(j).coverItems.get(k).attrType.equals("page") && settings.pageType == 7) {

                    if (sections.get(catID).get(j).coverItems.get(k).attrKey != null && !sections.get(catID).get(j).coverItems.get(k).attrKey.equals("")) {


                        // each background file is listed only once
                        boolean isExist = false;
                        for (String item : loadedItems) {
                            if (item.equals(sections.get(catID).get(j).coverItems.get(k).attrKey))
                                isExist = true;
                        }
                        if (!isExist) {

                            loadedItems.add(sections.get(catID).get(j).coverItems.get(k).attrKey);
                            // For example attrKey "bg01.xml" gives "bg01_thumb.jpg", the same name
                            // BackgroundDownloadTask stores the thumbnail under.
                            String thumbURL = sections.get(catID).get(j).coverItems.get(k).attrKey.replace(".xml", "_thumb.jpg");

                            DisplayMetrics dm = new DisplayMetrics();
                            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

                            // Tile width is the roundDivideOffset result for the screen's pixel
                            // width and density, split evenly over columnCount; height starts at
                            // half the width.
                            int width = ColorProfileUtil.roundDivideOffset(dm.widthPixels, dm.density, -60) / columnCount;
                            int height = width / 2;

                            // The label is split on "x" and must yield two parts, or index 1
                            // throws. A square label such as "8x8" keeps height at width / 2;
                            // otherwise scaleByRatio recomputes it from both sides.
                            String pageSize = PageRenderer.getSizeLabel(book.version);
                            String[] pageSizeArray = pageSize.split("x");
                            if (!pageSizeArray[0].equals(pageSizeArray[1])) {
                                float productH = Float.parseFloat(pageSizeArray[1]);
                                double mmWidth = MathUtils.scaleByRatio(pageSizeArray[0], productH, height);
                                height = (int) mmWidth;
                            }

                            // local thumbnail if already downloaded, otherwise the server copy
                            String url;
                            if (!NodeAndFile.exists(StoragePaths.galrilioBackgroundPath + thumbURL))
                                url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://files.example/", "download/galrilio/background_s5/", thumbURL);
                            else
                                url = PathUtil.join("file://", StoragePaths.galrilioBackgroundPath + thumbURL);

                            ImageView thumbnail = new ImageView(context);
                            thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Loads asynchronously; the stub shows until the image arrives and the
                            // camera placeholder shows on failure.
                            imageLoader.displayImage(url, thumbnail, displayOptions);
                            thumbnail.setAdjustViewBounds(true);
                            thumbnail.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height)));
                            // These three tags let BackgroundClickListener find the item again as
                            // sections.get(catID).get(j).coverItems.get(k).
                            thumbnail.setTag(R.string.KEY_PARAM_1, catID);
                            thumbnail.setTag(R.string.KEY_PARAM_2, j);
                            thumbnail.setTag(R.string.KEY_PARAM_3, k);
                            thumbnail.setOnClickListener(new BackgroundClickListener(this));
                            TableRow.LayoutParams params = new TableRow.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
                            // Right margin on all but the last column: with columnCount 3, counts
                            // 0 and 1 get 10 and count 2 gets none, so rows end flush.
                            if (count % columnCount != (columnCount - 1))
                                params.rightMargin = PageRenderer.dpToPx(context, 10.f);
                            params.bottomMargin = PageRenderer.dpToPx(context, 10.f);
                            // Grey frame: the thumbnail is 4 smaller in each dimension and inset 2
                            // on every side, leaving a 2-wide #dddddd border around it.
                            RelativeLayout imgLayout = new RelativeLayout(context);
                            imgLayout.setBackgroundColor(Color.parseColor("#dddddd"));
                            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, width - 4), PageRenderer.dpToPx(context, height - 4));
                            imgParams.setMargins(PageRenderer.dpToPx(context, 2.f), PageRenderer.dpToPx(context, 2.f), PageRenderer.dpToPx(context, 2.f), PageRenderer.dpToPx(context, 2.f));
                            thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                            imgLayout.addView(thumbnail, imgParams);
                            rowLayout.addView(imgLayout, params);
                            ++count;
                        }
                    }
                }
            }
        }
    }

    // waits until the list layout has been measured
    public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Polls every 50 ms until listLayout has a width, then hands over to flowHandler step
            // 0; there is no limit, so it keeps polling while the width stays zero.
            if (listLayout.getWidth() <= 0) {
                widthCheckHandler.sendEmptyMessageDelayed(0, 50L);
            } else
                flowHandler.sendEmptyMessage(0);
            return true;
        }
    });

    /**
     * Steps by msg.what: 0 hides the content, 1 builds tabs and grid, 2 reveals the content and
     * stops the loading animation.
     */
    public final Handler flowHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                flowHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Queued before building but handled only after this callback returns, so step 2's
                // reveal follows a finished build.
                finishHandler.sendEmptyMessage(0);
                topLayout.removeAllViews();
                listLayout.removeAllViews();
                for (int i = 0; i < categories.size(); ++i) {
                    View v = new View(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.dlg_layout_change_category_item, null);
                    ((TextView)v.findViewById(R.id.txtCategoryName)).setText( categories.get(i).title);
                    TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
                    RelativeLayout selectLayout;
                    // The first tab starts selected, in red with its bar shown and its grid built;
                    // the rest start black with bars hidden.
                    if (i == 0) {
                        selectLayout = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", txtCategoryName, v, R.id.layoutSelect);
                        selectLayout.setVisibility(View.VISIBLE);
                        selectCategory(i);
                    } else {
                        selectLayout = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", txtCategoryName, v, R.id.layoutSelect);
                        selectLayout.setVisibility(View.INVISIBLE);
                    }
                    topLayout.addView(v);
                    // This tag is the category index that CategoryClickListener passes to
                    // selectCategory.
                    v.setTag(i);
                    v.setOnClickListener(new CategoryClickListener(BackgroundChangeDialog.this));
                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                // Ends the loadingHandler repeat loop by removing its pending message.
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    /**
     * Relay that turns the end of the build into flowHandler step 2; returning false also lets the
     * plain Handler's own empty handleMessage run.
     */
    public final Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            flowHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each message loads the raw loading icon into imgLoading and re-posts itself after 100 ms
     * until flowHandler step 2 removes it; a load failure is only printed.
     */
    public Handler loadingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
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

    /**
     * Downloads the tapped background behind a blocking LoadingDialog, then closes this dialog.
     */
    public class BackgroundDownloadTask extends AsyncTask<Void, Integer, Void> {
        public LoadingDialog md = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (md != null)
                md.dismiss();
            md = new LoadingDialog(context);
            // Not cancelable, so the user cannot leave while the downloads run.
            md.setCancelable(false);
            md.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // downloads the selected background file and its thumbnail
            String path = StoragePaths.galrilioBackgroundPath;
            String url;

            File file;
            file = new File(PathUtil.join(path, selectedFileName));
            // Files already present in galrilioBackgroundPath are not fetched again.
            if (!selectedFileName.isEmpty() && !file.exists()) {
                url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://files.example/", "download/galrilio/background_s5/", selectedFileName);
                DownloadAndMeasure.download(path, selectedFileName, url);
            }

            // An empty selectedFileName gives an empty thumbnail name, so this download is skipped
            // as well.
            String thumbFileName = selectedFileName;
            thumbFileName = thumbFileName.replace(".xml", "_thumb.jpg");
            file = new File(PathUtil.join(path, thumbFileName));
            if (!thumbFileName.isEmpty() && !file.exists()) {
                url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://files.example/", "download/galrilio/background_s5/", thumbFileName);
                DownloadAndMeasure.download(path, thumbFileName, url);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // dismiss can throw IllegalArgumentException when its window is no longer attached; it
            // is ignored so this dialog still closes below.
            if (md != null && md.isShowing()) {
                try {
                md.dismiss();
                md = null;
                } catch (IllegalArgumentException e) {}
            }

            // Closes the picker whatever the download calls did; selectedFileName still holds the
            // choice.
            dismiss();
        }
    }
}
