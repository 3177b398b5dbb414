/*
 * Shows one calendar theme's details and lets the user either choose the theme or download its
 * page XML files. The intent supplies the theme and its list position, and theme.sortOrder decides
 * both the action button's label and what a tap on it does. A download runs in ThemeDownloadTask,
 * which fetches prolog, cover and monthly pages, hands each one to PageLoader and advances a
 * progress bar. When it completes, it records the theme in CAL_THEME_INFO and switches the button
 * to the use state. The task and exitScreen share downloadingCount, changed and downloadTask, so
 * leaving the screen asks for confirmation while a download runs and returns theme, position and
 * changed to the caller.
 */
package fenralix.app.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import util.PathUtil;

import app.cydavo.XmlValues;

import app.model.CalendarTheme;
import app.model.PageLoader;

import java.io.File;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;

import image.ImageTransformation;
import imageloader.ImageLoader;
import image.ImageRequest;

import app.catalog3.CalendarConfig;

import app.cart.CalendarThemeDb;

/**
 * Acts as its own click listener, so onClick tells the back button, the action button and the
 * download area apart by view id.
 */
public class CalendarThemeDetailActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Read from the intent in onCreate; onPostExecute later sets its sortOrder to 0, and this same
     * object is sent back in every result intent.
     */
    public CalendarTheme theme;
    public WebView webView;

    /**
     * Position of the theme in the caller's list, taken from the POS extra with a default of 0 and
     * returned unchanged so the caller can find the entry.
     */
    public int position = 0;
    /**
     * Counts running downloads: onPreExecute increments it and onPostExecute decrements it, and
     * exitScreen confirms with the user while it is above zero.
     */
    public int downloadingCount = 0;
    /**
     * Set only after a download completes and is returned as the changed extra, telling the caller
     * that stored theme data was updated.
     */
    public boolean changed = false;

    /**
     * Scales the main preview so its width is the display width minus 20dp and its height keeps
     * the aspect ratio.
     */
    public ImageTransformation imageTransformation = new ImageTransformation() {

        @Override
        public Bitmap transform(Bitmap image) {

            Display display = getWindowManager().getDefaultDisplay();

            int desiredWidth = display.getWidth()
                    - PageRenderer.dpToPx(CalendarThemeDetailActivity.this, 20f);

            // Height follows the width ratio, e.g. with a 1080 px display and 20dp = 60 px the
            // width is 1020, so a 500x750 image becomes 1020/500*750 = 1530 px high.
            int desiredHeight = (int) ((float) desiredWidth / image.getWidth() * image.getHeight());
            Bitmap resized = Bitmap.createScaledBitmap(image, desiredWidth, desiredHeight, false);
            // The original is recycled only when createScaledBitmap returned a new bitmap, so a
            // bitmap already at the target size is returned as is rather than freed.
            if (resized != image) {
                image.recycle();
            }
            return resized;
        }

        @Override
        public String key() {
            // Returns the same fixed string for every image, whatever the display size.
            return "transformation desiredWidth";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.photobook_theme_detail);

        this.getIntent().getStringExtra("CoverSize");

        // The theme extra must be present, since the title and everything after it read fields of
        // this object.
        this.theme = (CalendarTheme) this.getIntent().getSerializableExtra("theme");
        this.position = Integer.valueOf(this.getIntent().getIntExtra("POS", 0));

        // Common ID Set
        findViewById(R.id.btnBack).setOnClickListener(this);

        TextView txtDetail = findViewById(R.id.txtTitle);
        txtDetail.setText(this.theme.themeName);
        findViewById(R.id.txtSize).setVisibility(View.GONE);
        findViewById(R.id.txtDetail).setVisibility(View.GONE);
        findViewById(R.id.txtWifidesc).setVisibility(View.GONE);

        ImageRequest imageRequest = ImageLoader.getInstance().load(this.theme.description);
        imageRequest.setTransformation(imageTransformation);
        imageRequest.into(findViewById(R.id.imgMain), null);

        findViewById(R.id.btn_DeleteTheme).setVisibility(View.GONE);

        // Labels the action button from sortOrder: 0 is the use state, 1, 3 and 5 get
        // download-related labels, and any other value keeps the layout's default text.
        if (this.theme.sortOrder == 0) {
            ((Button) findViewById(R.id.btnTheme)).setText("사용하기");
        } else if (this.theme.sortOrder == 1) {
            ((Button) findViewById(R.id.btnTheme)).setText("업데이트");
            ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        } else if (this.theme.sortOrder == 3) {
            ((Button) findViewById(R.id.btnTheme)).setText("다운로드");
            ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        } else if (this.theme.sortOrder == 5) {
            ((Button) findViewById(R.id.btnTheme)).setText("다운로드중");
            ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        }

        findViewById(R.id.btnTheme).setOnClickListener(this);
        findViewById(R.id.layoutDownload).setOnClickListener(this);

        webView = findViewById(R.id.webView);
        // JavaScript has to stay enabled because the injected onload script below is what resizes
        // the image to fit the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        // 스크롤바 없애기
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);

        // The page holds a single img tag pointing at theme.displayName.
        String replyStr = String.format("<img src='%s' />", theme.displayName);
        // On load the script takes the window's inner size, falling back to body or
        // documentElement sizes, and shrinks every image wider than that to the width minus 5 px,
        // scaling the height by the same ratio.
        String addScript = "<script type='text/javascript'> window.onload = function(){ var winW = 630, winH = 460; if (document.body && document.body.offsetWidth) { winW = document.body.offsetWidth; winH = document.body.offsetHeight;}if (document.compatMode=='CSS1Compat' &&document.documentElement &&document.documentElement.offsetWidth ) {winW = document.documentElement.offsetWidth; winH = document.documentElement.offsetHeight; }if (window.innerWidth && window.innerHeight) { winW = window.innerWidth; winH = window.innerHeight; } w=winW; for( var i = 0; i < document.images.length; i++ ) { var img = document.images[i]; if( img.width > w) { var het = Math.round( img.height * ( w/img.width ) ); img.height = het + 'px'; img.style.height = het + 'px'; var wid = w-5; img.width = wid + 'px'; img.style.width = wid + 'px'; img.style.display='block'; }; }} </script>";
        String reply = PathUtil.buildHtml(replyStr, addScript);
        // Using displayName as the base URL lets relative references in the generated HTML resolve
        // against that address.
        webView.loadDataWithBaseURL(this.theme.displayName, reply, "text/html", "utf8", this.theme.displayName);    // 서버 URL을 바라보게 하자

    }

    @Override
    public void onBackPressed() {
        // Back goes through exitScreen so that a running download triggers the same confirmation
        // as the on-screen back button.
        this.exitScreen();
    }

    @Override
    public void onClick(final View v) {

        if (v.getId() == R.id.btnBack) {

            this.exitScreen();

        } else if (v.getId() == R.id.btnTheme) {

            // sortOrder 0 means the theme is ready: the activity returns RESULT_OK with isuse=1 so
            // the caller applies it.
            if (this.theme.sortOrder == 0) {
                Intent intent = new Intent();
                intent.putExtra("theme", this.theme);
                intent.putExtra("POS", this.position);
                intent.putExtra("isuse", 1);
                this.setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (this.theme.sortOrder > 0 && this.theme.sortOrder < 5) {
                // Hiding the button while showing the download layout keeps the user from starting
                // another task from this screen.
                findViewById(R.id.btnTheme).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                downloadTask = new ThemeDownloadTask();
                // The progress bar must be set before execute, because onPreExecute and
                // onProgressUpdate use it directly.
                downloadTask.progressBar = findViewById(R.id.progressBar);
                downloadTask.execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final void exitScreen() {

        // While a download is counted as running, leaving requires confirmation; dismissing the
        // dialog without confirming keeps the screen open.
        if (this.downloadingCount > 0) {

            final Dialog cancel = new ConfirmDialog(this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");

            cancel.show();
            cancel.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {

                    if (((ConfirmDialog) dialog).confirmed) {
                        if (downloadTask != null) {
                            // Cancelling with interruption makes the isCancelled checks in
                            // doInBackground stop the loop at its next check.
                            downloadTask.cancel(true);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("theme", theme);
                        intent.putExtra("POS", position);
                        intent.putExtra("changed", changed);
                        // Both exit paths return RESULT_CANCELED; only the sortOrder 0 branch of
                        // onClick returns RESULT_OK.
                        setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                }
            });

        } else {
            Intent intent = new Intent();
            intent.putExtra("theme", this.theme);
            intent.putExtra("POS", this.position);
            intent.putExtra("changed", changed);
            this.setResult(Activity.RESULT_CANCELED, intent);
            this.finish();
        }
    }

    /**
     * Holds the current task so exitScreen can cancel it; onPostExecute clears it after a
     * completed download.
     */
    public ThemeDownloadTask downloadTask = null;

    /**
     * Downloads every page file of the theme in order: prolog pages, then cover pages, then the
     * months from the start up to the computed last month, with A and B pages for each.
     */
    public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void> {
        public ProgressBar progressBar;
        public int progress = 0;
        public boolean completed = false;

        @Override
        public void onPreExecute() {

            // Runs on the UI thread before doInBackground, so the screen counts as downloading
            // before any file work begins.
            ++downloadingCount;

            this.progressBar.setProgress(0);

            File file = new File(StoragePaths.calendarPath);

            if (!file.isDirectory()) {
                file.mkdir();
            }

            int year = CalendarConfig.startPage;
            int month = CalendarConfig.startMonth;

            int lastYear = CalendarConfig.endPage;
            // The last month is the end offset plus 14, folded into a year; e.g. endOffset 0 gives
            // 14, so one pass of the loop below makes lastYear endPage + 1 and lastMonth 2.
            int lastMonth = CalendarConfig.endOffset + 14;

            while (lastMonth > 12) {
                lastYear = lastYear + 1;
                lastMonth = lastMonth - 12;
            }

            // count month steps from the first page to the last one
            int monthcount = 0;
            // Counts month steps between start and end, so a range from month 11 to month 2 of the
            // next year gives 3; the loop only stops on an exact match, so the start must not lie
            // after the end.
            while (year != lastYear || month != lastMonth) {
                month = month + 1;
                if (month == 13) {
                    year = year + 1;
                    month = 1;
                }
                monthcount = monthcount + 1;
            }

            int totalSecondSize = CalendarConfig.prologPages.size();

            // The bar's maximum allows three units per counted month step plus one for each cover
            // and prolog page.
            int totalCount = monthcount * 3 + (CalendarConfig.coverPages.size() + totalSecondSize);

            this.progressBar.setMax(totalCount);
            this.progress = 0;
        }

        @Override
        public Void doInBackground(Void... params) {

            CalendarTheme destTheme = theme;

            // The local XML folder and its parents are created before any download writes into it.
            File file = new File(destTheme.getXmlPath());

            if (!file.isDirectory()) {
                file.mkdirs();
            }

            for (int second : CalendarConfig.prologPages) {
                // Cancellation is checked before and after each download, so a cancel takes effect
                // between files rather than inside one.
                if (this.isCancelled()) {
                    return null;
                }

                // Each page is fetched from the same file name under thumbPath and saved under the
                // theme's local XML path.
                String destXmlPath = destTheme.getXmlPath() + "epliog_" + second + ".xml";
                AppUtils.downloadFile(destTheme.thumbPath + "epliog_" + second + ".xml", destXmlPath);

                if (this.isCancelled()) {
                    return null;
                }

                // calendar ready
                PageLoader pageReader = new PageLoader(CalendarThemeDetailActivity.this, destTheme, destXmlPath);
                // Each downloaded file is passed straight to PageLoader.copyToLocal before the
                // next one is fetched.
                pageReader.copyToLocal();

                this.progress++;
                this.publishProgress(progress);
            }

            for (int second : CalendarConfig.coverPages) {
                if (this.isCancelled()) {
                    return null;
                }

                String destXmlPath = destTheme.getXmlPath() + "cover_" + second + ".xml";
                AppUtils.downloadFile(destTheme.thumbPath + "cover_" + second + ".xml", destXmlPath);

                if (this.isCancelled()) {
                    return null;
                }

                // calendar ready
                PageLoader pageReader = new PageLoader(CalendarThemeDetailActivity.this, destTheme, destXmlPath);
                pageReader.copyToLocal();

                this.progress++;
                this.publishProgress(progress);
            }

            int year = CalendarConfig.startPage;
            int month = CalendarConfig.startMonth;

            int lastYear = CalendarConfig.endPage;
            // The same end-month calculation as in onPreExecute, repeated here because that
            // method's locals are not shared with this one.
            int lastMonth = CalendarConfig.endOffset + 14;

            while (lastMonth > 12) {
                lastYear = lastYear + 1;
                lastMonth = lastMonth - 12;
            }

            while (true) {
                if (this.isCancelled()) {
                    return null;
                }

                // Month numbers are padded to two digits, so month 3 gives the remote name page_
                // followed by the year, 03 and A.xml.
                String dest = RowsAndBitmaps.appendFormatted("%02d", new Object[]{ month },
                        new StringBuilder().append(destTheme.getXmlPath()).append("page_").append(year), "A.xml");
                AppUtils.downloadFile(destTheme.thumbPath + "page_" + year + String.format("%02d", month) + "A.xml", dest);

                if (this.isCancelled()) {
                    return null;
                }

                PageLoader pageReader = new PageLoader(CalendarThemeDetailActivity.this, destTheme, dest);
                pageReader.copyToLocal();

                this.progress++;
                this.publishProgress(progress);

                if (this.isCancelled()) {
                    return null;
                }

                dest = RowsAndBitmaps.appendFormatted("%02d", new Object[]{ month },
                        new StringBuilder().append(destTheme.getXmlPath()).append("page_").append(year), "B.xml");
                AppUtils.downloadFile(destTheme.thumbPath + "page_" + year + String.format("%02d", month) + "B.xml", dest);

                if (this.isCancelled()) {
                    return null;
                }

                pageReader = new PageLoader(CalendarThemeDetailActivity.this, destTheme, dest);
                pageReader.copyToLocal();

                this.progress++;
                this.publishProgress(this.progress);

                // Only bundled themes get an extra page_off_ A page, and it is fetched from
                // getXmlUrl rather than thumbPath.
                if (destTheme.isBundledTheme()) {

                    if (this.isCancelled()) {
                        return null;
                    }

                    dest = RowsAndBitmaps.appendFormatted("%02d", new Object[]{ month },
                            new StringBuilder().append(destTheme.getXmlPath()).append("page_off_").append(year), "A.xml");
                    AppUtils.downloadFile(destTheme.getXmlUrl(CalendarThemeDetailActivity.this) + "page_off_" + year + String.format("%02d", month)
                            + "A.xml", dest);

                    if (this.isCancelled()) {
                        return null;
                    }

                    pageReader = new PageLoader(CalendarThemeDetailActivity.this, destTheme, dest);
                    pageReader.copyToLocal();
                }

                // The third progress step per month happens whether or not the bundled page was
                // fetched, so every month advances the bar by three.
                this.progress++;
                this.publishProgress(this.progress);

                // The end test comes after the month's files are handled, so the last month is
                // included; completed is set only here, never on an early return.
                if (year == lastYear && month == lastMonth) {
                    this.completed = true;
                    break;
                }

                // Month 13 wraps to January of the next year, matching the counting loop in
                // onPreExecute.
                month = month + 1;

                if (month == 13) {
                    year = year + 1;
                    month = 1;
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the value passed to publishProgress.
            this.progressBar.setProgress(progress[0]);
        }

        @Override
        public void onPostExecute(Void param) {
            // Only a fully completed run stores the theme and switches the button; in every case
            // the running count is decremented at the end.
            if (this.completed) {
                // Setting sortOrder to 0 makes the next tap on the action button return the theme
                // as chosen instead of downloading again.
                theme.sortOrder = 0;

                CalendarTheme destTheme = theme;
                String name = destTheme.themeName;
                String path = destTheme.packageName;
                String type = destTheme.category;
                int version = destTheme.mode;
                SQLiteOpenHelper themeDbHelper = new CalendarThemeDb.CalendarThemeDbHelper(CalendarThemeDetailActivity.this);

                SQLiteDatabase writableDb = themeDbHelper.getWritableDatabase();

                // Any existing row with the same path and type is deleted before the insert, so
                // each pair has at most one row.
                writableDb.delete("CAL_THEME_INFO", "path=? and type=?", new String[]{ path, type });
                ContentValues values = new ContentValues();
                values.put("name", name);
                // The path and the theme's mode, used as the version, are passed to
                // XmlValues.putPair together with the values being built.
                XmlValues.putPair(values, "path", path, version, "version");
                values.put("type", type);
                writableDb.insert("CAL_THEME_INFO", null, values);

                themeDbHelper.close();

                // The database write above happens even if the task was cancelled; only the screen
                // updates below are skipped.
                if (this.isCancelled()) {
                    return;
                }

                ((TextView) findViewById(R.id.btnTheme)).setText("사용하기");

                findViewById(R.id.btnTheme).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutDownload).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                // Marks the result as changed so exitScreen tells the caller that stored themes
                // were updated.
                changed = true;

                // Clearing the reference means a later exitScreen has no finished task to cancel.
                downloadTask = null;
            }

            --downloadingCount;
        }
    }
}
