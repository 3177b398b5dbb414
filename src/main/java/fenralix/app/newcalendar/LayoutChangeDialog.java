/*
 * A dialog lists calendar design themes under category tabs, shows one preview image per theme for
 * the current page, and downloads the tapped page's files before closing. `onCreate` picks a
 * two-column portrait layout or a four-column one and starts `sizeCheckHandler`. That handler
 * polls until the list has a width, then drives `uiHandler` through three messages: hide content
 * (0), build the tabs and the first category (1), and reveal content while hiding the loading view
 * (2). A tapped preview goes through `PreviewClickListener`, which sets `selectedItem` and runs
 * `DownloadTask`. `categories` and `itemsByCategory` must line up index by index by the time
 * message 1 runs.
 */
package fenralix.app.newcalendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndPrefixNames;

import app.calendar.ui.ChangeCategoryClickListener;
import app.calendar.ui.LayoutItem;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import calc.MathUtils;
import util.PathUtil;
import app.upload.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;

public class LayoutChangeDialog extends Dialog {

    public Context context;

    /**
     * Paper mode code: it is turned into a "WxH" print size for preview heights, and the value 33
     * hides the tab bar in portrait.
     */
    public int displayMode;
    /**
     * Its `index` decides which page kind counts as a match (1 cover, 3 epilog, 8 A page, 9 B
     * page), and its `cropHeight` gives the page number a name must contain.
     */
    public CalendarPage calendarInfo;
    public String orientation;

    /**
     * One tab per entry; the same position in `itemsByCategory` holds that tab's themes.
     */
    public ArrayList<LayoutItem> categories = new ArrayList<>();
    public ArrayList<ArrayList<CalendarTheme>> itemsByCategory = new ArrayList<>();

    public ad.SharedImageLoader imageLoader = ad.SharedImageLoader.getInstance();
    public ad.DisplayImageOptions imageOptions;

    /**
     * Previews per row, set in `onCreate`; `showCategory` divides by it, so it must be set before
     * any category is shown.
     */
    public int columns;

    public LinearLayout topLayout;
    public LinearLayout listLayout;

    /**
     * Set by `PreviewClickListener` and read by `DownloadTask`, so it must be non-null before the
     * task runs.
     */
    public CalendarTheme.CalendarThemePage selectedItem;

    // The previews are sized from the list width, so wait until the list has been laid out.
    public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The width stays 0 until the first layout pass, so this re-posts itself every 50 ms
            // until it turns positive; the message's `what` is ignored.
            if (LayoutChangeDialog.this.listLayout.getWidth() <= 0) {
                LayoutChangeDialog.this.sizeCheckHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                LayoutChangeDialog.this.uiHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                LayoutChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
                LayoutChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
                // Message 1 is queued rather than run inline, so the hide above takes effect
                // before the rebuild.
                LayoutChangeDialog.this.uiHandler.sendEmptyMessage(1);
            }
            else if (msg.what == 1) {
                LayoutChangeDialog dlg = LayoutChangeDialog.this;
                // Message 2 is handled only after this message returns, because the handler runs
                // one message at a time; the content therefore reappears after the tabs and first
                // category are built.
                dlg.uiHandler.sendEmptyMessage(2);
                dlg.topLayout.removeAllViews();
                dlg.listLayout.removeAllViews();

                for (int i = 0; i < dlg.categories.size(); i++) {
                    new View(dlg.context);
                    View layout = ((LayoutInflater) dlg.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_layout_change_category_item, null);
                    ((TextView) layout.findViewById(R.id.txtCategoryName)).setText(dlg.categories.get(i).type);
                    {
                        TextView textView = layout.findViewById(R.id.txtCategoryName);
                        // The first tab is highlighted red and its themes are shown straight away.
                        // Its own highlight is never reset by `showCategory`, because `topLayout`
                        // has no children yet at that point.
                        if (i == 0) {
                            ((RelativeLayout) ViewUtils.setColorAndFindView("#f04124", textView, layout, R.id.layoutSelect)).setVisibility(View.VISIBLE);
                            dlg.showCategory(i);
                        } else {
                            ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", textView, layout, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                        }
                        dlg.topLayout.addView(layout);
                        // The tag carries the tab's index for `ChangeCategoryClickListener`.
                        layout.setTag(Integer.valueOf(i));
                        layout.setOnClickListener(new ChangeCategoryClickListener(dlg));
                    }
                }
                // In portrait, mode 33 hides the tab bar and every other mode shows it. Outside
                // portrait, the tab bar is left as the layout defines it, and both early returns
                // end the same way as falling through.
                if (dlg.displayMode == 33) {
                    if (!dlg.orientation.equals("portrait")) {
                        return true;
                    }
                    dlg.findViewById(R.id.layoutTab).setVisibility(View.GONE);
                }
                else {
                    if (!dlg.orientation.equals("portrait")) {
                        return true;
                    }
                    dlg.findViewById(R.id.layoutTab).setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 2) {
                LayoutChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                LayoutChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                LayoutChangeDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            return true;
        }
    });

