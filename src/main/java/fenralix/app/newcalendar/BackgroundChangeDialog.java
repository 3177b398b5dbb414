/*
 * Shows a dialog that lists background thumbnails under category tabs and downloads the chosen
 * background before closing. onCreate picks the layout and column count from the orientation, then
 * starts widthCheckHandler. That handler polls until listLayout has a width, then drives
 * layoutHandler through messages 0, 1 and 2: hide the content, build the tabs and the first
 * category's grid, then show the content and hide the loading view. selectCategory(i) reads
 * categoryPages.get(i) for each tab, so categoryPages needs one entry per entry of categories, in
 * the same order. A thumbnail tap sets selectedPage and runs DownloadBackgroundTask, which fetches
 * the files, copies the name into selectedFileName and dismisses the dialog.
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
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import app.calendar.ui.CalendarCategoryClickListener;
import app.calendar.ui.LayoutItem;

import app.printpreview.ViewUtils;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import util.PathUtil;

import calc.MathUtils;

import app.upload.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;

public class BackgroundChangeDialog extends Dialog {
    public Context context;
    /**
     * Print-size code passed to PageRenderer.codeToPrintSize to size thumbnails; the value 33 also
     * decides whether layoutTab is hidden in portrait.
     */
    public int designType;
    /**
     * Its index picks which page kind is listed: 1 takes cover pages, 3 epilog pages, and 8 or 9
     * plain pages.
     */
    public CalendarPage calendarInfo;
    public String orientation;
    /**
     * Tab labels, one per category, in the same order as categoryPages.
     */
    public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
    /**
     * For each category, the themes whose pages become thumbnails; the outer index matches
     * categories and the first thumbnail tag.
     */
    public ArrayList<ArrayList<CalendarTheme> > categoryPages = new ArrayList<ArrayList<CalendarTheme> >();
    public LinearLayout listLayout;
    public LinearLayout topLayout;
    public DisplayOptions displayOptions;
    /**
     * Overwritten in onCreate with 2 for portrait and 4 otherwise, before any grid is built.
     */
    public int columnCount = 4;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Within this class, set only by onPostExecute; closing with the close button or an outside
     * touch leaves it empty.
     */
    public String selectedFileName = "";
    /**
     * Set by BackgroundItemClickListener just before DownloadBackgroundTask runs; the task
     * dereferences it, so it must not be null at that point.
     */
    public CalendarTheme.CalendarThemePage selectedPage;

    public BackgroundChangeDialog(Context context, int designType, CalendarPage calendarInfo, String orientation)
    {
        super(context);
        this.context = context;
        this.designType = designType;
        this.calendarInfo = calendarInfo;
        this.orientation = orientation;

        // Every thumbnail in selectCategory uses these options: a stub while loading, a
        // placeholder for an empty URI or a failure, memory and disk caching, EXIF handling and a
        // view reset before each load.
        DisplayOptions.DisplayOptionsBuilder d = new DisplayOptions.DisplayOptionsBuilder();
        d.imageResOnLoading = R.drawable.stub;
        d.imageResForEmptyUri = R.drawable.no_image_camera;
        d.imageResOnFail = R.drawable.no_image_camera;
        d.cacheInMemory = true;
        d.cacheOnDisk = true;
        d.considerExifParams = true;
        d.resetViewBeforeLoading = true;
        this.displayOptions = d.build();
    }

    /**
     * Inner, non-static task, so it can read selectedPage and call the enclosing dialog's dismiss.
     */
    public class DownloadBackgroundTask extends AsyncTask<Void, Void, Void>
    {
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if(progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new LoadingDialog(context);
            // Not cancelable, so the user can't close the loading dialog while the files are
            // downloading.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public Void doInBackground(Void... params) {
            // Downloads two files into the background folder: thumbFile itself, then the same name
            // with ".xml" replaced by "_thumb.jpg". For a thumbFile of "a.xml" that is "a.xml"
            // followed by "a_thumb.jpg".
            String path = StoragePaths.calendarBackgroundPath;
            String filename = selectedPage.thumbFile;
            File f = new File(PathUtil.concat(path, filename));
            // A download is skipped only when the name is empty and the file exists, so any
            // non-empty name is fetched again even if a local copy is present.
            if(filename.isEmpty() && f.exists()){
            }
            else{
                DownloadAndMeasure.download(path, filename, UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app100.calendarprint.example/", "download/2018_carlendar_s2/background/", filename));
            }

            filename = selectedPage.thumbFile.replace(".xml", "_thumb.jpg");
            f = new File(PathUtil.concat(path, filename));
            if(filename.isEmpty() && f.exists()){
            }
            else{
                DownloadAndMeasure.download(path, filename, UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app100.calendarprint.example/", "download/2018_carlendar_s2/background/", filename));
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
            {
                // Dialog.dismiss can throw IllegalArgumentException once the window is detached;
                // the exception is swallowed so the selection below is still recorded.
                try{
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch(IllegalArgumentException ex){}
            }
            // This dismiss closes the background dialog itself; the progress dialog was handled
            // above.
            selectedFileName = selectedPage.thumbFile;
            dismiss();
        }
    }

    /**
     * Rebuilds listLayout as a grid for category index, with columnCount cells per row, and resets
     * the other tabs. Only pages whose kind fits calendarInfo.index are shown. A thumbFile already
     * seen in this call is skipped, so a name shared by several themes appears once.
     */
    public void selectCategory(int index)
    {
        ArrayList<String> thumbs = com.google.firebase.LayoutHelpers.newList();
        // Tabs other than index get black text and a hidden selection marker; the tab at index is
        // left as it is.
        for(int i=0;i < topLayout.getChildCount();i++) {
            if(index != i) {
                View v = topLayout.getChildAt(i);
                TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
                ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName,
                        v, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }
        listLayout.removeAllViews();
        LinearLayout row = null;
        int cnt = 0;

        // cnt counts only thumbnails actually added, because skipped pages "continue" before
        // cnt++. Rows therefore fill without gaps.
        for(int j = 0;j < categoryPages.get(index).size(); j++)
        {
            for(int i = 0;i < categoryPages.get(index).get(j).pages.size(); i++) {
                // A new row starts whenever cnt is a multiple of columnCount; with 4 columns,
                // items 0 to 3 share the first row and item 4 opens the second.
                if (cnt % columnCount == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    listLayout.addView(row);
                }

                CalendarTheme.CalendarThemePage page = categoryPages.get(index).get(j).pages.get(i);

                String thumbFile = "";
                if (calendarInfo.index == 1 && page.kind.equals("cover")) {
                    thumbFile = page.thumbFile;
                }
                else if (calendarInfo.index == 3 && page.kind.equals("epilog")) {
                    thumbFile = page.thumbFile;
                }
                else if (calendarInfo.index == 8 && page.kind.equals("page")) {
                    thumbFile = page.thumbFile;
                }
                else if (calendarInfo.index == 9 && page.kind.equals("page")) {
                    thumbFile = page.thumbFile;
                }
                // An empty thumbFile means the page kind doesn't fit this calendar page, so the
                // page is skipped.
                if(thumbFile != null && !thumbFile.equals("")) {
                    boolean exist = false;
                    // Linear scan over the names added so far in this call.
                    for(String item : thumbs)
                    {
                        if(item.equals(thumbFile))
                        {
                            exist = true;
                            break;
                        }
                    }
                    if(exist)
                        continue;
                    thumbs.add(thumbFile);
                }
                else
                    continue;
                // The grid shows the "_thumb.jpg" image that DownloadBackgroundTask also fetches,
                // not the ".xml" file.
                thumbFile = thumbFile.replace(".xml", "_thumb.jpg");

                // Screen width minus 60 dp, split evenly. For example, if dpToPx(60) returns 180
                // on a 1080 px screen, each cell is (1080 - 180) / 4 = 225 with 4 columns.
                int width = (AppUtils.getScreenWidth(context) - PageRenderer.dpToPx(context, 60)) / columnCount;
                // Height stays 95 when both parts of the print size are equal. Otherwise
                // MathUtils.scaleByRatio derives it from the first part, the second part and the
                // cell width. The size string must split on "x" into at least two parts, or
                // token[1] throws.
                int height = 95;
                String size = PageRenderer.codeToPrintSize(designType);
                String[] token = size.split("x");
                if(!token[0].equals(token[1]))
                {
                    float realWidth = Float.parseFloat(token[1]);
                    height = (int) MathUtils.scaleByRatio(token[0], realWidth, width);
                }

                String url;


                String path = StoragePaths.calendarBackgroundPath;
                String filename = thumbFile;
                String localPath = CartAndText.append(new StringBuilder(), path, filename);
                if(NodeAndFile.exists(localPath)){
                    url = PathUtil.concat("file://", localPath);
                }
                else{
                    url = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://app100.calendarprint.example/", "download/2018_carlendar_s2/background/", filename);
                }

                ImageView imgView = new ImageView(context);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageLoader.displayImage(url, imgView, displayOptions);
                imgView.setAdjustViewBounds(true);

                imgView.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height)));
                // The three tags (category, theme, page) let BackgroundItemClickListener find
                // categoryPages[index][j].pages[i] again.
                imgView.setTag(R.string.KEY_PARAM_1, index);
                imgView.setTag(R.string.KEY_PARAM_2, j);
                imgView.setTag(R.string.KEY_PARAM_3, i);
                imgView.setOnClickListener(new BackgroundItemClickListener(BackgroundChangeDialog.this));
                TableRow.LayoutParams itemRowParams = new TableRow.LayoutParams(
                        width, height);
                // The left margin goes only between cells, never before the first cell of a row.
                if ((cnt % columnCount) != 0) {
                    itemRowParams.leftMargin = PageRenderer.dpToPx(context, 10);
                }

                itemRowParams.bottomMargin = PageRenderer.dpToPx(context, 10);
                // Each image sits in a grey frame with a 4 px inset on every side, so the image is
                // width - 8 by height - 8.
                RelativeLayout layout = new RelativeLayout(context);
                layout.setBackgroundColor(Color.parseColor("#dddddd"));
                int margin = 4;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width - margin * 2, height - margin * 2);
                params.setMargins(margin, margin, margin, margin);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                layout.addView(imgView, params);

                row.addView(layout, itemRowParams);
                cnt++;
            }
        }
    }

    /**
     * Re-posts itself every 50 ms while listLayout has no width yet, then sends message 0 to
     * layoutHandler. The incoming message's what value is ignored.
     */
    public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(listLayout.getWidth() <= 0)
            {
                widthCheckHandler.sendEmptyMessageDelayed(0, 50);
                return true;
            }
            layoutHandler.sendEmptyMessage(0);
            return true;
        }
    });
    /**
     * Builds the dialog in three queued steps: 0 hides the list and header, 1 rebuilds the tabs
     * and the first category, 2 shows the content and hides the loading view.
     */
    public final Handler layoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0)
            {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                layoutHandler.sendEmptyMessage(1);
            }
            else if(msg.what == 1)
            {
                // Queued now but handled only after this whole branch returns, early returns
                // included, so the content becomes visible after the tabs are built.
                layoutHandler.sendEmptyMessage(2);

                topLayout.removeAllViews();
                listLayout.removeAllViews();

                // One inflated tab per category. Tab 0 is drawn red with a visible marker and its
                // grid is built at once; the others start black with the marker hidden.
                for (int i = 0; i < categories.size(); i++) {

                    View v = new View(context);
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.dlg_layout_change_category_item, null);
                    ((TextView) v.findViewById(R.id.txtCategoryName)).setText(categories.get(i).type);
                    TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
                    if(i == 0)
                    {
                        ((RelativeLayout) ViewUtils.setColorAndFindView("#f04124", txtCategoryName,
                                v, R.id.layoutSelect)).setVisibility(View.VISIBLE);
                        // Runs before tab 0 is added, because topLayout was just cleared;
                        // selectCategory's loop over the tabs therefore finds none to reset.
                        selectCategory(i);
                    }
                    else
                    {
                        ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName,
                                v, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                    }

                    topLayout.addView(v);
                    // The tag is the category index that CalendarCategoryClickListener receives.
                    v.setTag(i);
                    v.setOnClickListener(new CalendarCategoryClickListener(BackgroundChangeDialog.this));
                }

                // Only portrait changes layoutTab: designType 33 hides it and any other design
                // shows it. In landscape the branch returns early and leaves layoutTab as the
                // layout defined it.
                boolean bfindViewById = true;
                if(designType == 33)
                {
                    if (orientation.equals("portrait")) {
                        bfindViewById = true;
                    }
                    else {
                        return true;
                    }
                }
                else
                {
                    if (orientation.equals("portrait")) {
                        bfindViewById = false;
                    }
                    else {
                        return true;
                    }
                }
                if(bfindViewById)
                    findViewById(R.id.layoutTab).setVisibility(View.GONE);
                else
                    findViewById(R.id.layoutTab).setVisibility(View.VISIBLE);
            }
            else if(msg.what == 2)
            {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //before
        // A transparent window background lets only the inflated layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Portrait uses its own layout with 2 columns; any other orientation uses the landscape
        // layout with 4.
        if(orientation.equals("portrait"))
        {
            setContentView(R.layout.dlg_portrait_layout_change);
            columnCount = 2;
        }
        else {
            setContentView(R.layout.dlg_background_change);
            columnCount = 4;
        }
        setCanceledOnTouchOutside(true);
        ((TextView)findViewById(R.id.txtTitle)).setText("배경변경");
        ((TextView)findViewById(R.id.txtLoading)).setText("포토달력 배경목록을 불러오는 중입니다");

        listLayout = findViewById(R.id.layoutList);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Both containers must be found before the handlers run, since layoutHandler and
        // selectCategory use them.
        listLayout = findViewById(R.id.layoutList);
        topLayout = findViewById(R.id.layoutTop);

        // Starts the width poll that leads to the layout steps; the value 1 is not checked by
        // widthCheckHandler.
        widthCheckHandler.sendEmptyMessage(1);
    }
}
