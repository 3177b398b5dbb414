package fenralix.app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.DownloadAndMeasure;

import com.facebook.login.widget.LoginButton;

import e6.d_2;
import e6.e0_2;
import e6.e_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import m6.p_2;
import m6.t_2;
import m6.v_2;
import m6.x_2;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

import q5.g_2;
import q5.k_2;
import q5.m_2;
import q5.q_2;

import app.render.AppUtils;

import app.upload.LoadingDialog;

public class FacebookLoginActivity extends Activity {
	public String appTag = "FenralixPhoto";
	public String accessToken = null;
	public g_2 callbackManager;
	public LoginButton loginButton;
	public String lastUrl = null;
	public String cachedEmail = null;
	public boolean webLogin;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		d_2 callbackManagerImpl = (d_2) this.callbackManager;
		d_2.a_2 callback = (d_2.a_2) callbackManagerImpl.a.get(requestCode);
		if (callback != null) {
			callback.a(resultCode, intent);
			return;
		}
		d_2.a_2 staticCallback;
		synchronized (d_2.class) {
			staticCallback = (d_2.a_2) ((HashMap) d_2.b).get(Integer.valueOf(requestCode));
		}
		if (staticCallback != null) {
			staticCallback.a(resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		q_2.k(getApplicationContext());
		this.callbackManager = new d_2();
		setContentView(R.layout.facebook_login);
		this.loginButton = findViewById(R.id.login_button);
		LoginButton loginButton = this.loginButton;
		// Hidden: login starts programmatically below, so the button only carries
		// the permissions and login manager.
		loginButton.setVisibility(View.INVISIBLE);
		this.webLogin = getIntent().getBooleanExtra("WEB_LOGIN", false);
		ArrayList<String> arrayList = new ArrayList<>();
		arrayList.add("public_profile");
		arrayList.add("email");
		arrayList.add("user_birthday");
		arrayList.add("user_photos");
		loginButton.setReadPermissions(arrayList);
		g_2 manager = this.callbackManager;

		k_2 callback = new k_2<x_2>() {
			public void a(x_2 result) {
				// The token is read from the current access token after login succeeds; the fetch
				// task puts it in every Graph request.
				FacebookLoginActivity.this.accessToken = p_2.b().a.a.p;
				FacebookLoginActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						new PhotoFetchTask(null).execute(new Void[0]);
					}
				});
			}
		};

		// register the login callback with the callback manager
		v_2 loginManager = loginButton.getLoginManager();
		Objects.requireNonNull(loginManager);
		// Only d_2 keeps the per-request callback map used here; any other manager type is
		// rejected.
		if (!(manager instanceof d_2)) {
			throw new m_2("Unexpected CallbackManager, please use the provided Factory.");
		}
		d_2 callbackManagerImpl = (d_2) manager;
		int id = e_2.a(1);
		t_2 proxy = new t_2(loginManager, callback);
		Objects.requireNonNull(callbackManagerImpl);
		int validateState = e0_2.a;
		callbackManagerImpl.a.put(id, proxy);

		// start the login, asking for read permissions only
		v_2 p = v_2.b();
		Objects.requireNonNull(p);
		// A read login must list no publish or manage permission; one such entry throws before
		// login starts.
		for (String permission : arrayList) {
			if (v_2.c(permission)) {
				throw new m_2(String.format("Cannot pass a publish or manage permission (%s) to a request for read authorization",
						permission));
			}
		}
		p.g(new v_2.b_2(this), p.a(arrayList));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Collects photo fields into five parallel lists, so index i in each list describes the same
	 * photo.
	 */
	public class PhotoFetchTask extends AsyncTask<Void, Void, Void> {
		public ArrayList<String> photoDates = new ArrayList();
		public ArrayList<String> photoPictures = new ArrayList();
		public ArrayList<String> photoSources = new ArrayList();
		public String requestUrl;
		public ArrayList<Integer> photoHeights = new ArrayList();
		public ArrayList<Integer> photoWidths = new ArrayList();
		public LoadingDialog progressDialog = null;
		// the enclosing activity, used by PhotoImportRunnable
		final FacebookLoginActivity loginActivity = FacebookLoginActivity.this;

		public PhotoFetchTask(DownloadAndMeasure y0) {
		}

		@Override
		public Void doInBackground(Void... voidArr) {
			// The URLs carry the access token in the query, so only the part before '?' is logged.
			StringBuilder urlBuilder = android.support.v4.media.TextAndTotals.newBuilder("https://graph.facebook.com/me/albums");
			urlBuilder.append("?access_token=" + FacebookLoginActivity.this.accessToken);
			this.requestUrl = urlBuilder.toString();
			// the query holds the access token, so only the path is logged
			Log.e("url1", this.requestUrl.split("\\?")[0]);
			try {
				JSONObject json = new JSONObject(AppUtils.getHttpsPage(FacebookLoginActivity.this, this.requestUrl));
				JSONArray arrayPictures = json.getJSONArray("data");
				if (arrayPictures.length() > 0) {
					// Each album with an id is fetched with its photos' fields, then each
					// following page is read until paging has no "next" link.
					for (int i = 0; i < arrayPictures.length(); i++) {
						JSONObject value = arrayPictures.getJSONObject(i);
						if (value.has("id")) {
							String s = "https://graph.facebook.com/" + value.getString("id") + "?fields=photos" + URLEncoder.encode("{", "UTF-8") + "created_time,width,height,source,picture" + URLEncoder.encode("}", "UTF-8") + "&access_token=" + FacebookLoginActivity.this.accessToken;
							while (s != null) {
								Log.e("url1", s.split("\\?")[0]);
								JSONObject root;
								try {
									root = new JSONObject(AppUtils.getHttpsPage(FacebookLoginActivity.this, s));
								} catch (Exception e) {
									// a page that fails ends this album only; the next albums are still read
									e.printStackTrace();
									break;
								}
								JSONObject container = root.has("photos") ? root.getJSONObject("photos") : root;
								JSONArray entryArray = container.optJSONArray("data");
								if (entryArray == null) {
									entryArray = new JSONArray();
								}
								for (int i2 = 0; i2 < entryArray.length(); i2++) {
									JSONObject photo = entryArray.getJSONObject(i2);
									String string = photo.getString("picture");
									String photoSource = photo.getString("source");
									int photoHeight = photo.getInt("height");
									int photoWidth = photo.getInt("width");
									// Keeps the date part and swaps dashes for dots, e.g.
									// "2020-05-17T10:00:00+0000" gives "2020.05.17".
									String date = photo.getString("created_time").substring(0, 10).replace("-", ".");
									this.photoSources.add(photoSource);
									this.photoPictures.add(string);
									this.photoHeights.add(photoHeight);
									this.photoWidths.add(photoWidth);
									this.photoDates.add(date);
								}
								// the next page's link is in the photos object, or beside it
								JSONObject pagingHolder = container.has("paging") ? container : root;
								if (pagingHolder.has("paging")) {
									JSONObject paging = pagingHolder.getJSONObject("paging");
									if (paging.has("next")) {
										s = paging.getString("next");
									} else {
										s = null;
									}
								} else {
									s = null;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void obj) {
			// Import runs even when nothing was fetched, which clears the target list and closes
			// the activity.
			FacebookLoginActivity.this.runOnUiThread(new PhotoImportRunnable(this));
		}

		@Override
		public void onPreExecute() {
			// A dialog left from an earlier run is dismissed first so only one stays on screen.
			LoadingDialog progressDialog = this.progressDialog;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			this.progressDialog = new LoadingDialog(FacebookLoginActivity.this);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}
}
