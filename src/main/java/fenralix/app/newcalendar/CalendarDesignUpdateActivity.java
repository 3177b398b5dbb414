/*
 * Checks a calendar's design files against version numbers saved in shared preferences, downloads
 * any backgrounds, layouts, thumbnails and grids that are new or missing into local folders, and
 * then opens the next screen. onCreate reads the calendar and the cart flag from the intent and
 * starts DesignUpdateTask right away. The task's worker thread downloads in phases and reports
 * each step through publishProgress. onProgressUpdate turns those steps into a percentage bar and
 * a label. onPostExecute picks the next activity from the task's succeeded flag and the cart flag,
 * and the back key offers to cancel the task and return to design selection.
 */
package fenralix.app.newcalendar;

import gif.GifLoader;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.TextAndTotals;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.ui.CalendarDesignBackListener;
import app.calendar.ui.CalendarPage;
import app.calendar.ui.CalendarProject;
import app.calendar.ui.LayoutLoader;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import common.LayoutInfo;
import util.PathUtil;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

/**
 * 캘린더 디자인 파일(배경, 레이아웃, 그리드)의 업데이트를 확인하여 다운로드하고,
 * 완료되면 다음 화면으로 이동한다.
 */
public class CalendarDesignUpdateActivity extends FenralixBaseActivity {

    /**
     * Read from the "Calendar" intent extra in onCreate. The task may replace its settings and may
     * fill its pages for a while, and it is handed to the next activity as an extra.
     */
    public CalendarProject calendar;
    public LoadingView loadingView;
    /**
     * Kept in a field so onBackPressed can cancel the running update.
     */
    public DesignUpdateTask updateTask;
    /**
     * Holds the last saved background and layout version under each key. A missing key reads as
     * DEFAULT_VALUE, so any positive version counts as newer on a first run.
     */
    public SharedPreferences prefs;
    public static final int DEFAULT_VALUE = 0;    //SharedPreferences 값이 없을때의 기본값
    /**
     * Written on the worker thread from LayoutLoader's layout, and passed on as the "Layout" extra
     * when the task succeeds outside the cart path.
     */
    public LayoutInfo layoutData;
    public TextView updateNameView;
    /**
     * Set from the "fromcart" intent extra. When true, the task first matches the theme and
     * fetches the files of the existing pages, and on success the next screen is the product
     * screen instead of image selection.
     */
    public boolean fromCart;

