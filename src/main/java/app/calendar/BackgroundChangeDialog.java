/*
 * Shows a dialog for picking a calendar background from a row of category tabs and a thumbnail
 * grid. onCreate chooses the layout and column count. layoutHandler then waits for listLayout to
 * be measured and hands control to uiHandler, which loads the catalog off the UI thread, builds
 * the tabs and shows the first category. Tabs from categories draw their grid from itemsByCategory
 * through showCategory; catalog group tabs are drawn by SubCategoryClickListener. A thumbnail tap
 * stores selectedItem or selectedBackground and runs a download task that sets selectedFileName
 * and dismisses the dialog.
 */
package app.calendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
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

import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import app.calendar.ui.LayoutItem;

import common.LayoutInfo;
import util.PathUtil;

import calc.MathUtils;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarTheme;

public class BackgroundChangeDialog extends Dialog {
    /**
     * Scheme prefix joined to a local path, so the image loader reads a thumbnail already on disk
     * instead of fetching it.
     */
    private static final String CDN_BACKGROUND_URL = "file://";
    /**
     * Combined with BG_LIB_PATH and a file name, this gives the remote address used when a file is
     * not on disk; SubCategoryClickListener repeats the same literals.
     */
    private static final String BG_URL = "https://files.photocalendar.example/";
    private static final String BG_LIB_PATH = "download/calendar_s9/background/";

    public Context context;
    public int calendarType;
    public CalendarPage calendar;
    public String orientation;
    /**
     * Replaced by LoadCategoriesTask with the loaded configuration. Its matching groups become
     * extra tabs, and such a tab's tag minus categories.size() indexes groups.
     */
    public LayoutInfo catalog = new LayoutInfo();
    /**
     * categories and itemsByCategory are read with the same index: the tab at position k lists the
     * themes in itemsByCategory.get(k).
     */
    public ArrayList<LayoutItem> categories = new ArrayList<>();
    public ArrayList<ArrayList<CalendarTheme>> itemsByCategory = new ArrayList<>();
    /**
     * Thumbnails per grid row. onCreate sets it to 2 in portrait and 4 otherwise before any grid
     * is built.
     */
    public int columns = 4;
    public DisplayOptions displayOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Stays empty until a download task finishes, then holds the name of the chosen background;
     * closing without a pick leaves it empty.
     */
    public String selectedFileName = "";

    // 썸네일 그리드 등 다른 UI 요소를 채울 LinearLayout
    public LinearLayout listLayout;
    /**
     * Holds the tabs: those from categories first, then those for catalog groups.
     */
    public LinearLayout topLayout;

    // 선택된 항목 저장용
    public LayoutInfo.LayoutItem selectedBackground;
    /**
     * Set by ThumbnailClickListener and read by DownloadSelectedTask, while selectedBackground is
     * set by BackgroundItemClickListener and read by DownloadThumbnailTask.
     */
    public CalendarTheme.CalendarThemePage selectedItem; // 파일 이름, URL 획득 용

