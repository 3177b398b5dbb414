/*
 * Shows the server's member page in a WebView and turns the messages that page sends back through
 * a JavaScript bridge into stored login state and screen changes. onCreate builds the page address
 * from the launching intent and the shared "fenralix_photo" preferences. JavascriptBridge records
 * login, guest and logout results in those same preferences, starts the social login screens, or
 * opens product screens through openMenu. A social login screen that returns RESULT_OK makes
 * onActivityResult run LoginTask in mode 1, which reloads the page with an sns_login request. The
 * fields hasAutoLoginId, entryPoint and requestResult are written during setup or by the bridge
 * and read later by onBackPressed to pick the activity result and the next screen.
 */
package fenralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.printsquare.PrintSquareUtils;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.igaworks.v2.core.AbxCommon;
import com.igaworks.v2.core.AdBrixRm;
import com.nhn.android.naverlogin.OAuthLogin;

import app.network.CaseDismissListener;
import app.network.DownloadDismissListener;
import app.network.PhotoFrameDismissListener;
import app.network.ProductIdDismissListener;
import app.network.ProductPartitionDismissListener;
import app.network.ProductPolaroidDismissListener;
import app.network.ProductSquareDismissListener;
import app.network.ProductWalletDismissListener;

import util.ContentValuesHelper;
import app.render.AppUtils;
import app.cart.CartStore;
import app.model.OrderItem;
import app.photo.PhotoService;
import app.polaroid.PolaroidUtils;
import app.polaroid.PolaroidDialog;
import app.upload.ConfirmDialog;
import app.printsquare2.PrintDownloadDialog;
import norvevex.PrintProductDownloadDialog;
import app.print.ProductDownloadDialog;
import app.download.DownloadDialog;
import app.partition.download.PartitionDownloadDialog;
import app.partition.download.PartitionLoader;
import app.cydavan.download.CydaVanHardBumperDownloadDialog;
import app.catalog3.CaseCatalog;
import app.catalog3.PhotoFrameCatalog;
import wallet.WalletXml;
import toast.ToastHelper;
import kakaouser.KakaoAccountManager;
import http.HttpParam;
import http.RequestParam;

import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.photoprint.PhotoCache;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.apple.AppleLoginActivity;
import fenralix.app.calendar.CalendarSelectLargeActivity;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;
import fenralix.app.naver.NaverLoginActivity;
import fenralix.app.cydavan.CydaVanSelectActivity;
import fenralix.app.photobook.PhotoBookThemeMainActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import fenralix.app.cydavo.CydaVoThemeMainActivity;
import fenralix.app.photoprint.PhotoSelectMainActivity;
import fenralix.app.photoprint.id.ProductIDSelectActivity;
import fenralix.app.photoprint.partition.ProductPartitionSelectActivity;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;
import fenralix.app.photoprint.square.ProductSquareSelectActivity;
import fenralix.app.photoprint.wallet.ProductWalletSelectActivity;

/**
 * The web page drives everything after onCreate, through the bridge registered below, and the
 * activity itself holds only the state that those callbacks and onBackPressed share.
 */
public class LoginActivity extends FenralixBaseActivity {

	/**
	 * Only page host: loadPage and LoginTask mode 1 both load into it, and the Naver handler polls
	 * its width before starting the login screen.
	 */
	public WebView webView;
	
	/**
	 * Comes from the "URL" extra and is never null after onCreate, since a missing extra becomes
	 * empty. It is used only when entryPoint is 4, and only if isServerPage accepts it.
	 */
	public String url;
    /**
     * Set by getClickData when a message has an auto_login_id part with a value. A message with no
     * such part leaves the earlier value in place. It decides whether the message counts as a
     * login, and RESULT_OK versus RESULT_CANCELED in onBackPressed.
     */
    public boolean hasAutoLoginId;
    /**
     * Read from the "Where" extra, defaulting to 1. It chooses the mode in the page address: 2 or
     * 6 give modify check, 3 gives register check, 5 gives coupon check, 4 gives help, and
     * anything else gives login check. Value 3 also sends a sign-up event, and 4 and 5 skip the
     * return to the home screen on back.
     */
    public int entryPoint;
    /**
     * Starts from the stored "autologin" flag, which goes into the first request's
     * auto_login_flag. A login message from the page overwrites it.
     */
    public boolean autoLogin;
    /**
     * Taken from the "reqresult" extra. When true, the caller expects a result instead of being
     * sent back to the home screen.
     */
    public boolean requestResult = false;
    public FirebaseAnalytics analytics;

    /**
     * Taken from the "naverlogin" extra. When true, onCreate starts the Naver login screen on its
     * own once the page view has been laid out.
     */
    public boolean naverLogin=false;

    public static final int DEFAULT_VALUE = 0;

