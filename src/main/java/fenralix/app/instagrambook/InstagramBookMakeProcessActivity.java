/*
 * onCreate reads the chosen photos and book settings from the intent, and starts MakeTask only
 * when there is at least one photo. The task looks up the user name with the saved Instagram token
 * and downloads missing photos while reporting progress. It then builds the InstagramBook and
 * hands it to InstagramBookCoverActivity in onPostExecute. Pressing back cancels the task and
 * closes the screen, and nothing is opened after a cancel.
 */
package fenralix.app.instagrambook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.util.ArrayList;

import app.model.EntryList;
import app.printsquare.GraphApiClient;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import book.ImageItem;
import book.PageData;
import book.ThemeEntry;
import book.ThemeInfo;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import http.RequestParam;

/**
 * Makes an Instagram book from the chosen posts: reads the account's user name, downloads each
 * photo into the Instagram folder, fills the book's item slots (0 cover, 1 intro, 2 to 25 the
 * grid, 26 on one per photo, then the closing page) and opens the cover screen with the book.
 */
public class InstagramBookMakeProcessActivity extends FenralixBaseActivity {

    public ArrayList<EntryList.ListEntry> photos = new ArrayList<>();
    public String startDate = "", endDate = "";
    public ThemeInfo themeInfo;
    public ThemeEntry configInfo;
    public boolean showComment;
    public int coverId;
    public InstagramBook book = new InstagramBook();
    public MakeTask makeTask;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instabook_make_process);
        Intent intent = getIntent();
        Object list = intent.getSerializableExtra("photo_List");
        // If the extra is missing or is not an ArrayList, photos stays empty and the screen closes
        // below without starting the task.
        if (list instanceof ArrayList) photos = (ArrayList<EntryList.ListEntry>) list;
        startDate = intent.getStringExtra("StartDate");
        endDate = intent.getStringExtra("EndDate");
        themeInfo = (ThemeInfo) intent.getSerializableExtra("themeInfo");
        configInfo = (ThemeEntry) intent.getSerializableExtra("configInfo");
        showComment = intent.getBooleanExtra("comment", false);
        // Defaults to 1 and is stored as the book's pageSize.
        coverId = intent.getIntExtra("Cover", 1);
        if (photos.isEmpty()) {
            finish();
            return;
        }
        makeTask = new MakeTask();
        makeTask.execute();
    }

    @Override
    public void onBackPressed() {
        // cancel(true) makes isCancelled() true, which the download loop checks before each photo.
        // A cancelled AsyncTask never reaches onPostExecute.
        if (makeTask != null) makeTask.cancel(true);
        finish();
        overridePendingTransition(0, 0);
    }

    public class MakeTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            ((TextView) findViewById(R.id.txtLoading)).setText("인스타그램 사진을 가져오는 중입니다");
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            // Any failure in this lookup is only printed. The book then keeps its default cover
            // name and path, and the downloads still run.
            String session = prefs.getString("account_instagram_session", "");
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("fields", "id,username"));
                String response = new GraphApiClient(session).request("GET", "/me", params);
                if (response != null && !response.equals("")) {
                    JSONObject me = (JSONObject) new JSONTokener(response).nextValue();
                    if (me.has("username")) {
                        book.cover.name = me.getString("username");
                        book.cover.path = me.getString("username");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String folder = StoragePaths.instagramPath + "photo/";
            PageRenderer.ensureDirectory(folder);
            ArrayList<PageData> photoItems = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                if (isCancelled()) return false;
                EntryList.ListEntry entry = photos.get(i);
                String localPath = folder + entry.label;
                // A file already in the folder under the same label is reused, so entries that
                // share a label share one download.
                if (!new File(localPath).exists()) {
                    AppUtils.downloadToFile(entry.description, localPath);
                }
                PageData item = new PageData();
                item.id = i;
                item.filePath = localPath;
                item.label = entry.label;
                item.width = entry.width;
                item.height = entry.height;
                photoItems.add(item);
                ImageItem image = new ImageItem();
                // The caption is used only when comments are on and the entry has a title.
                // Otherwise it is empty.
                image.name = showComment && entry.title != null ? entry.title : "";
                image.path = localPath;
                book.cover.images.add(image);
                // Reported as done and total. onProgressUpdate turns this into a percentage with
                // integer division, so 3 of 12 shows 25.
                publishProgress(i + 1, photos.size());
            }

            // count is at least 1, because onCreate finishes on an empty list. The item list ends
            // up count + 27 long. With 5 photos: two copies of photo 0, then 24 photos taken as i
            // % 5 (0 to 4, repeated), then all 5, then photo 4, for 32 items in all.
            int count = photoItems.size();
            book.items.add(photoItems.get(0));
            book.items.add(photoItems.get(0));
            for (int i = 0; i < 24; i++) {
                book.items.add(photoItems.get(i % count));
            }
            book.items.addAll(photoItems);
            book.items.add(photoItems.get(count - 1));
            book.photoCount = count;
            book.photoTotal = count;
            book.startDate = startDate;
            book.endDate = endDate;
            book.pageSize = coverId;
            // Without a theme, name and bookTitle keep InstagramBook's defaults.
            if (themeInfo != null) {
                // The cover screen finds the book's theme by its path.
                book.name = themeInfo.name;
                book.bookTitle = themeInfo.path;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            ((ProgressBar) findViewById(R.id.progressBar)).setProgress(values[0] * 100 / values[1]);
            ((TextView) findViewById(R.id.txtLoading)).setText("사진 다운로드 중 (" + values[0] + "/" + values[1] + ")");
        }

        @Override
        public void onPostExecute(Boolean done) {
            // A failed result, or one that arrives after the screen has begun finishing, opens
            // nothing.
            if (!Boolean.TRUE.equals(done) || isFinishing()) return;
            Intent intent = new Intent(InstagramBookMakeProcessActivity.this, InstagramBookCoverActivity.class);
            intent.putExtra("instagrambook", book);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
