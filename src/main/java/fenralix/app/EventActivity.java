/*
 * Shows an event page in a WebView and turns the page's JavaScript calls into app navigation.
 * onCreate reads the page address from the launching intent, configures the WebView, and registers
 * JsBridge under the name javascriptAccessor. The page then calls getClickData with an action
 * keyword, or getClickData2 with an address. Product keywords start MainHomeActivity with a Where
 * number and close this screen. The logout keyword clears stored account and delivery fields in
 * the fenralix_photo preferences, signs out of the linked social provider and resets the cart
 * upload status. Back presses and returnToMain share one exit path that checks the logoutOnExit
 * and toDraveLin flags.
 */
package fenralix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.kakao.usermgmt.UserManagement;
import com.nhn.android.naverlogin.OAuthLogin;

import app.cart.CartStore;
import app.network.EventCloseListener;
import app.network.EventDialogClickListener;
import app.network.EventNoSeeToggleListener;
import app.network.EventSignOutCallback;
import helpers.ReviewConfirmListener;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class EventActivity extends FenralixBaseActivity 
{
	public static final int DEFAULT_WHERE = 0;

	public WebView webView;
	/**
	 * Filled from the key_param1 intent extra in onCreate; a null or empty value closes the screen
	 * before any page loads.
	 */
	public String url = "";
	/**
	 * When true, both onDestroy and returnToMain call AppUtils.saveTodayEventDate before leaving.
	 */
	public boolean logoutOnExit = false;
	/**
	 * Read from the ToDraveLin extra; when true, returnToMain opens the main screen with Where set
	 * to 12, the same value the dravelin keywords use.
	 */
	public boolean toDraveLin = false;
	
	/**
	 * Its methods run on the WebView's bridge thread, not the main thread, which is why the review
	 * dialog is posted back with runOnUiThread.
	 */
	public class JsBridge
	{
		public final EventActivity activity = EventActivity.this;
		@JavascriptInterface
		public void getClickData(String str)
		{
			// Every keyword is logged, including ones that match no branch below; those are
			// otherwise ignored.
			Log.v(logTag, str);
			// Read once here for the event_list branch; the logout branch reads it again after its
			// first commit.
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);

			if (str.equals("write_review")) // 리뷰쓰기
			{			
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(EventActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				alert_confirm.setTitle("리뷰쓰기")					
				.setMessage("사진공방은 여러분들의 응원을 먹고 자랍니다." +
						"\n여러분의 리뷰와 별점은 더 좋은 서비스를 만드는데 큰힘이 됩니다." +
						"\n\n리뷰를 남기시겠습니까?\n")
				.setCancelable(false)
				.setPositiveButton("확인", new ReviewConfirmListener(EventActivity.this))
				.setNegativeButton("취소", new EventDialogClickListener(EventActivity.this));

				// This runs on the bridge thread: the dialog is made and shown on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog alert = alert_confirm.create();
						alert.show();
					}
				});
			}
			else if (str.equals("member_login")) 
			{
				// The main screen starts first and the login screen opens on top of it, so leaving
				// login lands on the main screen. The reqresult extra is set to true for
				// LoginActivity.
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				startActivity(mainIntent1);

				Intent intent = new Intent(EventActivity.this, LoginActivity.class);
				intent.putExtra("reqresult", true);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			else if (str.equals("member_registration"))
			{
				// finish only marks this activity to close, so the two startActivity calls below
				// still run.
				finish();

				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				startActivity(mainIntent1);

				Intent intent = new Intent(EventActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
			else if (str.equals("book_make") 
				|| str.equals("book_make_soft_5x7") 
				|| str.equals("book_make_soft_6x6")
				|| str.equals("book_make_soft_6x8")
				|| str.equals("book_make_soft_8x8")
				|| str.equals("book_make_hard_6x6")
				|| str.equals("book_make_hard_6x8")
				|| str.equals("book_make_hard_8x8")
				|| str.equals("book_make_hard_10x10")
				|| str.equals("book_make_hard_12x12"))
			{
				// Each product family maps to one Where value for MainHomeActivity: books 1,
				// prints 2, calendars 3, cases/frames/metal 4, cydavo 5, galrilio 11, dravelin 12.
				// The size suffix in the keyword is not passed on.
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 1);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.equals("calendar_make_8x6_desk") 
				|| str.equals("calendar_make_11x8_desk")
				|| str.equals("calendar_make_11x8_wall")
				|| str.equals("calendar_make_15x10_wall")
				|| str.equals("calendar_make_4x5_mini")
				|| str.equals("calendar_make")
				|| str.equals("calendar_make_mini"))
			{
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 3);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.equals("case_hard_make")
				|| str.equals("case_tough_make")
				|| str.equals("frame_photo_make")
				|| str.equals("frame_mat_make")
				|| str.equals("metal_square_make")
				|| str.equals("metal_rectangle_make"))
			{
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 4);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.equals("cydavo_3x5_H_make")
				|| str.equals("cydavo_3x5_S_make")
				|| str.equals("cydavo_5x5_H_make")
				|| str.equals("cydavo_5x5_S_make"))
			{
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 5);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.equals("photo_make")
				|| str.equals("wallet_make")
				|| str.equals("division_make")
				|| str.equals("polaroid_make")
				|| str.equals("identi_make")
				|| str.equals("square_make"))
			{
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 2);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.indexOf("event_list") == 0)
			{
				AppUtils.getServerUrl(EventActivity.this);
				String friendUrl = "https://app100.photoprint.example//service/event/list.s2.asp?login_id=";

				// The login id is appended only when loginstatus is true; otherwise the login_id
				// parameter stays empty.
				if (prefs.getBoolean("loginstatus", false) && (prefs.getString("autologin_userid", "") != null))
				{
					friendUrl += prefs.getString("autologin_userid", "");
				}

				if (!str.equals("event_list"))
				{
					// The text after the first 10 characters, the length of event_list, is
					// appended as is. For example, event_list&page=2 adds &page=2 right after the
					// login id.
					friendUrl += str.substring(10);
				}

				// The remaining parameters are appended in a fixed order, and each stored value
				// falls back to an empty string when the key is missing.
				friendUrl += "&version=" + StoragePaths.tempPath;

				friendUrl += "&sns_site=";
				friendUrl += prefs.getString("user_sns_site", "");

				friendUrl += "&sns_id=";
				friendUrl += prefs.getString("user_sns_id", "");

				friendUrl += "&sns_key=";
				friendUrl += prefs.getString("user_sns_key", "");

				friendUrl += "&frkey=";
				friendUrl += prefs.getString("friend_invitation", "");

				// The built address is passed to MainHomeActivity as a root page flagged as coming
				// from this event screen, instead of being loaded in this WebView.
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("TITLE", "이벤트");
				mainIntent1.putExtra("URL", friendUrl);
				mainIntent1.putExtra("ISROOT", true);
				mainIntent1.putExtra("FROM_EVENT_WEB", true);
				startActivity(mainIntent1);
				overridePendingTransition(0, 0);
				finish();
			}
			else if (str.equals("galrilio_make_8x8")
				|| str.equals("galrilio_make_6x6"))
			{
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 11);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.equals("dravelin_make_hard_8x8")
				|| str.equals("dravelin_make_soft_8x8"))
			{
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				mainIntent1.putExtra("Where", 12);
				startActivity(mainIntent1);
				finish();
			}
			else if (str.equals("fenralix_app_logout"))
			{
				// First pass: marks the user logged out and blanks the stored id, password, name,
				// email and mobile, committed at once.
				AppUtils.setLoginStatus(EventActivity.this, false);

				SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE).edit();

				editor.putString("autologin_userid", "");
				editor.putString("login_password", "");
				editor.putString("username", "");
				editor.putString("user_email", "");
				editor.putString("user_mobile", "");
				editor.commit();

				prefs = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);

				// Second editor. Its changes are only written by the commit after the provider
				// sign-out, so user_sns_site is still readable while the provider is chosen.
				SharedPreferences.Editor loginEditor = prefs.edit();
				loginEditor.putBoolean("autologin", false);
				loginEditor.putString("saveID", "0");
				loginEditor.putString("guest", "0");

				if (prefs.getString("user_sns_site", "").equals("naver"))
				{
					// The Naver logout runs in doInBackground, so it stays off the bridge and main
					// threads.
					new AsyncTask() {
						@Override
						public Object doInBackground(Object[] params) {
							OAuthLogin.getInstance().logout(EventActivity.this);
							return null;
						}
					}.execute();
				}
				else if (prefs.getString("user_sns_site", "").equals("google"))
				{
					GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
						.requestEmail()
						.build();

					GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(EventActivity.this, gso);

					// Google sign out
					googleSignInClient.signOut().addOnCompleteListener(EventActivity.this, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Log.d(logTag, "Google:Sign Out Success");
						}
					});
				}
				else if (prefs.getString("user_sns_site", "").equals("facebook"))
				{
					LoginManager.getInstance().logOut();
					Log.d(logTag, "Facebook:Sign Out Success");
				}
				else if (prefs.getString("user_sns_site", "").equals("kakao"))
				{
					// Unlike the other providers, this passes the bridge itself, not the activity,
					// to the sign-out callback.
					UserManagement.getInstance().requestLogout(new EventSignOutCallback(this));
				}

				// Social identity, birth, gender and saved delivery details are cleared together
				// with the autologin flags in one commit.
				loginEditor.putString("user_sns_site", "");
				loginEditor.putString("user_sns_id", "");
				loginEditor.putString("user_sns_name", "");
				loginEditor.putString("user_sns_key", "");

				loginEditor.putString("user_sns_birth", "");
				loginEditor.putString("user_sns_gender", "");

				loginEditor.putString("pref_info_delivery_name", "");
				loginEditor.putString("pref_info_delivery_address", "");
				loginEditor.putString("pref_info_delivery_addressdetail", "");
				loginEditor.putString("pref_info_delivery_phone1", "");
				loginEditor.putString("pref_info_delivery_phone2", "");
				loginEditor.putString("pref_info_delivery_phone3", "");
				loginEditor.putString("pref_info_delivery_email", "");
				loginEditor.putString("pref_info_delivery_post1", "");
				loginEditor.putString("pref_info_delivery_post2", "");
				loginEditor.commit();

				Toast.makeText(EventActivity.this, "로그아웃 되었습니다.", Toast.LENGTH_SHORT).show();

				// The store is opened before the reset, and its database is closed right after,
				// within this call.
				CartStore cartStore = new CartStore(EventActivity.this);

				cartStore.open();
				cartStore.resetCartUploadStatus();
				cartStore.db.close();

				// After logout the user always returns to the main screen without a transition
				// animation.
				Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
				startActivity(mainIntent1);
				finish();
				overridePendingTransition(0, 0);
			}
		}

		@JavascriptInterface
		public void getClickData2(String str)
		{
			Log.v(logTag, str);

			if (str.startsWith("http://") 
				|| str.startsWith("https://"))
			{
				// nothing to do
			}
			else
			{
				str = "https://" + str;
			}

			// ACTION_VIEW lets another app open the address, usually a browser, so the event page
			// stays in this WebView.
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			startActivity(myIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity); 

		url = getIntent().getStringExtra("key_param1");
		toDraveLin = getIntent().getBooleanExtra("ToDraveLin", false);

		// Without an address there is nothing to show, so the screen closes and none of the
		// WebView setup below runs.
		if (url == null || url.equals(""))
		{
			finish();
			return;
		}

		// webview 생성
		webView = findViewById(R.id.webView); 
		webView.getSettings().setJavaScriptEnabled(true);                //자바스크립트 사용 설정
		webView.getSettings().setAllowFileAccess(false);                 //파일 접근 차단
		webView.getSettings().setDefaultTextEncodingName("utf-8");         //텍스트 인코딩 설정
		// Fixes text at 100 percent so the system font-size setting does not rescale the page.
		webView.getSettings().setTextZoom(100);                            //텍스트 크기 고정

		// Page scripts reach the bridge as javascriptAccessor; only methods annotated with
		// JavascriptInterface are exposed.
		webView.addJavascriptInterface(new JsBridge(), "javascriptAccessor");

		//가로, 세로 scroll 제거
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		//브라우저 설정
		webView.setWebViewClient(new EventWebViewClient());

		//스크롤바 없애기
		webView.setVerticalScrollbarOverlay(false);
		webView.setHorizontalScrollbarOverlay(false);

		// Click Event Process
		findViewById(R.id.ivNoSee).setOnClickListener(new EventNoSeeToggleListener(EventActivity.this));

		// Click Event Process
		findViewById(R.id.ivClose).setOnClickListener(new EventCloseListener(EventActivity.this));

		// Loading comes last, so the bridge and the WebViewClient are already in place for the
		// first page.
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed()
	{
		// Replaces the default back behavior; back always goes through returnToMain and opens the
		// main screen rather than just closing.
		returnToMain();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (logoutOnExit)
		{
			AppUtils.saveTodayEventDate(EventActivity.this);
		}
	}

	public class EventWebViewClient extends WebViewClient 
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// The helper decides each navigation; returning true stops the WebView from loading
			// the address itself, and false lets it load normally.
			return PageRenderer.handlePaymentUrl(url, getApplication(), view);
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
		}
	}

	/**
	 * Starts a fresh MainHomeActivity and then finishes this one.
	 */
	public final void returnToMain()
	{
		if (logoutOnExit)
		{
			AppUtils.saveTodayEventDate(EventActivity.this);
		}

		Intent mainIntent1 = new Intent(EventActivity.this, MainHomeActivity.class);
		if (toDraveLin == true)
		{
			mainIntent1.putExtra("Where", 12);
		}
		startActivity(mainIntent1);
		finish();
	}
}