    public LayoutChangeDialog(Context context, int paperMode, CalendarPage calendarInfo, String orientation) {
        super(context);
        this.context = context;
        this.displayMode = paperMode;
        this.calendarInfo = calendarInfo;
        this.orientation = orientation;
        // Previews show a stub while loading and a camera placeholder when the source is empty or
        // fails. They are cached in memory and on disk and follow EXIF orientation.
        ad.DisplayImageOptions.Builder optionsBuilder = new ad.DisplayImageOptions.Builder();
        optionsBuilder.loadingRes = R.drawable.stub;
        optionsBuilder.emptyRes = R.drawable.no_image_camera;
        optionsBuilder.failRes = R.drawable.no_image_camera;
        optionsBuilder.cacheInMemory = true;
        optionsBuilder.cacheOnDisk = true;
        optionsBuilder.considerExif = true;
        optionsBuilder.resetViewBeforeLoading = true;
        this.imageOptions = optionsBuilder.build();
    }

    /**
     * Only resets the tabs other than `categoryIndex`; highlighting the chosen tab itself is up to
     * the caller.
     */
    public void showCategory(int categoryIndex) {
        for (int i = 0; i < this.topLayout.getChildCount(); i++) {
            if (i != categoryIndex) {
                View layout = this.topLayout.getChildAt(i);
                ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", layout.findViewById(R.id.txtCategoryName), layout, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }
        LinearLayout row = null;
        this.listLayout.removeAllViews();
        // `counter` counts only previews actually added, so themes with no matching page leave no
        // gap. With 2 columns, previews 0 and 1 fill the first row and preview 2 starts a new one.
        int counter = 0;
        for (int j = 0; j < this.itemsByCategory.get(categoryIndex).size(); j++) {
            new View(this.context);
            ((TextView) ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_layout_change_category_item, null).findViewById(R.id.txtCategoryName)).setText(this.categories.get(categoryIndex).type);
            if (counter % this.columns == 0) {
                row = new LinearLayout(this.context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                this.listLayout.addView(row);
            }
            // Each theme shows the first of its pages that matches the current page type.
            CalendarTheme.CalendarThemePage itemPage = null;
            // Scans the theme's pages in order, skips every page that does not match, and adds
            // only the first match (see the `break` below). A theme with no match adds nothing.
            for (int k = 0; k < this.itemsByCategory.get(categoryIndex).get(j).pages.size(); k++) {
                // A `cropHeight` of 3 gives "03", so with `index` 8 a page named with both "A" and
                // "03" matches.
                String pageNumString = String.format("%02d", calendarInfo.cropHeight);

                itemPage = itemsByCategory.get(categoryIndex).get(j).pages.get(k);

                String previewName = "";
                if (calendarInfo.index == 1 && itemPage.kind.equals("cover")
                        || calendarInfo.index == 3 && itemPage.kind.equals("epilog")
                        || calendarInfo.index == 8 && itemPage.kind.equals("page") && itemPage.name.contains("A") && itemPage.name.contains(pageNumString)
                        || calendarInfo.index == 9 && itemPage.kind.equals("page") && itemPage.name.contains("B") && itemPage.name.contains(pageNumString)) {
                    previewName = itemPage.label;
                }

                // `previewName` stays empty when nothing matched, or becomes null if the matched
                // page has no label; either way the page is skipped.
                if (previewName == null) {
                    continue;
                }
                else if (previewName.equals("")) {
                    continue;
                }

                // The usable width is the screen minus 60 dp as converted by `dpToPx`, split
                // evenly across columns. For example, if `dpToPx` returns 180 on a 1080-pixel
                // screen with 2 columns, each preview is (1080 − 180) / 2 = 450.
                int screenWidth = (AppUtils.getScreenWidth(this.context) - PageRenderer.dpToPx(this.context, 60.0f)) / this.columns;
                String[] printSizeArray = PageRenderer.codeToPrintSize(this.displayMode).split("x");

                // Square print sizes keep a fixed height of 95. Other sizes get a height from
                // `scaleByRatio`, using the two size parts and the preview width.
                int tempHeight = 95;
                if (!printSizeArray[0].equals(printSizeArray[1])) {
                    tempHeight = (int)MathUtils.scaleByRatio(printSizeArray[0], Float.parseFloat(printSizeArray[1]), screenWidth);
                }
                int screenHeight = tempHeight;
                String url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://downloads.calendar.example/", "download/2018_carlendar_s2/preview/", previewName);
                ImageView imageView = new ImageView(this.context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageLoader.displayImage(url, imageView, imageOptions);
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(this.context, screenWidth), PageRenderer.dpToPx(this.context, screenHeight)));
                // The three tags let `PreviewClickListener` find the category, the theme within it
                // and the page within that theme.
                imageView.setTag(R.string.KEY_PARAM_1, Integer.valueOf(categoryIndex));
                imageView.setTag(R.string.KEY_PARAM_2, Integer.valueOf(j));
                imageView.setTag(R.string.KEY_PARAM_3, Integer.valueOf(k));
                imageView.setOnClickListener(new PreviewClickListener(this));
                TableRow.LayoutParams imageLayoutParams = new TableRow.LayoutParams(screenWidth, screenHeight);
                // Only previews after the first in a row get a left gap, so rows start flush;
                // every preview gets a bottom gap.
                if (counter % this.columns != 0) {
                    imageLayoutParams.leftMargin = PageRenderer.dpToPx(this.context, 10.0f);
                }
                imageLayoutParams.bottomMargin = PageRenderer.dpToPx(this.context, 10.0f);
                RelativeLayout imageLayout = new RelativeLayout(this.context);
                imageLayout.setBackgroundColor(Color.parseColor("#dddddd"));
                // The image is inset 4 px on each side of a grey background, which leaves a 4-px
                // grey frame around each preview.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth - 8, screenHeight - 8);
                layoutParams.setMargins(4, 4, 4, 4);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageLayout.addView(imageView, layoutParams);
                row.addView(imageLayout, imageLayoutParams);
                counter++;
                // Stops at the first matching page, so each theme contributes at most one preview.
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int columnCount;
        // Any orientation other than "portrait" gets the four-column layout.
        if (this.orientation.equals("portrait")) {
            setContentView(R.layout.dlg_portrait_layout_change);
            columnCount = 2;
        } else {
            setContentView(R.layout.dlg_layout_change);
            columnCount = 4;
        }
        this.columns = columnCount;

        setCanceledOnTouchOutside(true);

        ((TextView) findViewById(R.id.txtTitle)).setText("디자인변경");
        ((TextView) findViewById(R.id.txtLoading)).setText("포토달력 디자인목록을 불러오는 중입니다");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // These views must be found before polling starts, since both handlers use them.
        this.listLayout = findViewById(R.id.layoutList);
        this.topLayout = findViewById(R.id.layoutTop);
        // The `what` value 1 is not examined by `sizeCheckHandler`.
        sizeCheckHandler.sendEmptyMessage(1);
    }

    /**
     * Downloads the selected page's background, layout and grid files into their storage folders
     * while a progress dialog blocks the UI, then closes this dialog.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... params) {
            String backgroundFolderPath = StoragePaths.calendarBackgroundPath;
            String layoutFolderPath = StoragePaths.calendarLayoutPath;
            String gridFolderPath = StoragePaths.calendarGridPath;

            // The thumb file goes to the background folder, the main file to the layout folder,
            // and the preview file to the grid folder, each under its own server path.
            String fileName = selectedItem.thumbFile;
            File file = new File(PathUtil.getFilePath(backgroundFolderPath, fileName));
            if (!fileName.isEmpty() || !file.exists()) {
                String url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://downloads.calendar.example/", "download/2018_carlendar_s2/background/", fileName);
                DownloadAndMeasure.download(backgroundFolderPath, fileName, url);
            }

            fileName = selectedItem.fileName;
            file = new File(PathUtil.getFilePath(layoutFolderPath, fileName));
            if (!fileName.isEmpty() || !file.exists()) {
                String url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://downloads.calendar.example/", "download/2018_carlendar_s2/layout/", fileName);
                DownloadAndMeasure.download(layoutFolderPath, fileName, url);
            }

            fileName = selectedItem.previewFile;
            file = new File(PathUtil.getFilePath(layoutFolderPath, fileName));
            if (!fileName.isEmpty() || !file.exists()) {
                String url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://downloads.calendar.example/", "download/2018_carlendar_s2/grid/", fileName);
                DownloadAndMeasure.download(gridFolderPath, fileName, url);
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Any dialog left over from an earlier run is dismissed first, and the new one cannot
            // be cancelled, so the user waits until the downloads finish.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    // An `IllegalArgumentException` from `dismiss` is ignored, so the dialog below
                    // still closes.
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            // Closes the design dialog after the downloads, whatever their outcome.
            LayoutChangeDialog.this.dismiss();
        }
    }
}
