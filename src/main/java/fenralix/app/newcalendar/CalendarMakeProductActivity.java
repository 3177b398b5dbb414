/*
 * Shows a loading screen while a calendar project is prepared for editing, then hands the project
 * to the next screen. onCreate reads the project from the intent. For a new project it also reads
 * the layout and the image URLs with their target paths. It then builds a face detector and starts
 * ProductBuildTask. The task downloads those images, picks the theme categories and designs that
 * match the product, checks a cart project for missing page files, fetches missing grid,
 * background and icon files, and stores face bounds on each photo. Counts published from the
 * background drive a progress bar that climbs one step at a time, and onPostExecute opens the
 * design update screen or the portrait or landscape editor.
 */
package fenralix.app.newcalendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.calendar.ui.CalendarProject;
import app.calendar.ui.LayoutItem;
import app.calendar.ui.MakeProductBackListener;
import app.calendar.ui.PhotoEdit;
import app.model.BookmarkStore;
import app.model.Bounds;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import common.LayoutInfo;
import util.PathUtil;

import gif.GifLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

public class CalendarMakeProductActivity extends FenralixBaseActivity {
    public static final int INITIAL_VALUE = 0;
    public LoadingView loadingView;
    public TextView updateNameView;
    public boolean fromCart = false;
    /**
     * Set by the background task when a cart project lacks one of its page files, and read in
     * onPostExecute to send the user to the update screen instead of the editor.
     */
    public boolean needsUpdate = false;

    public CalendarProject calendar;
    public LayoutInfo layout;
    /**
     * urlList and filePathList pair by index: URL i is downloaded to path i. Both are read from
     * the intent only for a new project, so for a cart project they stay empty.
     */
    public ArrayList<String> urlList = new ArrayList<String>();
    public ArrayList<String> filePathList = new ArrayList<String>();
    /**
     * categories and designsByCategory are parallel lists: entry i of designsByCategory holds the
     * designs whose previewFile equals the name of entry i of categories. Both are cleared and
     * refilled in doInBackground and then passed to the editor.
     */
    public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
    public ArrayList<ArrayList<CalendarTheme>> designsByCategory = new ArrayList<ArrayList<CalendarTheme>>();
    public ca.FaceDetector detector;
    private ProductBuildTask buildTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The project must be present: its cardType is read right away for the background choice
        // and again all through the task.
        calendar = (CalendarProject) getIntent().getSerializableExtra("Calendar");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        fromCart = getIntent().getBooleanExtra("fromcart", false);
        if (fromCart == false) {
            // For a cart project these extras are not read, and the layout stays null and is never
            // put on the next intent.
            layout =  (LayoutInfo) getIntent().getSerializableExtra("Layout");
            urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        }

        if (PageRenderer.orientationName(calendar.cardType).equals("portrait") == true) {
            findViewById(R.id.layoutTotal).setBackgroundResource(R.drawable.design_update_background);
        }
        else {
            findViewById(R.id.layoutTotal).setBackgroundResource(R.drawable.make_product_background);
        }

