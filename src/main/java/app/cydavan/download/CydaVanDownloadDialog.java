/*
 * Shows an update dialog that, once confirmed, downloads a case XML, backgrounds and icons for
 * each pairing of loaded resource item and product type, then records the item list in
 * preferences. onCreate fills the three lists and wires the buttons. The confirm button starts
 * DownloadProgressTask, whose onPostExecute starts DownloadFinishTask. That second task repeats
 * the pass, fetching only files that are missing or empty, then saves and closes the dialog. Both
 * tasks share downloadedCount and downloadsComplete with the dialog, and the percent text reaches
 * the screen through PercentUpdater posting to the first task's handler.
 */
package app.cydavan.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.TextAndTotals;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;

import app.text.TextFormatter;

import com.google.firebase.DisplayHelpers;

import app.catalog3.CydaVanManager;
import app.model.BookData;
import app.model.ProductItem;
import app.model.ResourceItem;
import app.render.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

public class CydaVanDownloadDialog extends Dialog {

    public ProgressBar progressBar;
    /**
     * Set on confirm to item count times type count, the number of progress steps, and used as the
     * divisor for the percent.
     */
    public int totalProgress;
    /**
     * Becomes true only in the finish task's post step, just before dismissing; closing through
     * the close button leaves it false.
     */
    public boolean updateSaved = false;
    /**
     * Advanced once per item/type pair by each task; DownloadFinishTask continues from the value
     * the first task left rather than from zero.
     */
    public int downloadedCount = 0;
    public String message = "폰케이스 서비스를\n업데이트 합니다.";
    /**
     * A task sets this only when its loops ran to the end without returning early on cancellation.
     */
    public boolean downloadsComplete = false;
    public Context context;

    public CydaVanDownloadDialog(Context ctx) {
        super(ctx);
        context = ctx;
    }