    @Override
    public void onBackPressed() {

        String message = "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?";
        String action = "예";
        String action2 = "아니오";
        // Choosing yes closes this screen and returns to design selection for the same product.
        // Any other choice only dismisses the dialog and leaves the download running.
        final Dialog dialog = new LabeledConfirmDialog(this, message, action, action2);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The listener fires on every dismissal, so the confirmed flag is what separates
                // the yes choice from the rest.
                if(((LabeledConfirmDialog)dialog).confirmed) {
                    Intent intent2 = new Intent(CalendarDesignUpdateActivity.this, CalendarDesignSelectActivity.class);
                    intent2.putExtra("Product", calendar.cardType);
                    startActivity(intent2);
                    finish();
                    overridePendingTransition(0, 0);
                    // cancel(true) makes isCancelled true, and doInBackground returns at its next
                    // check. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                    // the failure toast and redirect there do not run as well.
                    updateTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        prefs =  getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        calendar = (CalendarProject)getIntent().getSerializableExtra("Calendar");
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        this.updateNameView = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        pl.droidsonroids.gif.GifImageView gifImageView = findViewById(R.id.gifDownloadImage);
        GifLoader.load(gifImageView, this ,"gif/upload_icon.gif");


        View viewClose = findViewById(R.id.imClose);
        viewClose.setOnClickListener(new CalendarDesignBackListener(this));

        // The task starts as soon as the views are bound, and it is stored first so that
        // onBackPressed can cancel it.
        updateTask = new DesignUpdateTask();
        updateTask.execute();

    }

    /**
     * Each progress value is a triple of phase code, step and total. The outcome comes back
     * through the succeeded field rather than the Void result.
     */
    public class DesignUpdateTask extends AsyncTask<Void, Integer, Void> {

        public boolean succeeded;
        public boolean backgroundChanged;
        public boolean layoutChanged;

        /**
         * All flags start false. succeeded becomes true only as the last step of a fully completed
         * doInBackground in which every download succeeded.
         */
        public DesignUpdateTask() {
            succeeded = false;
            backgroundChanged = false;
            layoutChanged = false;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Set when a download reports a failure (no network, a full disk, a missing file).
            boolean failed = false;
            if (fromCart == true) {
                CalendarConfigLoader loader = new CalendarConfigLoader(CalendarDesignUpdateActivity.this);
                for (CalendarTheme t : loader.products) {
                    // Picks the first theme whose colorName contains the print size for cardType
                    // and whose backgroundFile equals the calendar's category. With no match,
                    // calendar.settings keeps the value it arrived with.
                    if (t.colorName.contains(PageRenderer.codeToPrintSize(calendar.cardType)) && calendar.category.equals(t.backgroundFile)) {
                        calendar.settings = t;
                        break;
                    }
                }

                String backgroundPath = StoragePaths.calendarBackgroundPath;
                String layoutPath = StoragePaths.calendarLayoutPath;

                // For each existing page, the caption goes into the background folder and the
                // frame into the layout folder, fetched only when the file is missing. These
                // downloads publish no progress and are not checked for cancellation.
                for (CalendarPage p : calendar.pages) {

                    String captionFileName = p.caption;
                    File captionFile = new File(PathUtil.join(backgroundPath, captionFileName));
                    if (!captionFile.exists()) {
                        AppUtils.getServerUrl(CalendarDesignUpdateActivity.this);
                        String downloadUrl = "https://files.photo-calendar.example/download/2018_carlendar_s2/background/" + captionFileName;
                        // A non-null return from downloadFile is taken as a failure. The loop
                        // keeps going so the remaining files are still tried, and the flag is only
                        // acted on after the layout phase.
                        if (AppUtils.downloadFile(backgroundPath, captionFileName, downloadUrl) != null) failed = true;
                    }

                    String frameFileName = p.frameName;
                    File frameFile = new File(PathUtil.join(layoutPath, frameFileName));
                    if (!frameFile.exists()) {
                        AppUtils.getServerUrl(CalendarDesignUpdateActivity.this);
                        String downloadUrl = "https://files.photo-calendar.example/download/2018_carlendar_s2/layout/" + frameFileName;
                        if (AppUtils.downloadFile(layoutPath, frameFileName, downloadUrl) != null) failed = true;
                    }
                }
            }

            LayoutLoader loader = new LayoutLoader(CalendarDesignUpdateActivity.this);
            // The background key includes both category and colorName, while the layout key uses
            // only colorName, so every category with the same colorName shares one stored layout
            // version.
            String backgroundVersionName = "CalendarBackgroundVersion_" + calendar.category + "_" + calendar.settings.colorName;
            String layoutVersionName = "CalendarLayoutVersion_" + calendar.settings.colorName;
            String backgroundPath = StoragePaths.calendarBackgroundPath;

            String serverUrl = "https://files.photo-calendar.example/";

            // The three folders are made before any download, because downloadFile writes straight
            // into them.
            PageRenderer.ensureDirectory(backgroundPath);

            String layoutPath = StoragePaths.calendarLayoutPath;
            PageRenderer.ensureDirectory(layoutPath);

            String gridPath = StoragePaths.calendarGridPath;
            PageRenderer.ensureDirectory(gridPath);

            // Example: a stored 3 and a kind of 4 set backgroundChanged, so every page thumbnail
            // below is downloaded again even if present. With equal values, only missing files are
            // fetched.
            if (calendar.settings.kind > prefs.getInt(backgroundVersionName, DEFAULT_VALUE)) {
                backgroundChanged = true;
            }

            // Records the thumbnail names handled in this pass, so a thumbnail shared by several
            // pages is downloaded once.
            ArrayList<String> thumbFileNames = com.google.firebase.LayoutHelpers.newList();
            // Each page accounts for two steps whether it downloads or is skipped as a duplicate,
            // so the bar ends at the total. Example: three pages with thumbnails A, B, A give a
            // total of 6, and the steps run 1, 2, 3, 4, then jump to 6.
            int totalBackgroundStepCount = calendar.settings.pages.size() * 2;    //배경 파일과 썸네일
            int backgroundProgressStepCount = 0;
            for (CalendarTheme.CalendarThemePage p : calendar.settings.pages) {
                // The layout file and its _thumb.jpg are fetched only when missing, whatever
                // backgroundChanged is, and they add no steps to the total.
                if (!p.kind.contains("page")) //page 종류가 아닐 때만 레이아웃 파일을 받는다
                {
                    String l = p.fileName;
                    File layoutFile = new File(PathUtil.join(layoutPath, l));
                    if (!layoutFile.exists()) {
                        String layoutUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", l);
                        if (AppUtils.downloadFile(layoutPath, l, layoutUrl) != null) failed = true;
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    // The thumbnail name comes from replacing ".xml", so "a_b.xml" becomes
                    // "a_b_thumb.jpg".
                    String layoutThumbFileName = l.replace(".xml", "_thumb.jpg");
                    File layoutThumbnailFile = new File(PathUtil.join(layoutPath, layoutThumbFileName));
                    if (!layoutThumbnailFile.exists()) {
                        String layoutThumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", layoutThumbFileName);
                        if (AppUtils.downloadFile(layoutPath, layoutThumbFileName, layoutThumbUrl) != null) failed = true;
                    }

                    if (isCancelled()) {
                        return null;
                    }
                }
                // A linear scan of the names seen so far, which decides whether this page's two
                // steps are counted without downloading.
                boolean updateExisted = false;
                for (String f : thumbFileNames) {
                    if (f.equals(p.thumbFile)) {
                        updateExisted = true;
                        break;
                    }
                }
                if (updateExisted) {
                    backgroundProgressStepCount += 2;
                    publishProgress(1, backgroundProgressStepCount, totalBackgroundStepCount);
                }
                else {
                    String t = p.thumbFile;
                    File thumbnailFile = new File(PathUtil.join(backgroundPath, t));
                    if (backgroundChanged == true) {
                        String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/background/", t);
                        if (AppUtils.downloadFile(backgroundPath, t, thumbUrl) != null) failed = true;
                    } else {
                        if (!thumbnailFile.exists()) {
                            String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/background/", t);
                            if (AppUtils.downloadFile(backgroundPath, t, thumbUrl) != null) failed = true;
                        }
                    }
                    backgroundProgressStepCount++;
                    publishProgress(1, backgroundProgressStepCount, totalBackgroundStepCount);
                    if (isCancelled()) {
                        return null;
                    }

                    // The same ".xml" replacement is applied to the thumbnail name, and a name
                    // without ".xml" is left as it is.
                    String thumbX = t.replace(".xml", "_thumb.jpg");
                    File thumbXFile = new File(PathUtil.join(backgroundPath, thumbX));
                    if (backgroundChanged == true) {
                        String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/background/", thumbX);
                        if (AppUtils.downloadFile(backgroundPath, thumbX, thumbUrl) != null) failed = true;
                    }
                    else {
                        if (!thumbXFile.exists()) {
                            String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/background/", thumbX);
                            if (AppUtils.downloadFile(backgroundPath, thumbX, thumbUrl) != null) failed = true;
                        }
                    }
                    backgroundProgressStepCount++;
                    publishProgress(1, backgroundProgressStepCount, totalBackgroundStepCount);
                    if (isCancelled()) {
                        return null;
                    }

                    thumbFileNames.add(p.thumbFile);
                }
            }

            // The layout version from LayoutLoader is compared with the stored value in the same
            // way as the background version.
            layoutData = loader.layout;
            if (layoutData.version > prefs.getInt(layoutVersionName, DEFAULT_VALUE)) {
                layoutChanged = true;
            }

            // The total counts two steps per item in each group whose size contains this card's
            // print size, plus two per theme page, matching the publishes below. Example: matching
            // groups of 3 and 4 items and 5 pages give 14 + 10 = 24.
            int totalLayoutStepCount = 0;
            for (int i=0; i<layoutData.groups.size(); i++)
            {
                if (layoutData.groups.get(i).size.contains(PageRenderer.codeToPrintSize(calendar.cardType) ) ) { totalLayoutStepCount += layoutData.groups.get(i).items.size() * 2; }
            }
            totalLayoutStepCount += calendar.settings.pages.size() * 2;
            int layoutProgressStepCount = 0;
            for (int i=0; i<layoutData.groups.size(); i++)
            {
                // Only groups for this card's print size are fetched. When layoutChanged is true
                // every file is downloaded again; otherwise only missing ones are.
                if (layoutData.groups.get(i).size.contains(PageRenderer.codeToPrintSize(calendar.cardType) ) == true)
                {
                    for (int j=0; j<layoutData.groups.get(i).items.size(); j++)
                    {
                        String l = layoutData.groups.get(i).items.get(j).xml;
                        File layoutFile = new File(PathUtil.join(layoutPath, l));
                        if (layoutChanged == true) {
                            String layoutUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", l);
                            if (AppUtils.downloadFile(layoutPath, l, layoutUrl) != null) failed = true; }
                        else { if (!layoutFile.exists()) {
                            String layoutUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", l);
                            if (AppUtils.downloadFile(layoutPath, l, layoutUrl) != null) failed = true; } }

                        layoutProgressStepCount++;
                        publishProgress(2, layoutProgressStepCount, totalLayoutStepCount);
                        if (isCancelled()) {
                            return null;
                        }

                        String t = layoutData.groups.get(i).items.get(j).thumb;
                        File thumbnailFile = new File(PathUtil.join(layoutPath, t));
                        if (layoutChanged == true) {
                            String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", t);
                            if (AppUtils.downloadFile(layoutPath, t, thumbUrl) != null) failed = true; }
                        else {
                            if (!thumbnailFile.exists()) {
                                String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", t);
                                if (AppUtils.downloadFile(layoutPath, t, thumbUrl) != null) failed = true; } }
                        layoutProgressStepCount++;
                        publishProgress(2, layoutProgressStepCount, totalLayoutStepCount);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
            }
            // The layout file and background thumbnail of each theme page are fetched only when
            // missing, and their steps complete the phase-2 count. The thumbnail is stored in the
            // background folder even though it is counted as a layout step.
            for (int i=0; i<calendar.settings.pages.size(); i++)
            {
                    String l = calendar.settings.pages.get(i).fileName;
                    File layoutFile = new File(PathUtil.join(layoutPath, l));
                    if (!layoutFile.exists()) {
                        String layoutUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", l);
                        if (AppUtils.downloadFile(layoutPath, l, layoutUrl) != null) failed = true;
                    }

                    layoutProgressStepCount++;
                    publishProgress(2, layoutProgressStepCount, totalLayoutStepCount);
                    if (isCancelled()) {
                        return null;
                    }

                    String t = calendar.settings.pages.get(i).thumbFile;
                    File thumbnailFile = new File(PathUtil.join(backgroundPath, t));
                    if (!thumbnailFile.exists()) {
                        String thumbUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/background/", t);
                        if (AppUtils.downloadFile(backgroundPath, t, thumbUrl) != null) failed = true;
                    }

                    layoutProgressStepCount++;
                    publishProgress(2, layoutProgressStepCount, totalLayoutStepCount);

                    if (isCancelled()) {
                        return null;
                    }
            }

            // The versions are saved only after the background and layout phases complete without
            // cancellation or a failed download, because every cancel path returns before this
            // point and so does a failure. Such a run therefore keeps the old versions and will
            // compare as changed again next time.
            if (failed) {
                return null;
            }
            // Only the versions that compared as newer are written, and commit writes
            // synchronously on this worker thread.
            SharedPreferences.Editor editor = prefs.edit();
            if (backgroundChanged) {
                editor.putInt(backgroundVersionName, calendar.settings.kind);
            }
            if (layoutChanged) {
                editor.putInt(layoutVersionName, layoutData.version);
            }
            editor.commit();

            // A new calendar's pages are made first (as the S8 update does), so that the grid files
            // they name are fetched below; they are made again, with their grids, after the update.
            boolean newPages = calendar.pages.size() == 0;
            if (newPages) calendar.buildPages(CalendarDesignUpdateActivity.this, true);
            // Three steps per page, for caption, frame and grid. A page with an empty tag still
            // counts its grid step, so the total is always reached.
            int totalEditStepCount = calendar.pages.size() * 3;
            int editProgressStepCount = 0;
            for (int i=0; i<calendar.pages.size(); i++)
            {
                String t = calendar.pages.get(i).caption;
                File captionFile = new File(PathUtil.join(backgroundPath, t));
                if (!captionFile.exists()) {
                    String captionUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/background/", t);
                    if (AppUtils.downloadFile(backgroundPath, t, captionUrl) != null) failed = true; }

                editProgressStepCount++;
                publishProgress(3, editProgressStepCount, totalEditStepCount);
                if (isCancelled()) {
                    return null;
                }

                String l = calendar.pages.get(i).frameName;
                File frameFile = new File(PathUtil.join(layoutPath, l));
                if (!frameFile.exists()) {
                    String frameUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/layout/", l);
                    if (AppUtils.downloadFile(layoutPath, l, frameUrl) != null) failed = true; }

                editProgressStepCount++;
                publishProgress(3, editProgressStepCount, totalEditStepCount);

                if (isCancelled()) {
                    return null;
                }

                String g = calendar.pages.get(i).tag;
                // An empty tag means the page has no grid file, so nothing is fetched for it.
                if (!g.isEmpty()) {
                    File gridFile = new File(PathUtil.join(gridPath, g));
                    if (!gridFile.exists()) {
                        String gridUrl = TextAndTotals.appendUrl(CalendarDesignUpdateActivity.this, new StringBuilder(), serverUrl, "download/2018_carlendar_s2/grid/", g);
                        if (AppUtils.downloadFile(gridPath, g, gridUrl) != null) failed = true; } }

                editProgressStepCount++;
                publishProgress(3, editProgressStepCount, totalEditStepCount);

                if (isCancelled()) {
                    return null;
                }
            }
            // Clearing puts back the empty page list the calendar arrived with, so pages built
            // only to name their files are not passed on.
            if (newPages) calendar.pages.clear();
            // A failure in this last phase comes after the versions were saved. It only makes
            // succeeded false, and a later run sees those versions as current and fetches only
            // files still missing.
            succeeded = !failed;

            return null;
        }

        @Override
        public void onPreExecute() {
            // The bar runs from 0 to 100, because onProgressUpdate converts each step and total
            // into a percentage.
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public void onProgressUpdate(Integer... progress) {

            String label = "";
            // doInBackground publishes only phase codes 1, 2 and 3. The other codes choose their
            // own labels, and an unknown code leaves the label empty.
            switch (progress[0]) {
                case 1:
                    label = "배경템플릿 업데이트중";
                    break;
                case 2:
                    label = "레이아웃 업데이트중";
                    break;
                case 3:
                    label = "그리드 업데이트중";
                    break;
                case 4:
                    label = "썸네일 업데이트중";
                    break;
                case 5:
                    label = "업데이트 완료";
                    break;
                case 0:
                    label = "커버레이아웃 업데이트중";
                    break;
            }

            // Integer division, so step 3 of 8 gives 300 / 8 = 37. Every publish comes from a loop
            // whose own steps were already counted into the total, so the divisor is above zero.
            int percent = progress[1] * 100 / progress[2];
                loadingView.setProgress(percent);

                TextView v = updateNameView;
                // Shows the raw step and total after the label, for example "레이아웃 업데이트중 3/8".
                v.setText(label + " " + progress[1] + "/" + progress[2]);
        }

        @Override
        public void onPostExecute(Void param) {

            // Runs on the UI thread after doInBackground returns normally. succeeded is true only
            // when every download in all phases reported no failure.
            if (succeeded) {
                TextView v = updateNameView;
                v.setText("업데이트 완료");

                loadingView.setProgress(loadingView.max);

                if (fromCart == true) {
                    // A portrait orientation opens CalendarMakeProductActivity, and any other
                    // value opens the S8 landscape product screen. Both get the calendar and the
                    // cart flag.
                    String oriFlag = PageRenderer.orientationName(calendar.cardType);
                    Intent intent;
                    if (oriFlag.equals("portrait")) {
                        intent = new Intent(CalendarDesignUpdateActivity.this, CalendarMakeProductActivity.class); }
                    else
                    {
                        intent = new Intent(CalendarDesignUpdateActivity.this, fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductLandscapeActivity.class);
                    }
                    intent.putExtra("Calendar", calendar);
                    intent.putExtra("fromcart", true);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    finish();
                }

                else {
                    // The pages are built again now that their files are stored locally, and they
                    // reach CalendarSelectImageActivity through its static field rather than
                    // through the intent.
                    CalendarSelectImageActivity.calendarPages = calendar.buildPages(CalendarDesignUpdateActivity.this, true);

                    Intent intent = new Intent(CalendarDesignUpdateActivity.this, CalendarSelectImageActivity.class);
                    intent.putExtra("Calendar", calendar);
                    intent.putExtra("Layout", layoutData);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }

            } else {
                // This branch runs when doInBackground returned without reaching succeeded = true
                // or a download failed. Any exception thrown there is not caught in this method.
                Toast.makeText(CalendarDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
                // On failure the user returns to design selection for the same product and the
                // shared bookmark list is cleared, the same as a confirmed back press.
                Intent intent2 = new Intent(CalendarDesignUpdateActivity.this, CalendarDesignSelectActivity.class);
                intent2.putExtra("Product", calendar.cardType);
                startActivity(intent2);
                finish();
                overridePendingTransition(0, 0);
                BookmarkStore.bookmarks.clear();
            }
        }
    }

}
