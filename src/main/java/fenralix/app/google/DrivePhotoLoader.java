/*
 * Runs one authorised request to the Drive files list on a background thread, so the activity's
 * driveManager must already hold the access token before execute(). Each returned file becomes
 * both a DriveFile in the manager's accounts list and a ListEntry in session 2. onPostExecute then
 * closes the sign-in activity with the outcome on the UI thread.
 */
package fenralix.app.google;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.model.BookmarkStore;
import app.model.EntryList;

/**
 * Lists the signed-in account's photos on Google Drive (with the access token the sign-in screen
 * got) into the shared GoogleDriveManager and the pickers' Google Drive list (session 2, each
 * photo's download address, date, name and size, as Facebook's import fills session 3), then
 * closes the sign-in screen with RESULT_OK so the caller can show them. On failure the list stays
 * empty and the screen closes as cancelled.
 */
public class DrivePhotoLoader extends AsyncTask<Void, Void, Boolean> {
    public static final String FILES_URL = "https://www.googleapis.com/drive/v3/files";

    public final GoogleSignInActivity activity;

    public DrivePhotoLoader(GoogleSignInActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        GoogleDriveManager manager = activity.driveManager;
        try {
            String query = URLEncoder.encode("mimeType contains 'image/' and trashed = false", "UTF-8");
            String fields = URLEncoder.encode("files(id,name,mimeType,modifiedTime,thumbnailLink,description,imageMediaMetadata(width,height))", "UTF-8");
            // The query and field list are URL-encoded because they contain spaces, quotes, commas
            // and parentheses. A non-success HTTP status makes getInputStream throw an
            // IOException, which ends in the catch.
            HttpURLConnection conn = (HttpURLConnection) new URL(FILES_URL + "?q=" + query + "&fields=" + fields).openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + manager.accessToken);
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) sb.append(line);
            reader.close();

            JSONArray files = new JSONObject(sb.toString()).getJSONArray("files");
            // Both lists are cleared only after the response has been read and parsed. A failed
            // request or an unreadable body therefore leaves the previous entries in place.
            manager.accounts.clear();
            EntryList drive = BookmarkStore.sessions.elementAt(2);
            drive.entries.clear();
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                GoogleDriveManager.DriveFile file = manager.new DriveFile();
                file.fileId = f.optString("id");
                file.fileName = f.optString("name");
                file.mimeType = f.optString("mimeType");
                file.thumbnailUrl = f.optString("thumbnailLink");
                file.description = f.optString("description");
                JSONObject meta = f.optJSONObject("imageMediaMetadata");
                if (meta != null) {
                    file.width = meta.optInt("width");
                    file.height = meta.optInt("height");
                }
                manager.accounts.add(file);

                EntryList.ListEntry e = new EntryList.ListEntry();
                // entryId is the file's position in this response. A saved bookmark for session 2
                // therefore matches whatever file sits at that position the next time the list is
                // loaded.
                e.entryId = i;
                e.path = file.fileId;
                // The download address carries the encoded token as a query parameter, so the
                // image can be fetched without an Authorization header.
                e.description = FILES_URL + "/" + file.fileId + "?alt=media&access_token=" + URLEncoder.encode(manager.accessToken, "UTF-8");
                e.extra = file.thumbnailUrl;
                e.tag = file.thumbnailUrl;
                // The first ten characters of modifiedTime are the yyyy-MM-dd part, and turning
                // the dashes into dots gives yyyy.MM.dd. A missing or shorter value gives an empty
                // string.
                e.url = f.optString("modifiedTime").length() >= 10 ? f.optString("modifiedTime").substring(0, 10).replace("-", ".") : "";
                e.label = file.fileName;
                // This is the text after the last dot. With no dot, lastIndexOf gives -1 and the
                // whole name is kept. A missing name gives an empty string.
                e.imageUrl = file.fileName.substring(file.fileName.lastIndexOf(".") + 1);
                e.width = file.width;
                e.height = file.height;
                drive.entries.add(e);
            }
            drive.count = drive.entries.size();
            return true;
        } catch (Exception e) {
            Log.e(manager.tag, "Drive photo list failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        activity.setResult(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }
}