    /**
     * Only stores the arguments and builds the image options; views are looked up later in
     * onCreate, once the content view exists.
     */
    public BackgroundChangeDialog(Context ctx, int type, CalendarPage page, String orientation) {
        super(ctx);
        this.context = ctx;
        this.calendarType = type;
        this.calendar = page;
        this.orientation = orientation;

        // 이미지 로더 표시 옵션 세팅
        DisplayOptions.DisplayOptionsBuilder b = new DisplayOptions.DisplayOptionsBuilder();

        // A stub image shows while loading, and the same placeholder covers an empty URI and a
        // failed load; results are cached both in memory and on disk.
        b.imageResOnLoading = R.drawable.stub;
        b.imageResForEmptyUri = R.drawable.no_image_camera;
        b.imageResOnFail =  R.drawable.no_image_camera;

        b.cacheOnDisk = true;
        b.cacheInMemory = true;
        b.considerExifParams  = true;
        b.resetViewBeforeLoading = true;

        displayOptions = b.build();
    }
    /**
     * Loads the catalog off the UI thread, then posts message 1 so the tabs are built on the UI
     * thread only after catalog has been assigned.
     */
    public class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override public void onPreExecute() { }
        @Override public Void doInBackground(Void... v) {
            BackgroundConfigLoader loader = new BackgroundConfigLoader(context);
            catalog = loader.config;
            return null;
        }
        @Override public void onPostExecute(Void aVoid) {
            uiHandler.sendEmptyMessage(1);
        }
    }

    // 목록 레이아웃의 너비가 정해질 때까지 대기
    public final Handler layoutHandler = new Handler(msg -> {
        // msg.what is ignored. While listLayout has no width yet, the handler re-posts itself
        // every 50 ms, so loading starts only after the first layout pass; if the width stays 0,
        // the polling never ends.
        if (listLayout.getWidth() <= 0) {
            this.layoutHandler.sendEmptyMessageDelayed(0, 50);
        } else {
            this.uiHandler.sendEmptyMessage(0);
        }
        return true;
    });

    /**
     * Runs loading as numbered steps: 0 shows the header, hides the list and starts
     * LoadCategoriesTask; 1 builds the tabs; 2 reveals the list and hides the loading view.
     */
    public final Handler uiHandler = new Handler(msg -> {
        if (msg.what == 0) {
            findViewById(R.id.scrollView).setVisibility(View.GONE);
            findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
            new LoadCategoriesTask().execute();
        } else if (msg.what == 1) {
            // Queued rather than run now, so step 2 reveals the list only after this step has
            // built the tabs and the first grid.
            this.uiHandler.sendEmptyMessage(2);
            // 초기 세팅
            topLayout.removeAllViews();
            listLayout.removeAllViews();

            for (int i=0; i<categories.size(); i++) {
                View v = new View(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                TextView txtTemp =  v.findViewById(R.id.txtCategoryName);
                txtTemp.setText(categories.get(i).name);

                // The first tab starts selected and its grid is built at once. showCategory runs
                // before this tab is added to topLayout, so there are no other tabs to dim yet.
                if (i == 0) {
                    RelativeLayout layoutTemp = (RelativeLayout)ViewUtils.setColorAndFindView("#222450", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
                    layoutTemp.setVisibility(View.VISIBLE);
                    showCategory(i);
                } else {
                    RelativeLayout layoutTemp = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
                    layoutTemp.setVisibility(View.INVISIBLE);
                }
                topLayout.addView(v);
                // The tag is the tab's position, which CategoryClickListener passes to
                // showCategory as the itemsByCategory index.
                v.setTag(i);
                v.setOnClickListener(new CategoryClickListener(this));
            }

//***************************************************************************************************************************************
//부가 테마 데이터 처리
//***************************************************************************************************************************************
            String strCalType = "";
            // Maps the page index to the calType a catalog group must carry. For example, index 9
            // gives "B"; any unlisted index leaves it empty, so only groups with an empty calType
            // pass.
            if (calendar.index == 8) {
                strCalType = "A";
            }
            else if (calendar.index == 9) {
                strCalType = "B";
            }
            else if (calendar.index == 3) {
                strCalType = "E";
            }
            else if (calendar.index == 1) {
                strCalType = "C";
            }

            // A group gets a tab only if it is enabled, lists this calendar's print size name and
            // matches strCalType. Tags are offset by categories.size(): with 3 category tabs,
            // group 5 is tagged 8 even when groups 0 to 4 were skipped.
            for (int i=0; i<catalog.groups.size(); i++) {
                if (catalog.groups.get(i).enabled == true) {
                    if (catalog.groups.get(i).printSizes.contains(PageRenderer.lookupName(calendarType))) {
                        if (!catalog.groups.get(i).calType.equals(strCalType)) {
                            continue;
                        }

                        View v = new View(context);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                        TextView txtTemp = v.findViewById(R.id.txtCategoryName);
                        txtTemp.setText(catalog.groups.get(i).name);
                        RelativeLayout layoutTemp = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
                        layoutTemp.setVisibility(View.INVISIBLE);

                        topLayout.addView(v);
                        v.setTag(i + categories.size());
                        v.setOnClickListener(new SubCategoryClickListener(this));
                    }
                }
            }

            // Type 33 hides the tab row in portrait and other types show it; in landscape the row
            // keeps whatever visibility the layout gives it.
            if (this.calendarType == 33) {
                if (orientation.equals("portrait")) {
                    findViewById(R.id.layoutTab).setVisibility(View.GONE);
                }
            }
            else {
                if (orientation.equals("portrait")) {
                    findViewById(R.id.layoutTab).setVisibility(View.VISIBLE);
                }
            }
        } else if (msg.what == 2) {
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        }
        return true;
    });

    /**
     * Fills listLayout with one category's thumbnails. The caller highlights the chosen tab first,
     * and this method dims every other tab.
     */
    public void showCategory(int categoryIndex)
    {
        // File names already placed, so a thumbnail shared by several themes or pages appears once
        // and keeps the tags of its first occurrence.
        ArrayList<String> AStrFileName = com.google.firebase.LayoutHelpers.newList();

        for (int i=0; i<topLayout.getChildCount(); i++) {
            // Compares the child's position, not its tag; tabs from categories come first in
            // topLayout, so a category index equals its tab position.
            if (i != categoryIndex) {
                View v = topLayout.getChildAt(i);

                RelativeLayout layoutTemp = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
                layoutTemp.setVisibility(View.INVISIBLE);
            }
        }

        listLayout.removeAllViews();
        LinearLayout bw = null;
        // An empty category gets only the centred placeholder, and the loop below then adds
        // nothing.
        if (itemsByCategory.get(categoryIndex).size() == 0) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = null;
            int height = 0;

            // 원하는 세로길이를 DP로 정의
            if (orientation.equals("portrait")) {
                height = 480;
            }
            else {
                height = 280;
            }

            // 정의된 길이로 파라미터 생성 (가로는 페이지 너비에 맞춤)
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageRenderer.dpToPx(context, height));

            // 파라미터를 텍스트뷰에 적용(위에서 생성한 text)
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

            textView.setLayoutParams(params);

            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(20);
            textView.setText("준비중입니다.");

            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setGravity(Gravity.CENTER);

            listLayout.addView(textView);

            textView.setVisibility(View.VISIBLE);
        }

        // Counts the thumbnails actually placed; each multiple of columns starts a new row. With 2
        // columns, thumbnails 0 and 1 share a row and thumbnail 2 opens the next.
        int i_thumb = 0;

        for (int i=0; i<itemsByCategory.get(categoryIndex).size(); i++) {
            for (int j=0; j<itemsByCategory.get(categoryIndex).get(i).pages.size(); j++) {
                if (i_thumb % columns == 0) {
                    bw = new LinearLayout(context);
                    bw.setOrientation(LinearLayout.HORIZONTAL);
                    listLayout.addView(bw);
                }

                CalendarTheme.CalendarThemePage pageInfo = itemsByCategory.get(categoryIndex).get(i).pages.get(j);
                String pFileName = "";

                // Only pages of the kind that fits this calendar page are offered: covers for
                // index 1, epilogs for 3, and ordinary pages for 8 and 9. Other pages leave
                // pFileName empty and are skipped.
                if ((calendar.index == 1 && pageInfo.kind.equals("cover"))
                        || (calendar.index == 3 && pageInfo.kind.equals("epilog"))
                        || (calendar.index == 8 && pageInfo.kind.equals("page"))
                        || (calendar.index == 9 && pageInfo.kind.equals("page"))) {
                    pFileName = pageInfo.thumbFile;
                }

                if (pFileName != null && !pFileName.equals("")) {
                    boolean bolFound = false;

                    for(String strValue : AStrFileName) {
                        if (strValue.equals(pFileName)) {
                            bolFound = true;
                            break;
                        }
                    }

                    if (bolFound == false) {
                        AStrFileName.add(pFileName);

                        // 썸네일을 다운로드
                        pFileName = pFileName.replace(".xml", "_thumb.jpg");

                        // Shares the screen width minus 60 dp among the columns. For example, a
                        // 1080 px screen at 3x density gives (1080 - 180) / 4 = 225 px in
                        // landscape.
                        int thumbWidth = (AppUtils.getScreenWidth(context) - PageRenderer.dpToPx(context, 60.0F)) / columns;
                        int thumbHeight = 95;
                        String[] printSize = PageRenderer.codeToPrintSize(calendarType).split("x");
                        // Print sizes have the form "WxH". A square size keeps the fixed height of
                        // 95; any other size derives the height from both sides and thumbWidth
                        // through MathUtils.scaleByRatio.
                        if (!printSize[0].equals(printSize[1])) {
                            // 사각형 형태의 달력
                            float pageHeight = Float.parseFloat(printSize[1]);
                            thumbHeight = (int) MathUtils.scaleByRatio(printSize[0], pageHeight, thumbWidth);
                        }
                        String localPath = CartAndText.append(new StringBuilder(), StoragePaths.calendarBackgroundPath, pFileName);
                        // Uses the local copy through the file scheme when NodeAndFile.exists
                        // reports the path; otherwise it uses the remote URL under BG_LIB_PATH.
                        String localFile = NodeAndFile.exists(localPath) ? PathUtil.joinPath(CDN_BACKGROUND_URL, localPath) : UrlAndPrefixNames.appendUrl(context, new StringBuilder(), BG_URL, BG_LIB_PATH, pFileName);
                        // 썸네일 화면에 출력

                        ImageView iv = new ImageView(context);
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);

                        imageLoader.display(localFile, iv, displayOptions);
                        iv.setAdjustViewBounds(true);
                        iv.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(context, thumbWidth), PageRenderer.dpToPx(context, thumbHeight)));
                        // These three tags let ThumbnailClickListener find the page again: the
                        // category, the theme within it and the page within that theme.
                        iv.setTag(R.string.KEY_PARAM_1, categoryIndex);
                        iv.setTag(R.string.KEY_PARAM_2, i);
                        iv.setTag(R.string.KEY_PARAM_3, j);
                        iv.setOnClickListener(new ThumbnailClickListener(this));

                        TableRow.LayoutParams params = new TableRow.LayoutParams(thumbWidth, thumbHeight);
                        // Only cells after the first in a row get a left gap, so rows start flush;
                        // every cell gets the same bottom gap.
                        if (i_thumb % columns != 0) {
                            params.leftMargin = PageRenderer.dpToPx(context, 10.0F);
                        }

                        params.bottomMargin = PageRenderer.dpToPx(context, 10.0F);

                        RelativeLayout cellLayout = new RelativeLayout(context);
                        cellLayout.setBackgroundColor(Color.parseColor("#dddddd"));

                        // addView below gives the image these params, placing it 4 px inside each
                        // edge of the cell so the cell background shows as a frame; a 225x95 cell
                        // holds a 217x87 image.
                        RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(thumbWidth - 8, thumbHeight - 8);
                        cellParams.setMargins(4, 4, 4, 4);

                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        cellLayout.addView(iv, cellParams);
                        bw.addView(cellLayout, params);

                        i_thumb++;
                    }
                }
            }
        }
    }

    /**
     * Fetches the catalog background picked in a group tab, and its thumbnail, into the background
     * folder under a loading dialog that cannot be cancelled. It then records the pick and closes
     * this dialog.
     */
    public class DownloadThumbnailTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;
        public void onPreExecute() {
            super.onPreExecute();
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public Void doInBackground(Void... params) {
            String fileName = selectedBackground.name;
            String localPath = StoragePaths.calendarBackgroundPath;
            File checkFile = new File(PathUtil.joinPath(localPath, fileName));
            if (!fileName.isEmpty() || !checkFile.exists()) {
                String cdnURL = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), BG_URL, BG_LIB_PATH, fileName);
                DownloadAndMeasure.download(localPath, fileName, cdnURL);
            }

            String thumbPath = selectedBackground.thumb;
            File thumbFile = new File(PathUtil.joinPath(localPath, thumbPath));
            if (!thumbPath.isEmpty() || !thumbFile.exists()) {
                String cdnURL = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), BG_URL, BG_LIB_PATH, thumbPath);
                DownloadAndMeasure.download(localPath, thumbPath, cdnURL);
            }

            return null;
        }
        public void onPostExecute(Void _response) {
            super.onPostExecute(_response);
            if(progressDialog != null && progressDialog.isShowing()) {
                // An IllegalArgumentException from dismiss is swallowed, so the selection is still
                // recorded and this dialog still closes.
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            // 배경 파일/썸네일 다운로드 완료 이후에만 선택 반영 및 종료
            selectedFileName = selectedBackground.name;
            dismiss();
        }
    }

    /**
     * Follows the same flow as DownloadThumbnailTask for a theme page: it fetches the page's .xml
     * file and the matching _thumb.jpg, then records thumbFile as the selection.
     */
    public class DownloadSelectedTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;
        public void onPreExecute() {
            super.onPreExecute();
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public Void doInBackground(Void... params) {
            String fileName = selectedItem.thumbFile;
            String localPath = StoragePaths.calendarBackgroundPath;
            File checkFile = new File(PathUtil.joinPath(localPath, fileName));
            if (!fileName.isEmpty() || !checkFile.exists()) {
                String cdnURL = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), BG_URL, BG_LIB_PATH, fileName);
                DownloadAndMeasure.download(localPath, fileName, cdnURL);
            }

            // Derives the thumbnail name the same way showCategory does for display.
            String thumbPath = fileName.replace(".xml", "_thumb.jpg");
            File thumbFile = new File(PathUtil.joinPath(localPath, thumbPath));
            if (!thumbPath.isEmpty() || !thumbFile.exists()) {
                String cdnURL = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), BG_URL, BG_LIB_PATH, thumbPath);
                DownloadAndMeasure.download(localPath, thumbPath, cdnURL);
            }

            return null;
        }
        public void onPostExecute(Void _response) {
            super.onPostExecute(_response);
            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            // 배경 파일/썸네일 다운로드 완료 이후에만 선택 반영 및 종료
            selectedFileName = selectedItem.thumbFile;
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (orientation.equals("portrait")) {
            setContentView(R.layout.dlg_portrait_layout_change);
            columns = 2;
        }
        else {
            setContentView(R.layout.dlg_background_change);
            columns = 4;
        }

        this.setCanceledOnTouchOutside(true);

        ((TextView)findViewById(R.id.txtTitle)).setText("배경변경");

        ((TextView)findViewById(R.id.txtLoading)).setText("포토달력 배경목록을 불러오는 중입니다");

        listLayout = findViewById(R.id.layoutList);

        // 닫기 버튼 이벤트
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 카테고리/썸네일 뷰 세팅
        listLayout = findViewById(R.id.layoutList);
        topLayout = findViewById(R.id.layoutTop);

        // The message number does not matter to layoutHandler; sending it only starts the width
        // polling.
        layoutHandler.sendEmptyMessage(1);
    }
}
