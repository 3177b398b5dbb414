/*
 * Runs a read-permission login through the Facebook SDK, then downloads the user's album photos
 * and hands them to PhotoImportRunnable. onCreate registers a login callback in
 * CallbackManagerImpl under a request code and starts login, and onActivityResult routes the
 * returned result back to that callback by the same code. On success the token is kept in
 * accessToken and PhotoFetchTask pages through the photos of each album that has an id, filling
 * five parallel lists. onPostExecute passes the task to PhotoImportRunnable, which stores the
 * photos and finishes the activity.
 */
package fenralix.app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.DownloadAndMeasure;

import com.facebook.login.widget.LoginButton;

import e6.CallbackManagerImpl;
import e6.Validate;
import e6.RequestCodeOffset;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import m6.AccessTokenManager;
import m6.LoginResultCallback;
import m6.LoginManager;
import m6.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

import q5.CallbackManager;
import q5.FacebookCallback;
import q5.FacebookException;
import q5.FacebookSdk;

import app.render.AppUtils;

import app.upload.LoadingDialog;

public class FacebookLoginActivity extends Activity {
	public String appTag = "FenralixPhoto";
	public String accessToken = null;
	public CallbackManager callbackManager;
	public LoginButton loginButton;
	public String lastUrl = null;
	public String cachedEmail = null;
	public boolean webLogin;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		CallbackManagerImpl callbackManagerImpl = (CallbackManagerImpl) this.callbackManager;
		CallbackManagerImpl.Callback callback = callbackManagerImpl.callbacks.get(requestCode);
		if (callback != null) {
			callback.onActivityResult(resultCode, intent);
			return;
		}
		CallbackManagerImpl.Callback staticCallback;
		synchronized (CallbackManagerImpl.class) {
			staticCallback = (CallbackManagerImpl.Callback) ((HashMap) CallbackManagerImpl.staticCallbacks).get(Integer.valueOf(requestCode));
		}
		if (staticCallback != null) {
			staticCallback.onActivityResult(resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the SDK before the layout holding the login button is inflated and before
		// any login manager is used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		this.callbackManager = new CallbackManagerImpl();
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
		CallbackManager manager = this.callbackManager;

		FacebookCallback callback = new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult result) {
				// Takes the token from the manager's current access token rather than from result;
				// the fetch task builds every request URL from this field.
				FacebookLoginActivity.this.accessToken = AccessTokenManager.getInstance().holder.currentAccessToken.token;
				FacebookLoginActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						new PhotoFetchTask(null).execute(new Void[0]);
					}
				});
			}
		};

		// register the login callback with the callback manager
		LoginManager loginManager = loginButton.getLoginManager();
		Objects.requireNonNull(loginManager);
		// Only CallbackManagerImpl keeps the per-request callback map used here; any other manager type is
		// rejected.
		if (!(manager instanceof CallbackManagerImpl)) {
			throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
		}
		CallbackManagerImpl callbackManagerImpl = (CallbackManagerImpl) manager;
		// onActivityResult finds the login callback under this code in the same map, so this
		// registration has to happen before startLogin.
		int id = RequestCodeOffset.toRequestCode(1);
		LoginResultCallback proxy = new LoginResultCallback(loginManager, callback);
		Objects.requireNonNull(callbackManagerImpl);
		int validateState = Validate.a;
		callbackManagerImpl.callbacks.put(id, proxy);

		// start the login, asking for read permissions only
		LoginManager p = LoginManager.getInstance();
		Objects.requireNonNull(p);
		// A publish permission in the list aborts onCreate with an exception before any login
		// starts.
		for (String permission : arrayList) {
			if (LoginManager.isPublishPermission(permission)) {
				throw new FacebookException(String.format("Cannot pass a publish or manage permission (%s) to a request for read authorization",
						permission));
			}
		}
		p.startLogin(new LoginManager.ActivityStarter(this), p.createLoginRequest(arrayList));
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
	 * The five lists are parallel: index i in each describes the same photo, and
	 * PhotoImportRunnable reads them by that shared index.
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
			StringBuilder urlBuilder = android.support.v4.media.TextAndTotals.newBuilder("https://graph.facebook.com/me/albums");
			urlBuilder.append("?access_token=" + FacebookLoginActivity.this.accessToken);
			this.requestUrl = urlBuilder.toString();
			// the query holds the access token, so only the path is logged
			Log.e("url1", this.requestUrl.split("\\?")[0]);
			try {
				JSONObject json = new JSONObject(AppUtils.getHttpsPage(FacebookLoginActivity.this, this.requestUrl));
				JSONArray arrayPictures = json.getJSONArray("data");
				if (arrayPictures.length() > 0) {
					for (int i = 0; i < arrayPictures.length(); i++) {
						JSONObject value = arrayPictures.getJSONObject(i);
						if (value.has("id")) {
							// The braces around the field list are URL-encoded; only creation
							// time, size, full source and thumbnail picture are requested.
							String s = "https://graph.facebook.com/" + value.getString("id") + "?fields=photos" + URLEncoder.encode("{", "UTF-8") + "created_time,width,height,source,picture" + URLEncoder.encode("}", "UTF-8") + "&access_token=" + FacebookLoginActivity.this.accessToken;
							// s becomes each page's next link, and null when there is none, which
							// ends this album.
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
								// Accepts a page whose photo list is nested under photos, as the
								// first album request asks for, or one where data sits at the top
								// level.
								JSONObject container = root.has("photos") ? root.getJSONObject("photos") : root;
								JSONArray entryArray = container.optJSONArray("data");
								if (entryArray == null) {
									entryArray = new JSONArray();
								}
								for (int i2 = 0; i2 < entryArray.length(); i2++) {
									JSONObject photo = entryArray.getJSONObject(i2);
									// Every field is read before any list is appended, so a photo
									// missing a field throws before the lists change and they stay
									// aligned; that exception ends the whole fetch.
									String string = photo.getString("picture");
									String photoSource = photo.getString("source");
									int photoHeight = photo.getInt("height");
									int photoWidth = photo.getInt("width");
									// Keeps the first ten characters with hyphens turned to dots,
									// so a yyyy-MM-dd prefix becomes yyyy.MM.dd.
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
			// Already on the UI thread here, so runOnUiThread runs the import at once.
			FacebookLoginActivity.this.runOnUiThread(new PhotoImportRunnable(this));
		}

		@Override
		public void onPreExecute() {
			// Replaces any earlier dialog with a non-cancelable one that stays up until
			// PhotoImportRunnable dismisses it.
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