    /**
     * Stays empty unless the "go_activity_param" extra is present. A non-empty value is passed on
     * to the server as go_activity.
     */
    public String goActivityParam = "";

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.login);

        analytics = FirebaseAnalytics.getInstance(this);

        webView = findViewById(R.id.loginWeb);
        webView.getSettings().setJavaScriptEnabled(true);		// allow javascript
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);	// allow plug in
        webView.getSettings().setLoadsImagesAutomatically(true);	// allow load images
        webView.getSettings().setAllowFileAccess(false);		// disable file access
        // Together with multiple-window support, this lets page script ask for new windows. No
        // WebChromeClient is set here to handle them.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Page script reaches callFenralixAppMsg and getClickData under the name
        // "javascriptAccessor". Only methods marked @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new JavascriptBridge(), "javascriptAccessor");
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);

        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to a browser. This client adds only a log entry when each page starts.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ContentValuesHelper.log("onPageStarted: ", url, "LOGIN_TEST");
            }
        });
    	
    	Intent intent = getIntent();
    	
    	String webPage = intent.getStringExtra("openpage");
    	requestResult = intent.getBooleanExtra("reqresult", false);
    	// A missing extra gives 1, which falls through to mode=login_check below.
    	entryPoint = intent.getIntExtra("Where", 1);
        naverLogin = intent.getBooleanExtra("naverlogin", false);
    	
    	url = intent.getStringExtra("URL");
    	if (url == null)
    		url = "";
    	
    	if (intent.hasExtra("go_activity_param"))
    		goActivityParam = intent.getStringExtra("go_activity_param");
    	
    	AppUtils.getServerUrl(getApplicationContext());

        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // Both the auto-login flag and the guest marker ("1" for a guest, "0" by default) are read
        // once here and sent as query values.
        autoLogin = pref.getBoolean("autologin", false);
        String guest = pref.getString("guest", "0");
         
        String subUrl = "https://app100.lumaphoto.example//service/member_s5/process.asp?";
        // Exactly one mode is chosen. For example, entryPoint 3 yields
        // "...process.asp?mode=member_regist_check", and every value not listed, including the
        // default 1, yields login_check.
        if(entryPoint == 2 || entryPoint == 6)
        	subUrl += "mode=member_modify_check";
        else if(entryPoint == 3)
        	subUrl += "mode=member_regist_check";
        else if(entryPoint == 5)
        	subUrl += "mode=coupon_check";
        else
        	subUrl += "mode=login_check";
        // add parameters
		subUrl += "&user_gcm=";
		// Parameters are appended in a fixed order, each read from the preferences with an empty
		// or "0" default. Only auto_login_id, sns_key and sns_name go through encodeUrlSpaces.
		subUrl += pref.getString("gcm_reg_id", "");
		subUrl += "&user_imei=";
		subUrl += pref.getString("unique_id", "");
		subUrl += (autoLogin) ? "&auto_login_flag=1" : "&auto_login_flag=0";
		subUrl += ("&save_id_flag=" + pref.getString("saveID", "0"));
		subUrl += ("&guest_flag=" + guest);
		subUrl += ("&auto_login_id=" + AppUtils.encodeUrlSpaces(pref.getString("autologin_userid", "")));

    	boolean gcmFlag = pref.getBoolean("pushNotificationFlag", false);
		subUrl += gcmFlag ? "&gcm_flag=1" : "&gcm_flag=0";
		subUrl += ("&sns_site=" + pref.getString("user_sns_site", ""));
		subUrl += ("&sns_id=" + pref.getString("user_sns_id", ""));
		subUrl += ("&sns_key=" + AppUtils.encodeUrlSpaces(pref.getString("user_sns_key", "")));
		subUrl += ("&sns_sex=" + pref.getString("user_sns_gender", ""));
		subUrl += ("&sns_birthday=" + pref.getString("user_sns_birth", ""));
		// The stored name first has special characters stripped and then spaces encoded, so the
		// raw value never reaches the query.
		subUrl += ("&sns_name=" + AppUtils.encodeUrlSpaces(AppUtils.stripSpecialChars(pref.getString("user_sns_name", ""))));

        // go_activity is added only when the extra supplied a non-empty value. Otherwise the
        // parameter is left out entirely.
        if (!goActivityParam.isEmpty())
    		subUrl += ("&go_activity=" + goActivityParam);
        
		subUrl += ("&frkey=" + pref.getString("friend_invitation", "") );	// friend invitation key

		// The "openpage" extra read earlier is replaced here, so the page is always the built
		// member URL or, for entryPoint 4, the help page.
		webPage = subUrl;
		
		// Help mode loads the caller's url only when isServerPage accepts it. Any other address,
		// including an empty one, falls back to the fixed help page, and the title bar is shown.
		if (entryPoint == 4) {	// help
			if (url != null && !url.equals("") && isServerPage(url)) {
				webPage = url;
			} else {
				AppUtils.getServerUrl(this);
		        webPage = "https://app100.lumaphoto.example//service/help/info.asp";
			}
			
			View layout = findViewById(R.id.detailTopLayout);
			if (layout != null)
				layout.setVisibility(View.VISIBLE);
			
			TextView txtTitle = findViewById(R.id.txtDetailTitle);
    		if (txtTitle != null)
    			txtTitle.setText("도움말");
		}

		// post_data is saved by callFenralixAppMsg and consumed exactly once here. For example, a
		// stored "a=1" makes the page end with "&frkey=...&a=1", and the key is then cleared so a
		// later open does not send it again.
		String postData = pref.getString("post_data", "");
		if (!postData.isEmpty()) {
			webPage = webPage + "&" + postData;
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("post_data", "");
			// commit writes synchronously, so the cleared value is stored before the page begins
			// loading.
			editor.commit();
		}

		loadPage(webPage);

        // The first check runs after 100 ms and the handler keeps re-posting itself until the view
        // has a width.
        if(naverLogin)
            handler.sendEmptyMessageDelayed(0,100);
    }

    // waits until the web view has been laid out before starting the Naver login
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Request code 10 matches the sns_naver case in getClickData, so onActivityResult
            // treats both the same way.
            if( webView.getWidth() > 0 ) {
                Intent intent = new Intent(LoginActivity.this, NaverLoginActivity.class);
                startActivityForResult(intent, 10);
            }else{
                handler.sendEmptyMessageDelayed(0,100);
            }
        }
    };

    /**
     * Returns true only for the https scheme and the one server host, compared case-insensitively.
     * For example, an http address or another host returns false, and the help page falls back to
     * its default.
     */
    private static boolean isServerPage(String page) {
    	Uri uri = Uri.parse(page);
    	return "https".equalsIgnoreCase(uri.getScheme())
    			&& "app100.lumaphoto.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * The single entry point for page loads. The address is logged through ContentValuesHelper
     * with this activity's tag.
     */
    public final void loadPage(String subUrl) {
    	webView.loadUrl(subUrl);
    	ContentValuesHelper.log("loadUrl: ", subUrl, logTag);
	}
    
    @Override
    public void onBackPressed() {
    	// With a requested result, the caller learns only whether the last page message carried a
    	// login id. Without one, every entry point except help (4) and coupon (5) returns to the
    	// home screen.
    	if (requestResult) {
    		setResult(hasAutoLoginId ? RESULT_OK : RESULT_CANCELED);
    	} else {
    		if (entryPoint != 4 && entryPoint != 5) {
        		Intent intent = new Intent(LoginActivity.this, MainHomeActivity.class);
    			startActivity(intent);
    		}
    	}
    	
    	// The activity always closes on back. There is no step back through the WebView's history.
    	finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Codes 10 to 14 are the five social login screens started from getClickData: 10 Naver, 11
    	// Facebook, 12 Kakao, 13 Google and 14 Apple. Any other code, or a result other than OK,
    	// is ignored.
    	if(resultCode == Activity.RESULT_OK && (requestCode == 10 || requestCode == 11 || requestCode == 12 || requestCode == 14 || requestCode == 13))
        {
            // Mode 1 makes no network call of its own. It rebuilds the sns_login address from the
            // current preferences and loads it into the page in onPostExecute.
            new LoginTask(1).execute();
        }
    }



    // web bridge interface
	public class JavascriptBridge {
		public final LoginActivity activity = LoginActivity.this;
		
		@JavascriptInterface
		public void callFenralixAppMsg(String str, String data) {
			SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("post_data", data);
			editor.commit();

			Intent mainIntent;
			String eventUrl = "";
			switch (str) {
			// These three actions return a MENU value to the caller (1, 16 and 15) and close the
			// activity. What the numbers mean is up to the caller.
			case "main":
				mainIntent = new Intent();
				mainIntent.putExtra("MENU", 1);
				setResult(Activity.RESULT_OK, mainIntent);
				finish();
				break;
			case "member_regist":
				mainIntent = new Intent();
				mainIntent.putExtra("MENU", 16);
				setResult(Activity.RESULT_OK, mainIntent);
				finish();
				break;
			case "member_login":
				mainIntent = new Intent();
				mainIntent.putExtra("MENU", 15);
				setResult(Activity.RESULT_OK, mainIntent);
				finish();
				break;
			// Opens the event list as a root WebViewActivity screen and closes this one. This
			// duplicates openMenu's plain "event_list" branch.
			case "event":
				Intent eventIntent = new Intent(LoginActivity.this, WebViewActivity.class);

				eventIntent.putExtra("TITLE", "이벤트");

				AppUtils.getServerUrl(LoginActivity.this);
				eventUrl = "https://app100.lumaphoto.example//service/event/list.s2.asp?login_id=";

				pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

				// login_id stays empty unless the user is logged in or a guest and a stored id
				// exists. For example, a guest with id "abc" gets "login_id=abc".
				if (pref.getBoolean("loginstatus", false) || pref.getString("guest", "0").equals("1")) {	// check login
					if (!pref.getString("autologin_userid", "").equals(""))
						eventUrl = eventUrl + pref.getString("autologin_userid", "");
				}

				eventIntent.putExtra("URL", eventUrl + "&sns_site=" + pref.getString("user_sns_site", "")
						+ "&sns_key=" + pref.getString("user_sns_key", "")
						+ "&frkey=" + pref.getString("friend_invitation", ""));
				eventIntent.putExtra("ISROOT", true);
				eventIntent.putExtra("FROM_EVENT_WEB", true);
				startActivity(eventIntent);
				finish();
				break;
			default:
				break;
			}
		}

		@JavascriptInterface
		public void getClickData(String str) {
			Log.v(logTag, str);
			SharedPreferences pref;
			switch (str) {
				// Logout clears the account fields, signs out of whichever social service is
				// stored, clears the delivery details, resets the cart upload status and then
				// leaves through onBackPressed.
				case "fenralix_app_logout":
					AppUtils.setLoginStatus(LoginActivity.this, false);
					SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
					editor.putString("autologin_userid", "");
					editor.putString("login_password", "");
					editor.putString("username", "");
					editor.putString("user_email", "");
					editor.putString("user_mobile", "");
					editor.commit();

					pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
					editor = pref.edit();
					editor.putBoolean("autologin", false);
					editor.putString("saveID", "0");
					editor.putString("guest", "0");

					// user_sns_site must be read here, before it is cleared further down, or no
					// social sign-out would run.
					if (pref.getString("user_sns_site", "").equals("naver")) {
						// The Naver logout call runs in a background task so it stays off the UI
						// thread. Nothing waits for it to finish.
						new AsyncTask() {

							@Override
							public Object doInBackground(Object[] params) {
								OAuthLogin oAuthLogin = OAuthLogin.getInstance();
								oAuthLogin.logout(LoginActivity.this);
								return null;
							}
						}.execute();
					}else if (pref.getString("user_sns_site", "").equals("google")) {
						GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
								.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
								.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
								.requestEmail()
								.build();
						GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(LoginActivity.this, signInOptions);
						// Access is revoked for the same client settings used at sign-in. The
						// completion result is not examined.
						googleSignInClient.revokeAccess().addOnCompleteListener(LoginActivity.this, task -> {

						});
					}else if (pref.getString("user_sns_site", "").equals("facebook")) {
						LoginManager.getInstance().logOut();
						Log.d(logTag,"Facebook:Sign Out Success");
					}else if (pref.getString("user_sns_site", "").equals("kakao"))
					{
						KakaoAccountManager.getInstance().logout(error -> null);
					}

					// These SNS fields, together with the flags set above, go into the same editor
					// and are all written by the single commit below.
					editor.putString("user_sns_site", "");
					editor.putString("user_sns_id", "");
					editor.putString("user_sns_name", "");
					editor.putString("user_sns_key", "");
					editor.putString("user_sns_birth", "");
					editor.putString("user_sns_gender", "");

					editor.putString("pref_info_delivery_name", "");
					editor.putString("pref_info_delivery_address", "");
					editor.putString("pref_info_delivery_addressdetail", "");
					editor.putString("pref_info_delivery_phone1", "");
					editor.putString("pref_info_delivery_phone2", "");
					editor.putString("pref_info_delivery_phone3", "");
					editor.putString("pref_info_delivery_email", "");
					editor.putString("pref_info_delivery_post1", "");
					editor.putString("pref_info_delivery_post2", "");
					editor.commit();

					ToastHelper.makeToast(LoginActivity.this, "로그아웃 되었습니다.", 4000).show();

					// The cart database is opened only long enough to reset upload status and is
					// closed right away, both here and after a login.
					CartStore cartStore = new CartStore(LoginActivity.this);
					cartStore.open();
					cartStore.resetCartUploadStatus();
					cartStore.db.close();

					// The logout case never touches hasAutoLoginId, so with requestResult set the
					// result still reflects the last login message.
					LoginActivity.this.onBackPressed();
					break;
				case "sns_naver":
					// Each social screen gets its own request code so onActivityResult can accept
					// exactly these five. The four screens other than Naver are also told they
					// were started from the web flow.
					Intent intent = new Intent(LoginActivity.this, NaverLoginActivity.class);
					startActivityForResult(intent, 10);
					break;
				case "sns_facebook":
					intent = new Intent(LoginActivity.this, FacebookLoginActivity.class);
					intent.putExtra("WEB_LOGIN", true);
					startActivityForResult(intent, 11);
					break;
				case "sns_kakao":
					intent = new Intent(LoginActivity.this, NewKaKaoLoginActivity.class);
					intent.putExtra("WEB_LOGIN", true);
					startActivityForResult(intent, 12);
					break;
				case "sns_apple":
					intent = new Intent(LoginActivity.this, AppleLoginActivity.class);
					intent.putExtra("WEB_LOGIN", true);
					startActivityForResult(intent, 14);
					break;
				case "sns_google":
					intent = new Intent(LoginActivity.this, GoogleLoginActivity.class);
					intent.putExtra("WEB_LOGIN", true);
					startActivityForResult(intent, 13);
					break;
				default:
					// openMenu sees the whole message first. Strings it does not recognise return
					// without effect, and the parsing below runs in every case.
					openMenu(str);

					pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
					editor = pref.edit();
					int index;
					// parameters are separated by "^^"
					String[] tmpStrs = str.split("\\^\\^");
					String memId = "";
					String memName = "";
					String isGuest = "0";
					String isSave = "0";
					String weblink = "";
					boolean isAutoLogin = false;
					boolean isLogoutCheck = false;

					for (index = 0; index < tmpStrs.length; ++index) {
						String[] paramPart = tmpStrs[index].split("=");
						// Keys are matched with contains, in this order, so a part holding several
						// key names goes to the first match. return_to_app takes its value from
						// the next part, as in "return_to_app^^close".
						if (tmpStrs[index].contains("return_to_app"))
							isLogoutCheck = index + 1 < tmpStrs.length && tmpStrs[index + 1].equals("close");
						else if (tmpStrs[index].contains("auto_login_flag"))
							isAutoLogin = paramPart.length == 2 && paramPart[1].equals("1");
						else if (tmpStrs[index].contains("guestName"))
							memName = paramPart.length == 2 ? paramPart[1] : "";
						else if (tmpStrs[index].contains("save_id_flag"))
							isSave = paramPart.length == 2 ? paramPart[1] : "0";
						else if (tmpStrs[index].contains("guest_flag"))
							isGuest = paramPart.length == 2 ? paramPart[1] : "0";
						else if (tmpStrs[index].contains("auto_login_id")) {
							memId = paramPart.length == 2 ? paramPart[1] : "";
							hasAutoLoginId = paramPart.length == 2;
						} else if (tmpStrs[index].contains("weblink")) {
							weblink = paramPart.length == 2 ? paramPart[1] : "";
						}
					}

					// event_list messages have already opened the event screen in openMenu, so
					// login state is left as it was.
					if (str.indexOf("event_list") == 0)
						return;

					// A login message stores the reported flags and id. Guests are marked logged
					// in at once, while members are checked through LoginTask.
					if (hasAutoLoginId) {	// logged in
						autoLogin = isAutoLogin;
						editor.putBoolean("autologin", isAutoLogin);
						editor.putString("saveID", isSave);
						editor.putString("guest", isGuest);
						editor.putString("autologin_userid", memId);
						editor.putString("guestname", memName);
						editor.apply();

						// guest login
						if (isGuest.equals("1")) {
							Context context = LoginActivity.this;
							// Only the first guest message sets the logged-in state and greets the
							// user. Later messages skip both steps.
							boolean isLogin = context.getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("pref_key_login_status_mainpage", false);

		  					 if( !isLogin ) {
                                 AppUtils.setLoginStatus(LoginActivity.this, true);
                                 SharedPreferences.Editor editor1 = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                 editor1.putString("autologin_userid", memId);
                                 editor1.putString("login_password", "");
                                 editor1.putString("username", memId);
                                 editor1.putString("user_email", "");
                                 editor1.putString("user_mobile", "");
                                 editor1.commit();
                                 ToastHelper.makeToast(LoginActivity.this, memName + getString(R.string.hello_user), 4000).show();
                             }
						} else {
							// member login
							if (!AppUtils.isLoggedIn(LoginActivity.this)) {
								(new LoginTask()).execute();
								AppUtils.setLoginStatus(LoginActivity.this, true);
							}
						}

						Bundle params = new Bundle();
						// The member id is sent as the sign-up method value of the analytics login
						// event.
						params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, memId);
						analytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);

						// Only the register entry point (3) records a sign-up with the tracking
						// library.
						if (entryPoint == 3) {
							AdBrixRm.AttrModel attrModel = new AdBrixRm.AttrModel().setAttrs("user_id", memId);
							AdBrixRm.CommonProperties.SignUp signUp = new AdBrixRm.CommonProperties.SignUp().setAttrModel(attrModel);
							AbxCommon.signUp(AdBrixRm.CommonSignUpChannel.Google, signUp);
						}

						cartStore = new CartStore(LoginActivity.this);
						cartStore.open();
						cartStore.resetCartUploadStatus();
						cartStore.db.close();
					} else {
						// Without a login id the user is marked logged out and the stored id
						// becomes empty. The save-id and guest flags still take the message's
						// values.
						editor.putBoolean("autologin", false);

						AppUtils.setLoginStatus(LoginActivity.this, false);
            			SharedPreferences.Editor editor1 = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
            			editor1.putString("autologin_userid", memId);
            			editor1.putString("login_password", "");
            			editor1.putString("username", "");
            			editor1.putString("user_email", "");
            			editor1.putString("user_mobile", "");
            			editor1.commit();

						editor.putString("saveID", isSave);
						editor.putString("guest", isGuest);
						editor.commit();
					}

					// A weblink value is opened through openMenu. Without one, the activity closes
					// only when return_to_app was followed by "close".
					if (weblink.equals("")) {
						if (isLogoutCheck) {
							LoginActivity.this.onBackPressed();
						}
					} else {
						openMenu(weblink);
					}
					break;
			}
		}
			
		/**
		 * Main section keys return MENU 1 to 8 and close the activity. Product keys start their
		 * screen, or show a download dialog when data is outdated and return early so the dialog's
		 * dismiss listener can continue. Unknown keys return with nothing done.
		 */
		public final void openMenu(String str) {
			Intent resultIntent;
			if (str.equals("book_main")) {
				resultIntent = new Intent().putExtra("MENU", 1);
   	        	setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("photo_main")) {
				resultIntent = new Intent().putExtra("MENU", 2);
        		setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("calendar_main")) {
				resultIntent = new Intent().putExtra("MENU", 3);
   	        	setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("phone_case_main")) {
				resultIntent = new Intent().putExtra("MENU", 4);
        		setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("cydavo_main")) {
				resultIntent = new Intent().putExtra("MENU", 5);
        		setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("event_list")) {
				resultIntent = new Intent().putExtra("MENU", 6);
        		setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("metalframe_main")) {
				resultIntent = new Intent().putExtra("MENU", 7);
        		setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("photoframe_main")) {
				resultIntent = new Intent().putExtra("MENU", 8);
        		setResult(Activity.RESULT_OK, resultIntent);
			} else if (str.equals("cart_list") ) {
				// The selected photo ids in PhotoCache are cleared before the order list opens.
				PhotoCache.itemIds.clear();
				startActivity(new Intent(LoginActivity.this, OrderListActivity.class));
			} else if (str.equals("book_make") || str.equals("book_make_soft_5x7") || str.equals("book_make_soft_6x6") || str.equals("book_make_soft_6x8") || str.equals("book_make_soft_8x8") || str.equals("book_make_hard_6x6") || str.equals("book_make_hard_6x8") || str.equals("book_make_hard_8x8") || str.equals("book_make_hard_10x10") || str.equals("book_make_hard_12x12")) {	// new book make
				Intent intent = new Intent(LoginActivity.this, PhotoBookThemeMainActivity.class);
				int coverType = 3;

				switch(str) {
					case "book_make_soft_5x7":
						coverType = 1;
						break;
					case "book_make_soft_6x6":
						coverType = 4;
						break;
					case "book_make_soft_6x8":
						coverType = 7;
						break;
					case "book_make_soft_8x8":
						coverType = 9;
						break;
					case "book_make_hard_6x6":
						coverType = 6;
						break;
					case "book_make_hard_6x8":
						coverType = 2;
						break;
					case "book_make_hard_8x8":
						coverType = 3;
						break;
					case "book_make_hard_10x10":
						coverType = 5;
						break;
					case "book_make_hard_12x12":
						coverType = 8;
						break;
					case "book_make": // default 8x8
						coverType = 3;
						break;
				}

				intent.putExtra("CoverSize", coverType);
				intent.putExtra("themeName", "-1");
				startActivity(intent);
			} else if (str.equals("cart_list")) {
				Intent intent = new Intent(LoginActivity.this, OrderListActivity.class);
				PhotoCache.itemIds.clear();
				startActivity(intent);
			} else if (str.equals("photo_make")) {
				Intent intent = new Intent(LoginActivity.this, PhotoSelectMainActivity.class);
				intent.putExtra("PRINT_INFO", new OrderItem());
				PhotoCache.itemIds.clear();
				startActivity(intent);
			} else if (str.equals("identi_make")) {
				// If identification photo data has pending updates, a download dialog opens
				// instead and the activity stays open under it.
				if (!PhotoService.hasPendingUpdates(LoginActivity.this)) {
					Intent intent = new Intent(LoginActivity.this, ProductIDSelectActivity.class);
					startActivity(intent);
					PhotoCache.itemIds.clear();
				} else {
					ProductDownloadDialog dialog = new ProductDownloadDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new ProductIdDismissListener(this));
					return;
				}
			} else if (str.equals("wallet_make")) {
				// The wallet, polaroid, square and partition branches all end in return. The
				// activity is closed inside the branch only when the selection screen opens, and
				// stays open behind a download dialog.
				if (!WalletXml.needsThemeUpdate(LoginActivity.this)) {
					Intent intent = new Intent(LoginActivity.this, ProductWalletSelectActivity.class);
					startActivity(intent);

					finish();
					PhotoCache.itemIds.clear();
				} else {
					PrintProductDownloadDialog dialog = new PrintProductDownloadDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new ProductWalletDismissListener(this));
				}
				return;
			}else if (str.equals("polaroid_make")){
				if(!PolaroidUtils.isProductInfoOutdated(LoginActivity.this)){
					Intent intent = new Intent(LoginActivity.this,ProductPolaroidSelectActivity.class);
					startActivity(intent);

					finish();
					PhotoCache.itemIds.clear();
				}else{
					PolaroidDialog dialog = new PolaroidDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new ProductPolaroidDismissListener(this));
				}
				return;
			}else if (str.equals("square_make")){
				if(!PrintSquareUtils.needsProductUpdate(LoginActivity.this)){
					Intent intent = new Intent(LoginActivity.this,ProductSquareSelectActivity.class);
					startActivity(intent);

					finish();
					PhotoCache.itemIds.clear();
				}else{
					PrintDownloadDialog dialog = new PrintDownloadDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new ProductSquareDismissListener(this));
				}
				return;
			}else if(str.equals("division_make")){
				if(!PartitionLoader.isPartitionOutdated(LoginActivity.this)){
					Intent intent = new Intent(LoginActivity.this,ProductPartitionSelectActivity.class);
					startActivity(intent);

					finish();
					PhotoCache.itemIds.clear();
				}else{
					PartitionDownloadDialog dialog = new PartitionDownloadDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new ProductPartitionDismissListener(this));
				}

				return;
			} else if (str.equals("frame_photo_make") || str.equals("frame_mat_make")) {
				// download the frame data first if it is missing
				if(!PhotoFrameCatalog.downloadNeeded){
					Intent intent = new Intent(LoginActivity.this, PhotoFrameMainActivity.class);
					startActivity(intent);
				} else {
					ConfirmDialog dialog = new ConfirmDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new PhotoFrameDismissListener(this));
					return;
				}
			} else if (str.equals("frame_metal_make") || str.equals("metal_square_make") || str.equals("metal_rectangle_make")) {
				// download the frame data first if it is missing
				if(!androidx.activity.MetalFrameCatalog.needsDownload(LoginActivity.this)){
					Intent intent = new Intent(LoginActivity.this, MetalFrameDesignSelectActivity.class);
					startActivity(intent);
				}else{
					DownloadDialog dialog = new DownloadDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DownloadDismissListener(this));
					return;
				}
			} else if (str.equals("cydavo_3x5_H_make") || str.equals("cydavo_5x5_H_make")) {
				Intent intent = new Intent(LoginActivity.this, CydaVoThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE", "H");
				startActivity(intent);
				return;
			} else if (str.equals("cydavo_3x5_S_make") || str.equals("cydavo_5x5_S_make")) {
				Intent intent = new Intent(LoginActivity.this, CydaVoThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE", "S");
				startActivity(intent);
				return;
			} else if (str.equals("case_hard_make") || str.equals("case_tough_make")) {
				if (CaseCatalog.needsUpdate(LoginActivity.this)) {
					CydaVanHardBumperDownloadDialog dialog = new CydaVanHardBumperDownloadDialog(LoginActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new CaseDismissListener(this, str));
					return;
				} else {
					Intent intent = new Intent(LoginActivity.this, CydaVanSelectActivity.class);
					// Hard cases send caseType 1 and tough cases send 2. The final fallback to 1
					// cannot be reached from these two keys.
					int caseType = str.equals("case_hard_make") ? 1 : str.equals("case_tough_make") ? 2 : 1;
					intent.putExtra("caseType", caseType);
					startActivity(intent);
				}
			} else if (str.equals("calendar_make_8x6_desk")
					|| str.equals("calendar_make_11x8_desk")
					|| str.equals("calendar_make_11x8_wall")
					|| str.equals("calendar_make_15x10_wall")
					|| str.equals("calendar_make_4x5_mini")
					|| str.equals("calendar_make")
					|| str.equals("calendar_make_mini")) {
				
				Intent intent = new Intent(LoginActivity.this, CalendarSelectLargeActivity.class);

				// Only "calendar_make_mini" sends new_make 1. Every other calendar key sends 0.
				if (!str.equals("calendar_make_mini")) {
					intent.putExtra("new_make", 0);
				} else {
					intent.putExtra("new_make", 1);
				}

				startActivity(intent);
				finish();
				// The activity closes before PhotoBookRegistry's selected ids are cleared, and the
				// early return skips the shared finish at the end.
				PhotoBookRegistry.selectedIds.clear();
				return;
			} else if (str.indexOf("event_list") == 0) {
				Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
				
				intent.putExtra("TITLE", "이벤트");

				AppUtils.getServerUrl(LoginActivity.this);
				String url = "https://app100.lumaphoto.example//service/event/list.s2.asp?login_id=";

				SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
				if (pref.getBoolean("loginstatus", false) || pref.getString("guest", "0").equals("1")) {	// check login
					if (!pref.getString("autologin_userid", "").equals(""))
						url = url + pref.getString("autologin_userid", "");
				}

				if (!str.equals("event_list" ))	// keep the extra parameters after "event_list"
				    url += "&" + str.substring(11);
				
				intent.putExtra("URL", url + "&sns_site=" + pref.getString("user_sns_site", "")
						+ "&sns_key=" + pref.getString("user_sns_key", "")
						+ "&frkey=" + pref.getString("friend_invitation", ""));
				intent.putExtra("ISROOT", true);
				
				intent.putExtra("FROM_EVENT_WEB", true);					
				startActivity(intent);
			} else {
				// Unknown keys return without calling finish, so the login page stays on screen.
				return;
			}

			// Reached by the main sections, the cart, book, photo, frame, metal, case (when no
			// download is needed) and event branches.
			finish();
		}
	}
    
    /**
     * Mode 0 posts a member_info_check and stores the returned profile. Mode 1 builds an sns_login
     * address and only loads it into the page.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {
		public String requestUrl = "";
		public String autoLoginId;
		public int loginMode = 0;
		/**
		 * Stays null in mode 1, or when the post throws an IOException. A null value leads to the
		 * failure message in onPostExecute.
		 */
		public String response;
		
		public LoginTask() { }

		public LoginTask(int mode) {
			loginMode = mode;
			Log.d(logTag, "TaskLoginProcess: " + System.currentTimeMillis()/1000L);
		}

		@Override
		public void onPreExecute() {
        	Log.d(logTag,"onPreExecute: " + System.currentTimeMillis()/1000L);
        }
        
        @Override
        public Void doInBackground(Void... param) {
        	Log.d(logTag, "doInBackground: " + System.currentTimeMillis()/1000L);
    		// Any loginMode other than 0 gives sns_login. Mode 1 is the only other value passed in
    		// here.
    		String mode = (loginMode == 0) ? "member_info_check" : "sns_login";
    		AppUtils.getServerUrl(LoginActivity.this);
    		requestUrl = "https://app100.lumaphoto.example//service/member_s5/process.asp?mode=" + mode;
    		
    		SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
    		
    		// Built from the same preference keys and in the same order as onCreate's query, minus
    		// go_activity and plus the pending post_data.
    		requestUrl += "&user_gcm=" + pref.getString("gcm_reg_id", "");
	  	    requestUrl += "&user_imei=" + pref.getString("unique_id", "");
	  	    requestUrl += pref.getBoolean("autologin", false) ? "&auto_login_flag=1" : "&auto_login_flag=0";
	  	    requestUrl += "&save_id_flag=" + pref.getString("saveID", "0");
	  	    requestUrl += "&guest_flag=" + pref.getString("guest", "0");
	  	    requestUrl += "&auto_login_id=" + AppUtils.encodeUrlSpaces(pref.getString("autologin_userid", ""));
	  		requestUrl += pref.getBoolean("pushNotificationFlag", false) ? "&gcm_flag=1" : "&gcm_flag=0";
	  	    requestUrl += "&sns_site=" + pref.getString("user_sns_site", "");
	  	    requestUrl += "&sns_id=" + pref.getString("user_sns_id", "");
	    	requestUrl += "&sns_key="+AppUtils.encodeUrlSpaces(pref.getString("user_sns_key", ""));
	    	requestUrl += "&sns_sex=" + pref.getString("user_sns_gender", "");
	    	requestUrl += "&sns_birthday=" + pref.getString("user_sns_birth", "");
	    	String sns_name = AppUtils.encodeUrlSpaces(AppUtils.stripSpecialChars(pref.getString("user_sns_name", "")));
	    	requestUrl += "&sns_name="+sns_name;
	    	requestUrl += "&frkey=" + pref.getString("friend_invitation", "");
	    	requestUrl += "&post_data=" + pref.getString("post_data", "");
	    	// The id is captured together with the request, so onPostExecute stores the same id
	    	// that the server checked.
	    	autoLoginId = pref.getString("autologin_userid", "");

        	// the query string carries login keys, so only the address is logged
        	Log.e(logTag, "url= "+requestUrl.split("\\?")[0]);

        	if (loginMode != 1) {
				ArrayList<HttpParam> params = new ArrayList<HttpParam>();
				// The name goes both into the query and into the posted form as sns_name.
				params.add(new RequestParam("sns_name", sns_name));

				try {
					// The reply is posted and read through AppUtils.postFormEucKr. An IOException
					// is printed and leaves response null.
					response = AppUtils.postFormEucKr(LoginActivity.this, requestUrl, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        	
        	return null;
		}
        
        @Override
        public void onPostExecute(Void result) 
        {
        	// Runs on the UI thread, which is where the WebView must be loaded.
        	if(loginMode == 1){
        		loadPage(requestUrl);

				return;
	        }
			 
			Toast toastMsg = null;	
			try {
				// No reply means the service could not be reached. The user sees a toast and the
				// activity closes.
				if(response == null || response.isEmpty()){
					toastMsg= ToastHelper.makeToast(LoginActivity.this, "루마포토 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오", 4000);
					toastMsg.show();

					LoginActivity.this.finish();
					return;
				}
			
				// result, result_no and result_msg must be present, or getString throws. The
				// JSONException is caught, and no toast is shown.
				JSONObject result_obj = new JSONObject(response);
				
				String result_msg = result_obj.getString("result_msg");
				 
				String userName = "";
				String userMobile = "";
				String userEmail = "";			
				// Success needs both result "success" and result_no "0". Only then are the name,
				// email and mobile saved with the logged-in status.
				if (result_obj.getString("result").equals("success") && result_obj.getString("result_no").equals("0")) { 
					 
					userName = result_obj.getString("user_name");
					userEmail = result_obj.getString("user_email");
					userMobile = result_obj.getString("user_mobile");
					 
					AppUtils.setLoginStatus(LoginActivity.this, true);
					SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
					editor.putString("autologin_userid", autoLoginId);
					editor.putString("login_password", "");
					editor.putString("username", userName);
					editor.putString("user_email", userEmail);
					editor.putString("user_mobile", userMobile);
					editor.commit();

					// The toast_update flag selects a longer formatted greeting that includes
					// update notices. Otherwise the toast is just the name plus the hello string.
					if (getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("toast_update", false))
						toastMsg = ToastHelper.makeToast(LoginActivity.this, String.format(LoginActivity.this.getString(R.string.format_update),
								userName, LoginActivity.this.getString(R.string.hello_user), LoginActivity.this.getString(R.string.new_version_available), LoginActivity.this.getString(R.string.content_update),
								LoginActivity.this.getString(R.string.tutorial)), 4000);
					else
						toastMsg = ToastHelper.makeToast(LoginActivity.this, userName+ LoginActivity.this.getString(R.string.hello_user), 4000);
				}else{
					// A failed check only shows the server's message. The login status set earlier
					// by getClickData is not undone.
					toastMsg = ToastHelper.makeToast(LoginActivity.this, result_msg, 4000);
				}
				
				toastMsg.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
}
