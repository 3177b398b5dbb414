// The app's Instagram sign-in screen (written while the build was made, from its callers): the authorize page in a
// web view, the token from the redirect, the profile from the graph API, then the account's photos for the caller.
package fenralix.app.instagram;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.printsquare.GraphApiClient;
import app.render.AppUtils;
import app.upload.LoadingDialog;
import http.RequestParam;

/**
 * The photo pickers and the instagram book start this screen to sign in to Instagram. It shows the authorize page;
 * the redirect carries the access token (or an error: cancelled). It then reads the profile, keeps the sign-in in
 * InstagramSession's preferences and "account_instagram_session", lists the account's photos (of the book's period
 * with "BookMake") into session 4, and returns RESULT_OK with the token as "session".
 */
public class InstagramLoginActivity extends Activity {
    public static final String AUTHORIZE_URL = "https://api.instagram.com/oauth/authorize";
    public static final String CLIENT_ID = "fenralix.app";
    public static final String REDIRECT_URI = "https://app.example/instagram/redirect";
    /** as many photos as the pickers load at first */
    public static final int PHOTO_LIMIT = 96;

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect is intercepted. Any other address returns false, so the web
                // view keeps loading the sign-in pages itself. Returning true below keeps the
                // redirect page from loading.
                if (!url.startsWith(REDIRECT_URI)) return false;
                // the implicit grant: the token in the fragment, a refusal in the query
                Uri answer = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
                // For REDIRECT_URI#access_token=T, the '#' becomes '?', the fragment reads as a
                // query, and getQueryParameter returns T. If a '?' is already present, the '#'
                // becomes '&' instead.
                String token = answer.getQueryParameter("access_token");
                if (token == null || token.isEmpty()) {
                    Toast.makeText(InstagramLoginActivity.this, "Instagram 로그인이 취소되었습니다.", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // The web view stays up while the task runs. The task's onPostExecute finishes
                    // the activity whether sign-in succeeds or fails.
                    new SignInTask(token).execute();
                }
                return true;
            }
        });
        // response_type=token asks for the token directly in the redirect, with the profile and
        // media scopes that the task later uses.
        webView.loadUrl(AUTHORIZE_URL + "?client_id=" + CLIENT_ID + "&redirect_uri=" + Uri.encode(REDIRECT_URI)
                + "&scope=user_profile,user_media&response_type=token");
    }

    /** The profile and the photos of the signed-in account, read with its token. */
    public class SignInTask extends AsyncTask<Void, Void, Boolean> {
        public final String token;
        /**
         * Photos collect here on the background thread. They are copied into the shared session 4
         * only in onPostExecute on the UI thread, so a failed sign-in leaves session 4 as it was.
         */
        public final ArrayList<EntryList.ListEntry> photos = new ArrayList<>();
        public LoadingDialog progressDialog;

        public SignInTask(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(InstagramLoginActivity.this);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ArrayList<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("fields", "id,username,account_type,media_count"));
                // A profile without id or username makes getString throw a JSONException, which
                // ends the task as a failure before anything is saved.
                JSONObject me = new JSONObject(new GraphApiClient(token).request("GET", "/me", params));
                // When the profile lacks them, the display name falls back to the username and the
                // picture to an empty string.
                getSharedPreferences("Instagram_Preferences", MODE_PRIVATE).edit()
                        .putString("access_token", token)
                        .putString("userid", me.getString("id"))
                        .putString("username", me.getString("username"))
                        .putString("fullname", me.optString("name", me.getString("username")))
                        .putString("profilpic", me.optString("profile_picture_url", ""))
                        .commit();
                // InstagramBookMakeProcessActivity reads the token back from this key when it
                // builds a book.
                getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit()
                        .putString("account_instagram_session", token).commit();

                // The same list is reused for the media request. The children fields let carousel
                // posts be expanded into their images.
                params.clear();
                params.add(new RequestParam("limit", "100"));
                params.add(new RequestParam("fields", "id,media_type,media_url,thumbnail_url,timestamp,children{id,media_url,media_type}"));
                Intent in = getIntent();
                if (in.getBooleanExtra("BookMake", false)) {
                    // The dates arrive dotted and are sent with dashes. If BookMake is set but a
                    // date is missing, replace throws on null and the sign-in fails.
                    params.add(new RequestParam("since", in.getStringExtra("StartDate").replace(".", "-")));
                    params.add(new RequestParam("until", in.getStringExtra("EndDate").replace(".", "-")));
                }
                String page = new GraphApiClient(token).request("GET", "/me/media", params);
                // Pages are read until there is no next link or PHOTO_LIMIT is reached. The inner
                // loops check the limit too, so the list never exceeds 96, even when the limit is
                // hit in the middle of a page.
                while (page != null && photos.size() < PHOTO_LIMIT) {
                    JSONObject answer = new JSONObject(page);
                    JSONArray data = answer.getJSONArray("data");
                    for (int i = 0; i < data.length() && photos.size() < PHOTO_LIMIT; i++) {
                        JSONObject media = data.getJSONObject(i);
                        // The timestamp must carry a numeric offset such as +0000, or parse throws
                        // and the whole sign-in fails. The dotted date is formatted in the
                        // device's default time zone.
                        String date = new SimpleDateFormat("yyyy.MM.dd").format(
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(media.getString("timestamp")));
                        if (media.getString("media_type").equals("IMAGE")) {
                            add(media.getString("id"), media.getString("media_url"), date);
                        } else if (media.getString("media_type").equals("CAROUSEL_ALBUM") && media.has("children")) {
                            JSONArray children = media.getJSONObject("children").getJSONArray("data");
                            for (int j = 0; j < children.length() && photos.size() < PHOTO_LIMIT; j++) {
                                JSONObject child = children.getJSONObject(j);
                                if (child.getString("media_type").equals("IMAGE")) {
                                    // Carousel images get the post id, an underscore and their
                                    // child index, so post 42 yields 42_0, 42_1 and so on. Media
                                    // types other than images are skipped.
                                    add(media.getString("id") + "_" + j, child.getString("media_url"), date);
                                }
                            }
                        }
                    }
                    JSONObject paging = answer.optJSONObject("paging");
                    page = paging != null && paging.has("next")
                            ? AppUtils.getEucKrPage(InstagramLoginActivity.this, paging.getString("next")) : null;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /** One photo as the pickers and the book read session 4: its size read from the image. */
        private void add(String id, String mediaUrl, String date) throws Exception {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Each image is downloaded here only to read its size. Only the bounds are decoded, so
            // no pixels are kept.
            bounds.inJustDecodeBounds = true;
            try (InputStream image = new URL(mediaUrl).openStream()) {
                BitmapFactory.decodeStream(image, null, bounds);
            }
            EntryList.ListEntry e = new EntryList.ListEntry();
            // Ids run 0, 1, 2 in the order the photos are added.
            e.entryId = photos.size();
            e.path = id;
            e.description = mediaUrl;
            e.extra = mediaUrl;
            e.tag = mediaUrl;
            e.url = date;
            String file = mediaUrl.split("\\?")[0];
            // The query string is cut off, the first seven characters are dropped and the slashes
            // become underscores, which gives a flat name. The book maker uses label as the local
            // file name.
            e.label = file.substring(7).replace("/", "_");
            e.imageUrl = file.substring(file.lastIndexOf(".") + 1);
            e.width = bounds.outWidth;
            e.height = bounds.outHeight;
            photos.add(e);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (!ok) {
                Toast.makeText(InstagramLoginActivity.this, "인스타그램 로그인에 문제가 있습니다.", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            } else {
                EntryList source = BookmarkStore.sessions.elementAt(4);
                // Session 4 is replaced as a whole, and count follows the new size.
                source.entries.clear();
                source.entries.addAll(photos);
                source.count = photos.size();
                setResult(RESULT_OK, new Intent().putExtra("session", token));
            }
            finish();
            // Called after finish() to drop the closing animation.
            overridePendingTransition(0, 0);
        }
    }
}
