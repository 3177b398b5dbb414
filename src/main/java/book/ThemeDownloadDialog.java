/*
 * Modal dialog that downloads the files of one photo book theme and then records the theme in the
 * local database. onCreate shows the description and starts a DownloadTask. On a background
 * thread, the task finds the theme's ThemeEntry in the loaded skin sets, creates local folders,
 * and fetches an xml file and a thumbnail for each photo in the entry while reporting percent
 * progress. Only a run that completes every photo marks the task done, and only a done task saves
 * the theme.
 */
package book;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cart.InstagramBookDb;
import app.cydavo.PageData;
import app.render.PageRenderer;
import app.render.StoragePaths;
import util.PathUtil;

import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.instagrambook.InstagramBookThemeMainActivity;

public class ThemeDownloadDialog extends Dialog {
    public Context context;
    public DownloadTask downloadTask;
    public String description = "";
    public int themeId;
    public ThemeInfo theme = null;

    public class DownloadTask extends AsyncTask {
        public ThemeEntry entry;
        public ProgressBar progressBar;
        public int progress = 0;
        public boolean done = false;
        public ArrayList<ThemeEntry> entries = new ArrayList();

        @Override
        public Object doInBackground(Object[] backgroundArg) {
            // The lookup key joins the theme type, the cover type code for themeId and the theme
            // path with "^". Example: type T, code C and path P give "T^C^P". The first entry with
            // an equal key is used.
            ThemeCatalog catalog = new ThemeCatalog(context, themeId);
            String themeType = theme.type;
            entries = catalog.loadSkinSets(context);
            String findKey = theme.type + "^" + PageRenderer.getCoverTypeCode2(themeId) + "^" + theme.path;
            entry = null;
            for (int index = 0; index < entries.size(); index++) {
                if (findKey.equals(entries.get(index).key)) {
                    entry = entries.get(index);
                    break;
                }
            }
            // If no entry matched, nothing is fetched and done stays false.
            if (entry == null) {
                return null;
            }
            // With 5 pages, length is 10.
            int length = entry.photos.size() * 2;
            // The local xml and sample folder paths are both derived from
            // StoragePaths.instagramPath, theme.path and a fixed suffix.
            String xmlPath = androidx.fragment.app.CartAndText.append(new StringBuilder().append(StoragePaths.instagramPath), theme.path, "/xml/");
            String thumbPath = androidx.fragment.app.CartAndText.append(new StringBuilder().append(StoragePaths.instagramPath), theme.path, "/sample/");
            // The theme folder is created before its two subfolders.
            PageRenderer.ensureDirectory(StoragePaths.instagramPath + theme.path);
            PageRenderer.ensureDirectory(xmlPath);
            PageRenderer.ensureDirectory(thumbPath);

            for (PageData photo : entry.photos) {
                // Each photo's xml is fetched from the base URL under theme.path/xml/ and saved
                // under its tag.
                String xmlFileUrl = InstagramBookThemeMainActivity._baseUrl + theme.path + "/xml/" + photo.tag;
                PathUtil.downloadTo(android.support.v4.media.TextAndTotals.newBuilder(xmlPath), photo.tag, xmlFileUrl);
                this.progress++;
                // Integer division rounds down. Example: with 3 photos, length is 6, the first
                // file reports 100/6 = 16 and the sixth reports 600/6 = 100. With no photos, the
                // loop never runs, so there is no division by zero and done becomes true.
                publishProgress(new Integer[]{Integer.valueOf((this.progress * 100) / length)});
                // The thumbnail comes from the remote /thumb/ folder but is stored in the local
                // sample folder, under the photo's description as its file name.
                String thumbUrl = InstagramBookThemeMainActivity._baseUrl + theme.path + "/thumb/" + photo.description;
                PathUtil.downloadTo(android.support.v4.media.TextAndTotals.newBuilder(thumbPath), photo.description, thumbUrl);
                this.progress++;
                publishProgress(new Integer[]{Integer.valueOf((this.progress * 100) / length)});
                // Cancellation is checked only after both files of a photo, so a cancelled run
                // stops at a photo boundary and leaves done false.
                if (isCancelled()) {
                    return null;
                }
            }
            this.done = true;
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // After cancel(), AsyncTask calls onCancelled instead of this method, so a cancelled
            // download never saves the theme.
            if (this.done) {
                ThemeInfo theme = ThemeDownloadDialog.this.theme;
                theme.columns = 0;
                theme.order = 1;
                // The database is opened before the save, and its helper is closed afterwards.
                InstagramBookDb book = new InstagramBookDb(ThemeDownloadDialog.this.context);
                book.open();
                book.saveTheme(ThemeDownloadDialog.this.theme);
                book.dbHelper.close();
            }
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            this.progressBar.setProgress(((Integer[]) values)[0].intValue());
        }

        @Override
        public void onPreExecute() {
            this.progressBar.setProgress(0);
            this.progressBar.setMax(100);
        }
    }

    public ThemeDownloadDialog(Context context, int themeId, ThemeInfo theme, String description) {
        super(context);
        this.context = context;
        this.themeId = themeId;
        this.theme = theme;
        this.description = description;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Removes the title bar; it has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside the dialog does not close it; only the close button cancels the task.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_theme_download);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel(true) also interrupts the background thread while a download is running.
                downloadTask.cancel(true);
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.txtDesc)).setText(this.description);
        this.downloadTask = new DownloadTask();
        // The bar must be assigned before execute, because onPreExecute and onProgressUpdate use
        // it.
        this.downloadTask.progressBar = findViewById(R.id.progressBar);
        this.downloadTask.execute(new Void[0]);
    }
}