    /**
     * Linear scan with equals against each stored string, stopping at the first match; an empty
     * list gives false. Used to skip background and icon file names already handled earlier in the
     * same pass.
     */
    public boolean containsItem(ArrayList<String> items, String find) {
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(find)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_cydavan_download);
        // The lists are filled here, so the confirm handler's step total and the size label below
        // depend on this running first.
        caseItems.addAll(CydaVanManager.loadThemes(context, 1));
        caseTypes.addAll(CydaVanManager.loadCase9Items(context, 1));
        extraItems.addAll(CydaVanManager.loadImageItems(context));
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View view) {
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // For example, 4 types and 3 items give 12 steps, matching one publishProgress per
                // pair. If either list is empty this is 0, but then no progress is published, so
                // the percent division never runs.
                totalProgress = caseTypes.size() * caseItems.size();
                progressBar.setMax(totalProgress);
                // Runs on the shared thread pool rather than AsyncTask's default serial executor.
                new DownloadProgressTask().executeOnExecutor(
                        DownloadProgressTask.THREAD_POOL_EXECUTOR);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Sums each item's size string; a value that fails to parse is skipped, so it counts as
        // zero.
        float totalSize = 0;
        for (ResourceItem item : caseItems) {
            try {
                totalSize += Float.parseFloat(item.size);
            } catch (Exception e) {
            }
        }
        // The shown size is the sum times 0.7, e.g. sizes "10" and "5" give 15 × 0.7 = 10.5,
        // formatted with the #,###.# pattern.
        DecimalFormat format = TextFormatter.showWithFormat(findViewById(R.id.txtFontName), message, "#,###.#");
        ((TextView) findViewById(R.id.txtFontSize)).setText(
                DisplayHelpers.appendFormatted(format, totalSize * 0.7f, TextAndTotals.newBuilder("다운로드 사이즈 - "), "MB"));

        // The download area stays hidden until confirm swaps it in for the buttons.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    public ArrayList<ResourceItem> caseItems = new ArrayList<ResourceItem>();
    public ArrayList<ProductItem> caseTypes = new ArrayList<ProductItem>();
    public ArrayList<CacheEntry> extraItems = new ArrayList<CacheEntry>();

    /**
     * First pass: downloads every file with no existence check, reporting one progress step per
     * item/type pair.
     */
    public class DownloadProgressTask extends AsyncTask<Void, Integer, Void> {
        public float percent;
        /**
         * Created along with the task, which the confirm handler builds on the UI thread, so
         * posted work runs on that thread.
         */
        public Handler handler = new Handler();
        // enclosing dialog, used by PercentUpdater to reach the percent label
        public final CydaVanDownloadDialog dialog = CydaVanDownloadDialog.this;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... v) {
            /**
             * 디자인 다운로드 및 처리 *
             */
            ArrayList<String> downloadedItems = new ArrayList<String>();
            // downloadedItems lives for the whole pass, so a background or icon file name already
            // met under an earlier pair is not fetched again.
            for (ResourceItem item : caseItems) {
                for (ProductItem desc : caseTypes) {
                    /**
                     * 케이스xml 다운로드 *
                     */
                    AppUtils.getServerUrl(context);
                    // The XML URL joins the download base, the item's path, the type's size and
                    // the item id into one .xml name.
                    String url = String.format("%s%s%s%s%s%s%s", "https://server.example//download/mobilecover_s2/",
                            item.path, "/xml/", desc.size, "_", item.itemId, ".xml");
                    String file = CydaVanManager.getCase9FilePath(desc.size, item.itemId);
                    AppUtils.downloadFile(url, file);

                    /**
                     * 케이스 배경 다운로드 *
                     */
                    BookData bookData = new BookData(desc.size, item.itemId);
                    for (BookData.BookBackground background : bookData.backgrounds) {
                        if (containsItem(downloadedItems, background.fileName)) {
                            continue;
                        }
                        StringBuilder builder = CartAndText.addAndNewBuilder(downloadedItems, background.fileName);
                        // The server prefix and download path go into the builder before the item
                        // path and file name are appended.
                        UrlAndDownload.appendTwo(context, builder, "https://server.example/", "/download/mobilecover_s2/");
                        url = builder.append(item.path).append("/background/")
                                .append(background.fileName).toString();
                        AppUtils.downloadFile(url, background.getFullPath());
                    }

                    /**
                     * 케이스 아이콘 다운로드 *
                     */
                    for (BookData.BookIcon icon : bookData.icons) {
                        if (containsItem(downloadedItems, icon.fileName)) {
                            continue;
                        }
                        StringBuilder builder = CartAndText.addAndNewBuilder(downloadedItems, icon.fileName);
                        UrlAndDownload.appendTwo(context, builder, "https://server.example/", "/download/mobilecover_s2/");
                        // Icons are fetched from the same background folder as the backgrounds.
                        url = builder.append(item.path).append("/background/")
                                .append(icon.fileName).toString();
                        AppUtils.downloadFile(url, icon.getFullPath());
                    }

                    // Pre-increment, so the first pair reports 1 and the last pair of this pass
                    // reports totalProgress.
                    publishProgress(++downloadedCount);
                }
                // Cancellation is checked only after all types of one item are done, so a cancel
                // takes effect at item boundaries.
                if (isCancelled()) {
                    return null;
                }
            }

            downloadsComplete = true;
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            // Computed in float: step 3 of 12 gives 300 / 12 = 25.0.
            percent = (values[0].intValue() * 100.0f) / totalProgress;
            // Each update starts a new thread whose only work is to post the label change back
            // through this task's handler.
            new Thread(new PercentUpdater(this)).start();
        }

        /**
         * Runs on the UI thread once the first pass finishes; the second pass goes through the
         * default serial executor.
         */
        @Override
        public void onPostExecute(Void result) {
            /**
             * 다운로드 완료 업데이트 정보 기록 *
             */
            new DownloadFinishTask().execute();
        }
    }

    /**
     * Second pass over the same pairs: builds the same URLs but downloads a file only when it is
     * missing or empty, then saves the item list and closes the dialog.
     */
    public class DownloadFinishTask extends AsyncTask<Void, Integer, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... v) {
            ArrayList<String> downloadedItems = new ArrayList<String>();
            for (ResourceItem item : caseItems) {
                for (ProductItem desc : caseTypes) {
                    /**
                     * 케이스xml 다운로드 *
                     */
                    AppUtils.getServerUrl(context);
                    String url = String.format("%s%s%s%s%s%s%s", "https://server.example//download/mobilecover_s2/",
                            item.path, "/xml/", desc.size, "_", item.itemId, ".xml");
                    String file = CydaVanManager.getCase9FilePath(desc.size, item.itemId);
                    File f = new File(file);
                    // Download when the file is missing or its length is zero.
                    if (!f.exists() || f.length() == 0) {
                        AppUtils.downloadFile(url, file);
                    }

                    /**
                     * 케이스 배경 다운로드 *
                     */
                    BookData bookData = new BookData(desc.size, item.itemId);
                    for (BookData.BookBackground background : bookData.backgrounds) {
                        if (containsItem(downloadedItems, background.fileName)) {
                            continue;
                        }
                        StringBuilder builder = CartAndText.addAndNewBuilder(downloadedItems, background.fileName);
                        UrlAndDownload.appendTwo(context, builder, "https://server.example/", "/download/mobilecover_s2/");
                        url = builder.append(item.path).append("/background/")
                                .append(background.fileName).toString();

                        file = background.getFullPath();
                        f = new File(file);
                        if (!f.exists() || f.length() == 0) {
                            AppUtils.downloadFile(url, file);
                        }
                    }

                    /**
                     * 케이스 아이콘 다운로드 *
                     */
                    for (BookData.BookIcon icon : bookData.icons) {
                        if (containsItem(downloadedItems, icon.fileName)) {
                            continue;
                        }
                        StringBuilder builder = CartAndText.addAndNewBuilder(downloadedItems, icon.fileName);
                        UrlAndDownload.appendTwo(context, builder, "https://server.example/", "/download/mobilecover_s2/");
                        url = builder.append(item.path).append("/background/")
                                .append(icon.fileName).toString();
                        file = icon.getFullPath();
                        f = new File(file);
                        if (!f.exists() || f.length() == 0) {
                            AppUtils.downloadFile(url, file);
                        }
                    }
                    // Keeps advancing the shared counter from the first pass's final value.
                    publishProgress(++downloadedCount);
                }
                if (isCancelled()) {
                    return null;
                }
            }
            downloadsComplete = true;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Only a pass that ran to completion saves and closes; otherwise the dialog stays
            // open.
            if (downloadsComplete) {

                /**
                 * 다운로드된 모든 항목을 저장함 *
                 */
                JSONArray arBookIds = new JSONArray();
                for (ResourceItem item : caseItems) {
                    // An item whose put throws is dropped from the array instead of stopping the
                    // loop.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", item.itemId);
                        obj.put("name", item.itemName);
                        obj.put("path", item.path);
                        obj.put("size", item.size);
                        obj.put("version", item.version);
                        obj.put("hot", item.hot);
                        obj.put("desc", item.description);
                        obj.put("type", item.type);
                        arBookIds.put(obj);
                    } catch (Exception e) {
                    }
                }
                // Preferences are written only when every item was serialized; if any was dropped,
                // the stored version and list stay as they were, though updateSaved is still set
                // and the dialog still closes.
                if (caseItems.size() == arBookIds.length()) {
                    AppUtils.setPrefInt(context, "PHONE_CASE9_VERSION", CydaVanManager.version);
                    AppUtils.setPrefString(context, "UPDATED_CASE9_HARD_LIST", arBookIds.toString());
                }
                updateSaved = true;
                dismiss();
            }
        }
    }
}