        updateNameView = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);

        GifLoader.load(findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");

        findViewById(R.id.imClose).setOnClickListener(new MakeProductBackListener(this, 0));
        // The detector is built once here and reused for every photo the task scans.
        ca.FaceDetector.Builder builder = new ca.FaceDetector.Builder(CalendarMakeProductActivity.this);
        builder.trackingEnabled = false;
        builder.setMode(0);
        builder.setLandmarkType(1);
        detector = builder.build();

        // Started last, after the views are found, because onPreExecute and every progress update
        // write to loadingView and updateNameView.
        buildTask = new ProductBuildTask();
        buildTask.execute();
    }

    @Override
    public void onBackPressed() {
        LabeledConfirmDialog dialog = new LabeledConfirmDialog(this,
                "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?",
                "예",
                "아니오"
                );
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((LabeledConfirmDialog) dialog).confirmed) {
                    // cancel(false) does not interrupt the thread. AsyncTask skips onPostExecute
                    // for a cancelled task, so only the navigation below runs, and the tick
                    // handler stops reposting once isCancelled is true.
                    if (buildTask != null) buildTask.cancel(false);
                    Intent intent = new Intent(CalendarMakeProductActivity.this, CalendarDesignSelectActivity.class);
                    intent.putExtra("Product", calendar.cardType);
                    startActivity(intent);
                    finish();
                    CalendarMakeProductActivity.this.overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    private class ProductBuildTask extends AsyncTask<Void, Integer, Void> {
        /**
         * done counts steps in the current phase, percent is the target shown on the bar, and
         * progress is the value on screen, which the tick handler moves toward percent.
         */
        int urlTotal = 0;
        int done = 0;
        int progress = 0;
        int percent = 0;

        /**
         * Both handlers are built when the task object is built in onCreate on the main thread, so
         * their callbacks run on that thread even when doInBackground sends them messages.
         */
        final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0)
                    loadingView.setProgress(progress);
                return true;
            }
        });

        final Handler tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each tick moves the shown progress up by one and never past percent, so jumps in
                // percent animate smoothly. The handler reposts itself every 10 ms until the task
                // is cancelled or finished.
                if (progress < percent) {
                    progress++;
                    progressHandler.sendEmptyMessage(0);
                }
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED)
                    tickHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        });

        @Override
        protected void onPreExecute() {
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Starts the tick loop. From here on it reposts itself every 10 ms until the task
            // finishes or is cancelled.
            tickHandler.sendEmptyMessageDelayed(0, 3);

            // Only a new project with URLs downloads images here. isCancelled is checked before
            // each download, so a cancel stops the work between files.
            if (fromCart == false && urlList.size() > 0) {
                urlTotal = filePathList.size();
                progress = 0;
                done = 0;
                for (int i = 0; i < urlTotal; i++) {
                    publishProgress(0, ++done, urlTotal);
                    if (isCancelled()) return null;
                    AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                }
            }

            CalendarConfigLoader configLoader = new CalendarConfigLoader(CalendarMakeProductActivity.this);
            // Cleared first so the lists hold only what this run finds.
            designsByCategory.clear();
            categories.clear();
            for (LayoutItem category: configLoader.themeCategories) {
                // A category is kept when its calType contains the cover name for this product's
                // cardType.
                if (category.calType.contains(PageRenderer.getCoverName(calendar.cardType)))
                    categories.add(category);
            }

            for (LayoutItem category: categories) {
                ArrayList<CalendarTheme> designs = new ArrayList<CalendarTheme>();
                for (CalendarTheme theme: configLoader.products) {
                    if (category.name.equals(theme.previewFile) && theme.colorName.contains(PageRenderer.getCoverName(calendar.cardType))) {
                        // take the layer value that matches this product's size code
                        for (CalendarTheme.CalendarThemeLayer layer: theme.layers) {
                            // The size code is picked by cardType minus 21, so cardType 23 reads
                            // entry 2. If several layers match, the last one sets fontName. If
                            // none match, fontName keeps its value. The theme object is changed in
                            // place.
                            if (StoragePaths.woodPaperSizeCodes[calendar.cardType - 21].equals(layer.key))
                                theme.fontName = layer.value;
                        }
                        designs.add(theme);
                    }
                }
                designsByCategory.add(designs);
            }

            String backgroundPath = StoragePaths.calendarBackgroundPath;
            String layoutPath = StoragePaths.calendarLayoutPath;
            String iconPath = StoragePaths.calendarIconPath;
            String gridPath = StoragePaths.calendarGridPath;

            // a cart project needs its design updated if any of its page resources is missing
            if (fromCart == true) {
                // Each page is checked in order: background (caption), then layout (frameName),
                // then grid (tag). The first missing file sets needsUpdate and stops the scan.
                for (int i = 0; i < calendar.pages.size(); i++) {
                    if (new File(PathUtil.join(backgroundPath,calendar.pages.get(i).caption)).exists() == false) {
                        needsUpdate = true;
                        break;
                    } else if (new File(PathUtil.join(layoutPath,calendar.pages.get(i).frameName)).exists() == false) {
                        needsUpdate = true;
                        break;
                    } else {
                        // An empty tag means the page has no grid file to check.
                        if (calendar.pages.get(i).tag.isEmpty()) continue;
                        if (new File(PathUtil.join(gridPath,calendar.pages.get(i).tag)).exists() == false) {
                            needsUpdate = true;
                            break;
                        }
                    }
                }

                // Returning early skips every download and the face scan, and onPostExecute then
                // opens the update screen.
                if (needsUpdate == true) return null;
            }

            PageRenderer.ensureDirectory(gridPath);
            
            // Each phase resets the counters, so the bar starts again from zero for every phase.
            progress = 0;
            done = 0;
            int numIcons = calendar.settings.pages.size();
            for (int i = 0; i < calendar.settings.pages.size(); i++) {
                String filename = calendar.settings.pages.get(i).previewFile;  // the design page's grid file (grid_xml), which the pages read from the grid folder
                File fileGrid = new File(PathUtil.join(gridPath, filename));
                // An empty previewFile means there is no grid to fetch, but the step is still
                // counted so done reaches numIcons.
                if (filename.equals("") == false && fileGrid.exists() == false) {
                    AppUtils.getServerUrl(CalendarMakeProductActivity.this);
                    DownloadAndMeasure.download(gridPath, filename, "https://app100.fenralix.co.kr/download/2018_carlendar_s2/grid/" + filename);
                }
                publishProgress(2, ++done, numIcons);
            }

            // The built pages are kept in CalendarEditActivity's static field and are not put on
            // the intent. The flag is true only for a new project.
            CalendarEditActivity.pages = calendar.buildPages(CalendarMakeProductActivity.this, fromCart == false);
            Vector<CalendarPage> pages = CalendarEditActivity.pages;

            PageRenderer.ensureDirectory(backgroundPath);
            PageRenderer.ensureDirectory(layoutPath);
            PageRenderer.ensureDirectory(iconPath);
            
            progress = 0;
            done = 0;
            File fileBg, fileIcon, fileGrid;
            // One step per page plus one per overlay icon, icon and photo. Two pages with 1
            // overlay, 2 icons and 3 photos each give 2 + 12 = 14.
            int total = pages.size();
            for (int i = 0; i < pages.size(); i++) {
                CalendarPage page = pages.get(i);
                total += page.overlayIcons.size() + page.icons.size() + page.photos.size();
            }

            for (int i = 0; i < pages.size(); i++) {
                CalendarPage page = pages.get(i);
                String filename = page.getBackgroundFilename();
                fileBg = new File(PathUtil.join(backgroundPath, filename));
                if (fileBg.exists() == false) {
                    AppUtils.getServerUrl(CalendarMakeProductActivity.this);
                    DownloadAndMeasure.download(backgroundPath, filename, "https://app100.fenralix.co.kr/download/2018_carlendar_s2/background/" + filename);
                }
                // The step is counted whether or not a download was needed, so done ends equal to
                // total.
                publishProgress(1, ++done, total);

                for (int k = 0; k < page.overlayIcons.size(); k++) {
                    filename = page.overlayIcons.get(k).fileName;
                    fileIcon = new File(PathUtil.join(iconPath, filename));
                    if (fileIcon.exists() == false) {
                        AppUtils.getServerUrl(CalendarMakeProductActivity.this);
                        DownloadAndMeasure.download(iconPath, filename, "https://app100.fenralix.co.kr/download/2018_carlendar_s2/icon/" + filename);
                    }
                    publishProgress(2, ++done, total);
                }

                for (int k = 0; k < page.icons.size(); k++) {
                    filename = page.icons.get(k).fileName;
                    fileGrid = new File(PathUtil.join(gridPath, filename));
                    if (fileGrid.exists() == false) {
                        AppUtils.getServerUrl(CalendarMakeProductActivity.this);
                        DownloadAndMeasure.download(gridPath, filename, "https://app100.fenralix.co.kr/download/2018_carlendar_s2/grid/" + filename);
                    }
                    publishProgress(3, ++done, total);
                }

                for (int k = 0; k < page.photos.size(); k++) {
                    PhotoEdit photo = page.photos.get(k);

                    // A photo with no object or no file path is counted as done but gets no face
                    // scan.
                    if (photo == null)
                        publishProgress(4, ++done, total);

                    else if (photo.filePath == null)
                        publishProgress(4, ++done, total);

                    else if (photo.filePath.isEmpty())
                        publishProgress(4, ++done, total);

                    else {
                        // The photo is loaded with its EXIF rotation applied, so face positions
                        // come back in the rotated bitmap's coordinates.
                        Bitmap bmp = AppUtils.loadBitmapRotated(photo.filePath, 512, photo.exifRotation);
                        aa.Frame frame = new aa.Frame(null);
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        frame.bitmap = bmp;
                        frame.metadata.width = w;
                        frame.metadata.height = h;
                        SparseArray<ca.Face> items = detector.detect(frame);
                        
                        int iw, ih;
                        // For 0 or 180 degrees the stored size already matches the rotated bitmap.
                        // For 90 or 270 the sides swap: a 4000x3000 image turned 90 degrees gives
                        // iw 3000 and ih 4000.
                        if (photo.exifRotation % 180 == 0) {
                            iw = photo.imageWidth;
                            ih = photo.imageHeight;
                        } else {
                            iw = photo.imageHeight;
                            ih = photo.imageWidth;
                        }
                        // Scale from bitmap coordinates back to the full image. If the bitmap is
                        // 512 wide and iw is 2048, conv is 4, so a face at x 50 is stored at 200.
                        float conv = (float) iw / bmp.getWidth();
                        
                        if (items.size() > 0) {
                            float l, t, bw, bh;
                            // The full image size is stored in history.left and history.top before
                            // the face bounds are added.
                            photo.history.left = iw;
                            photo.history.top = ih;
                            for (int item = 0; item < items.size(); item++) {
                                ca.Face face = items.valueAt(item);
                                l = face.getPosition().x * conv;
                                t = face.getPosition().y * conv;
                                bw = face.width * conv;
                                bh = face.height * conv;
                                // Only the left and top edges are clamped to 0. Width and height
                                // are kept as scaled.
                                if (l < 0) l = 0;
                                if (t < 0) t = 0;
                                photo.history.items.add(new Bounds(l, t, bw, bh));
                            }
                            page.photos.set(k, photo);
                        }
                        publishProgress(4, ++done, total);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String what;
            switch (values[0]) {
                case 0:  what = "SNS이미지를 다운받고 있습니다."; break;
                default: what = "회원님만의 상품을 만들고 있습니다."; break;
            }
            // Integer math truncates the result: step 1 of 3 gives 33, and step 3 of 12 gives 25.
            // The first value only chooses the label: 0 shows the image download message, and any
            // other value shows the build message.
            percent = values[1] * 100 / values[2];
            updateNameView.setText(what + " " + values[1] + "/" + values[2]);
            // Pushes the current progress to the bar at once. The tick handler then moves it up
            // one step at a time toward the new percent.
            progressHandler.sendEmptyMessage(0);
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent;
            if (needsUpdate) {
                intent = new Intent(CalendarMakeProductActivity.this, CalendarDesignUpdateActivity.class);
                intent.putExtra("fromcart", true);
                intent.putExtra("Calendar", calendar);
            } else {
                // Fills the bar completely, because the ticking may still be below the last
                // percent when the task ends.
                loadingView.setProgress(loadingView.max);

                // The same orientation test as the background choice in onCreate picks the
                // portrait or landscape editor.
                if (PageRenderer.orientationName(calendar.cardType).equals("portrait") == true)
                    intent = new Intent(CalendarMakeProductActivity.this, CalendarEditActivity.class);
                else
                    intent = new Intent(CalendarMakeProductActivity.this, CalendarEditLandscapeActivity.class);

                intent.putExtra("Calendar", calendar);
                intent.putExtra("fromcart", fromCart);
                intent.putExtra("Category",categories);
                intent.putExtra("DesignByCategory",designsByCategory);

                // Only a new project carries a layout. For a cart project the field is null.
                if (fromCart == false) {
                    intent.putExtra("Layout", layout);
                }
            }

            startActivity(intent);
            finish();
            CalendarMakeProductActivity.this.overridePendingTransition(0, 0);
        }
    }
}
