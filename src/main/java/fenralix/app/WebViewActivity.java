/*
 * Hosts a web page inside the app's own screen and connects that page to native screens, login
 * state and a rewarded ad. On start, onCreate reads the address and title from the Intent and sets
 * up the WebView with its clients, popup handling, file chooser and downloads. HtmlLoadTask then
 * fetches the page's HTML itself and hands it to the WebView, while the mobile-ads SDK initialises
 * once per process. Taps and links on the page come back through FenralixWebViewClient, which
 * matches fixed service addresses, and through JsBridge. JsBridge answers only while the current
 * page's host was recorded by loadingOwnPage, so every load the screen starts itself goes through
 * that method first.
 */
package fenralix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.printsquare.MediationAdapter;
import app.printsquare.AdInitSwitches;
import app.printsquare.AdExecutors;
import app.printsquare.RewardItem;
import app.printsquare.AdsLog;
import app.printsquare.PrintSquareUtils;
import app.printsquare.AdInitFlags;

import app.catalog3.CaseCatalog;
import app.catalog3.PhotoFrameCatalog;
import app.cart.CartStore;
import app.download.DownloadDialog;
import app.partition.download.PartitionDownloadDialog;
import app.partition.download.PartitionLoader;
import app.cydavan.download.CydaVanHardBumperDownloadDialog;
import app.photo.PhotoService;
import app.polaroid.PolaroidUtils;
import app.polaroid.PolaroidDialog;
import app.printsquare2.PrintDownloadDialog;
import app.print.ProductDownloadDialog;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.model.BookmarkStore;
import app.model.OrderItem;
import norvevex.PrintProductDownloadDialog;
import app.upload.ConfirmDialog;
import wallet.WalletXml;

import app.text.TextFormatter;
import util.ContentValuesHelper;
import util.PathUtil;
import app.network.AdInitListener;
import helpers.KakaoLogoutCallback;
import helpers.ReviewCancelListener;
import helpers.ReviewConfirmListener;
import app.network.StringUtils;
import app.network.WebViewAdCallback;
import tasks.ActivityRunnable;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.nhn.android.naverlogin.OAuthLogin;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.calendar.CalendarSelectLargeActivity;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;
import fenralix.app.cydavan.CydaVanSelectActivity;
import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.photobook.PhotoBookThemeMainActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import fenralix.app.cydavo.CydaVoThemeMainActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoSelectMainActivity;
import fenralix.app.photoprint.id.ProductIDSelectActivity;
import fenralix.app.photoprint.partition.ProductPartitionSelectActivity;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;
import fenralix.app.photoprint.square.ProductSquareSelectActivity;
import fenralix.app.photoprint.wallet.ProductWalletSelectActivity;

import q7.p2_2;
import q7.q2_2;
import q7.InitializationListener;
import q7.MobileAdsSettingManager;

/**
 * Implements the reward listener so that, when the rewarded interstitial is shown with this
 * activity as its listener, the earned reward is stored in pendingAd.
 */
public class WebViewActivity extends FenralixBaseActivity implements j7.OnUserEarnedRewardListener {
	public static final int requestCode = 0;
	public String url = "";
	public String title = "포토마루";
	public boolean isRoot = false;
	public int mainTab = 0;
	public boolean fromEventWeb = false;

	/**
	 * Holds the WebView that was made for the page's most recent window.open call. The container
	 * holds at most one, because onCreateWindow removes and destroys the old one before it adds a
	 * new one.
	 */
	public WebView popupWebView = null;
	/**
	 * Host of the page that is loading or shown now. It is written on the main thread
	 * (onPageStarted, loadingOwnPage) and read on the thread that runs JsBridge calls, so it is
	 * volatile.
	 */
	private volatile String currentPageHost = null;
	/** The hosts of the pages this screen loads itself (its start page, the ad reward page): only their pages use the bridge. */
	private final java.util.Set<String> ownPageHosts = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/**
	 * Records the host of an address this screen is about to load itself. The host becomes the
	 * current page host and joins ownPageHosts, so bridge calls from that page pass the host
	 * check. Uri.getHost returns null for addresses without a host, and in that case nothing is
	 * added. Callers must run this before they load the address.
	 */
	private void loadingOwnPage(String pageUrl) {
		currentPageHost = Uri.parse(pageUrl).getHost();
		if (currentPageHost != null) {
			ownPageHosts.add(currentPageHost);
		}
	}

	public WebView webView;
	public RelativeLayout webViewContainer;
	/**
	 * Stays null until onUserEarnedReward fires. loadInterstitialAd resets it, so a non-null value
	 * when the ad closes or fails means the reward was earned during this round.
	 */
	public RewardItem pendingAd;
	public b8.RewardedInterstitialAd interstitialAd;
	public boolean fromGoActivity = false;
	public String  goActivityParam = "";

	public static final int DEFAULT_VALUE = 0;

	// 광고 보상 여부를 담아 보상 페이지를 로드한다.
	public static void buildAndLoadUrl(WebViewActivity activity, boolean rewarded) {
		// Does nothing if the WebView was never set up. Every value comes from the
		// "fenralix_photo" preferences that login writes.
		if (activity.webView != null) {
			boolean isSnsUser = false;
			SharedPreferences rf = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			String snsSite = rf.getString("user_sns_site", "");
			// Only these four sign-in sites count as SNS users. For any other site, such as
			// "facebook", or for an empty one, sns_site, sns_id and sns_key are sent as empty
			// strings. The sns_name and login_id values are still sent.
			if (snsSite.equals("naver") || snsSite.equals("kakao") || snsSite.equals("google") || snsSite.equals("apple")) {
				isSnsUser = true;
			}
			AppUtils.getServerUrl(activity);
			// Builds the reward-page address on the fixed service host, using the path in
			// StoragePaths.adRewardPath. The value parameter is "true" only when the caller says a
			// reward was earned. The name and login id are first passed through
			// AppUtils.encodeValue, and appendQueryParameter then encodes them as well.
			String loadUrl = Uri.parse("https://app.photobook.example/").buildUpon().appendEncodedPath(StoragePaths.adRewardPath)
					.appendQueryParameter("sns_site", isSnsUser ? rf.getString("user_sns_site", "") : "")
					.appendQueryParameter("sns_id", isSnsUser ? rf.getString("user_sns_id", "") : "")
					.appendQueryParameter("sns_key", isSnsUser ? rf.getString("user_sns_key", "") : "")
					.appendQueryParameter("sns_name",
							AppUtils.encodeValue(AppUtils.stripSpecialChars(rf.getString("user_sns_name", ""))))
					.appendQueryParameter("login_id", AppUtils.encodeValue(rf.getString("autologin_userid", "")))
					.appendQueryParameter("value", rewarded ? "true" : "false").build().toString();
			// Only the encoded path is logged. The query, which carries the SNS id and key, is not
			// logged.
			ContentValuesHelper.log("url= ", Uri.parse(loadUrl).getEncodedPath(), activity.logTag);
			// The host has to be registered before loadUrl so that the reward page can call
			// JsBridge as soon as it runs.
			activity.loadingOwnPage(loadUrl);
			activity.webView.loadUrl(loadUrl);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		Intent intent = getIntent();
		// Both extras may be missing. In that case the title is null and the page address stays
		// null, and HtmlLoadTask then skips loading.
		title = intent.getStringExtra("TITLE");
		url = intent.getStringExtra("URL");
		if (url != null) {
			loadingOwnPage(url);
		}
		isRoot = intent.getBooleanExtra("ISROOT", false);
		mainTab = intent.getIntExtra("MAIN_TAB", 0);
		fromGoActivity = intent.getBooleanExtra("GOACTIVITY", false);
		// The go_activity preference is read once and then cleared with a synchronous commit, so
		// the value is used by this screen only. It is later forwarded to LoginActivity by the
		// go_member_login and go_member_regist bridge commands.
		if(fromGoActivity) {
			SharedPreferences rf = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			goActivityParam = rf.getString("go_activity","");

			SharedPreferences.Editor wf = rf.edit();
			wf.putString("go_activity", "");
			wf.commit();
		}

		fromEventWeb = intent.getBooleanExtra("FROM_EVENT_WEB", false);

		TextView txtTitle = findViewById(R.id.txtDetailTitle);
		txtTitle.setText(title);

		View btn = findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the screen was opened from the event web, it returns MENU -1 to its caller
				// and closes, whatever the page history.
				if (fromEventWeb) {
					Intent intent = new Intent().putExtra("MENU", -1);
					setResult(RESULT_OK, intent);
				} else if (webView.canGoBack()) {

					String curWebViewUrl = webView.getUrl(); // 현재 페이지
					// Compares the WebView's current address with the start address. On the start
					// page itself, or when there is no history, the code falls through to
					// finish().
					if (!curWebViewUrl.equals(url)) { // 시작페이지가 아니면?
						// 출석체크 페이지에서는 뒤로 가지 않고 시작페이지를 다시 로드한다.
						String curPage = Uri.parse(curWebViewUrl).getEncodedPath();
						String attPage = AppUtils.getPrefString(WebViewActivity.this, "pref_path_event_attendance");
						boolean isAttendancePage = false;
						// The attendance page is found either by the path that onPageStarted saved
						// in pref_path_event_attendance or by "attendance_check" in the path. On
						// that page, going back would return into the check flow, so the start
						// page is loaded again instead.
						if (curPage.equals(attPage) || curPage.contains("attendance_check")) {
							isAttendancePage = true;
						}

						if (isAttendancePage) {
							webView.loadUrl(url); // 시작페이지로 이동
						} else {
							webView.goBack();
						}
						return;
					}
				}
				// 종료
				finish();
			}
		});

		webViewContainer = findViewById(R.id.webViewContainer);
		webView = findViewById(R.id.webView);
		// JavaScript has to be on for both the bridge and the image-fitting script that
		// HtmlLoadTask appends.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Together with multiple-window support, this makes window.open reach onCreateWindow below
		// instead of loading in the main view.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);

		webView.getSettings().setMixedContentMode(0);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		webView.setHorizontalScrollbarOverlay(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setTextZoom(100);

		// Pages reach the methods of JsBridge as window.javascriptAccessor. Each method checks the
		// current host before it acts.
		webView.addJavascriptInterface(new JsBridge(), "javascriptAccessor");
		// Every link in the main view is routed through
		// FenralixWebViewClient.shouldOverrideUrlLoading. That method either opens a native screen
		// or loads the address itself.
		webView.setWebViewClient(new FenralixWebViewClient());

		webView.setWebChromeClient(new WebChromeClient(){
			// The popup fills the container on top of the main WebView. Its own client sends
			// payment addresses to PageRenderer and lets other addresses load in place.
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// each window gets a new WebView; the one of an earlier window leaves the container
				if (popupWebView != null) {
					webViewContainer.removeView(popupWebView);
					popupWebView.destroy();
				}
				popupWebView = new WebView(WebViewActivity.this);
				popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				popupWebView.getSettings().setDefaultTextEncodingName("utf-8");
				popupWebView.setWebViewClient(new WebViewClient(){
					// Calling super keeps the WebViewClient default for certificate errors, which
					// cancels the load.
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						super.onReceivedSslError(view, handler, error);
					}

					// Returning true tells the popup that PageRenderer.handlePaymentUrl has dealt
					// with the address. Returning false lets the popup load it normally.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean handled = PageRenderer.handlePaymentUrl(url, getApplication(), view);
						if (handled) {
							return true;
						}
						return false;
					}
				});
				webViewContainer.addView(popupWebView);
				// Hands the new WebView to the page through the transport in the message.
				// sendToTarget completes window.open. Returning true confirms that a window was
				// created.
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(popupWebView);
				resultMsg.sendToTarget();
				return true;
			}

			// Shows the alert as a native dialog. The JsResult must be confirmed or cancelled, or
			// the page's script stays blocked. OK confirms it, and dismissing the cancelable
			// dialog cancels it. Returning true stops the WebView's own dialog.
			public boolean onJsAlert(WebView view, String url,
									 String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										result.confirm();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										result.cancel();
									}
								})
						.setCancelable(true)
						.create()
						.show();
				return true;
			}

			// OK maps to confirm() (true in the page) and Cancel maps to cancel() (false).
			public boolean onJsConfirm(WebView view, String url,
									   String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										result.cancel();
									}
								})
						.create()
						.show();
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, final String title) {
			}

			// Only one chooser callback can be pending. A previous one is answered with null
			// first, so its page stops waiting. The new callback is then kept for
			// onActivityResult.
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				if(fileUploadCallback != null) {
					fileUploadCallback.onReceiveValue(null);
				}
				fileUploadCallback = filePathCallback;

				Intent i = fileChooserParams.createIntent();
				try {
					startActivityForResult(i, FILECHOOSER_RESULTCODE);
				} catch (ActivityNotFoundException e){
					// If no app can handle the chooser Intent, the callback is dropped and false
					// is returned, which makes the WebView cancel the file request.
					fileUploadCallback = null;
					Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					return false;
				}
				return true;
			}

		});

		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands any download the page starts to the system DownloadManager. The download
				// lands in the public Downloads folder, with a notification that stays after it
				// completes.
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The title and the saved file name are guessed from the same address,
				// Content-Disposition and MIME type, so they match.
				request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
				request.allowScanningByMediaScanner();
				request.setMimeType(mimetype);
				request.setDescription("파일 다운로드");
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
				DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(request);
				Toast.makeText(getApplicationContext(), "파일 다운로드", Toast.LENGTH_LONG).show();
			}
		});

		// The start page is fetched by HtmlLoadTask rather than by webView.loadUrl. That task also
		// registers the page host when it loads the HTML.
		new HtmlLoadTask().execute();

		// 광고 SDK 초기화
		AdInitListener initListener = new AdInitListener(this);
		MobileAdsSettingManager adsManager = MobileAdsSettingManager.getInstance();
		// Under the manager's lock, only the first caller marks initialisation as started. A later
		// caller either queues its listener while initialisation runs or gets the finished status
		// at once. The early returns end onCreate, so this block must stay last: any code placed
		// after it would be skipped in both of those cases.
		synchronized (adsManager.lock) {
			if (adsManager.initializing) {
				adsManager.listeners.add(initListener);
				return;
			}
			if (adsManager.initialized) {
				initListener.a(adsManager.getInitializationStatus());
				return;
			}
			adsManager.initializing = true;
			adsManager.listeners.add(initListener);
		}
		// Preparation, the initialisation listener and the mediation adapter are set under
		// settingLock before initialize runs. A RemoteException while setting them is logged, and
		// initialisation still goes on.
		synchronized (adsManager.settingLock) {
			try {
				adsManager.prepare(this);
				adsManager.settingService.setInitializationListener(new InitializationListener(adsManager));
				adsManager.settingService.setAdapter(new MediationAdapter());
			} catch (RemoteException e) {
				AdsLog.error("MobileAdsSettingManager initialization failed", e);
			}
			AdInitFlags.load(this);
			// AdInitFlags.load must run before INIT_ON_BG_THREAD is read. Each of the two executor
			// paths needs both its switch and that flag. Without them, initialize runs here on the
			// main thread.
			if ((Boolean) AdInitSwitches.a.get() && (Boolean) q7.FlagStore.INSTANCE.reader.read(AdInitFlags.INIT_ON_BG_THREAD)) {
				AdsLog.info("Initializing on bg thread");
				AdExecutors.a.execute(new p2_2(adsManager, this, 0));
			} else if ((Boolean) AdInitSwitches.b.get() && (Boolean) q7.FlagStore.INSTANCE.reader.read(AdInitFlags.INIT_ON_BG_THREAD)) {
				AdExecutors.b.execute(new q2_2(adsManager, this, 0));
			} else {
				AdsLog.info("Initializing on calling thread");
				adsManager.initialize(this);
			}
		}
	}

	/**
	 * Loads a rewarded interstitial. With showWhenLoaded set, it shows the ad as soon as it
	 * arrives. If the load fails, it loads the reward page right away instead.
	 */
	public final void loadInterstitialAd(final boolean showWhenLoaded) {
		// Clears the reward from any earlier round, so only a reward earned from this ad counts.
		pendingAd = null;

		final j7.AdRequest request = new j7.AdRequest(new j7.AdRequest.Builder());
		if (!isFinishing()) {
			b8.RewardedInterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, new b8.RewardedInterstitialAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(j7.LoadAdError loadAdError) {
					Log.d(logTag, loadAdError.toString());
					interstitialAd = null;

					buildAndLoadUrl(WebViewActivity.this, pendingAd != null);
				}

				@Override
				public void onAdLoaded(Object loadedAd) {
					b8.RewardedInterstitialAd interstitialAdItem = (b8.RewardedInterstitialAd) loadedAd;
					Log.d(logTag, "Ad was loaded.");
					interstitialAd = interstitialAdItem;
					interstitialAd.setFullScreenContentCallback(new WebViewAdCallback(WebViewActivity.this));

					if (showWhenLoaded) {
						if (interstitialAd != null) {
							// Passes this activity as both the host and the reward listener, so an
							// earned reward ends up in onUserEarnedReward.
							interstitialAd.show(WebViewActivity.this, WebViewActivity.this);
						} else {
							loadInterstitialAd(true);
						}
					}
				}
			});
		}
	}

	@Override
	public void onUserEarnedReward(RewardItem rewardItem) {
		pendingAd = rewardItem;
	}

	/**
	 * The request code for the file chooser. onActivityResult uses it to tell chooser results from
	 * login results.
	 */
	private final static int FILECHOOSER_RESULTCODE = 100;
	public ValueCallback<Uri[]> fileUploadCallback;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Answers the pending chooser callback with the parsed Uris, or with null when the user
		// cancels. The callback is then cleared, so it is answered exactly once.
		if (FILECHOOSER_RESULTCODE == requestCode) {
			if (fileUploadCallback == null) {return;}
			fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			fileUploadCallback = null;
		}	else if (fromGoActivity) {
			if(((requestCode == 0) || (requestCode == 1)) &&  (resultCode == Activity.RESULT_OK)) {
				// 로그인 정보로 이벤트 목록 주소를 다시 만든다.
				AppUtils.getServerUrl(this);
				SharedPreferences rf = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				// Builds the event-list address again from the current preferences. Reading from
				// the inside out, the parameters are login_id, version (StoragePaths.tempPath),
				// sns_site, sns_id, sns_key and frkey, each paired with the preference of that
				// name. The login id is filled in only when the user is logged in or is a guest
				// with a non-empty autologin_userid.
				url = TextFormatter.appendPreference(rf, "friend_invitation", "",
						StringUtils.newBuilder(TextFormatter.appendPreference(rf, "user_sns_key", "",
						StringUtils.newBuilder(TextFormatter.appendPreference(rf, "user_sns_id", "",
						StringUtils.newBuilder(TextFormatter.appendPreference(rf, "user_sns_site", "",
						StringUtils.newBuilder(StringUtils.newBuilder((rf.getBoolean("loginstatus", false)
								|| rf.getString("guest", "0").equals("1"))
								&& !rf.getString("autologin_userid", "").equals("")
								? TextFormatter.appendPreference(rf, "autologin_userid", "",
										android.support.v4.media.TextAndTotals.newBuilder("https://app.photobook.example//service/event/list.s2.asp?login_id="))
								: "https://app.photobook.example//service/event/list.s2.asp?login_id=", "&version=")
								.append(StoragePaths.tempPath).toString(), "&sns_site=")), "&sns_id=")), "&sns_key=")), "&frkey="));
				// Fetches the new address. The back-navigation checks now compare against this
				// rebuilt url.
				new HtmlLoadTask().execute();
			}
		}
	}


	@Override
	public void onBackPressed() {
		if (fromEventWeb) {
			Intent intent = new Intent().putExtra("MENU", -1);
			setResult(RESULT_OK, intent);
		} else if (webView.canGoBack()) {
			// If the WebView has history but is on the start page, the code falls through to
			// finish(). Going further back would leave the start page.
			if (!webView.getUrl().equals(url)) {
				webView.goBack();
				return;
			}
		} else {
			if (isRoot) {
				restartHome(mainTab);
				return;
			}
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing zeros turns off the transition animation each time the screen comes to the
		// front.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Fetches the page over HTTP in the background and then loads the HTML into the WebView on the
	 * main thread. A LoadingDialog stays up until onPostExecute. Each call to execute needs a new
	 * instance.
	 */
	public class HtmlLoadTask extends AsyncTask<Void, Void, Void> {

		public String url;
		public String htmlContent = "";
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Resets the fields before the fetch, so the task never starts with stale HTML.
			htmlContent = "";
			url = "";
			progressDialog = new LoadingDialog(WebViewActivity.this);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... unused) {
			// The address is copied from the activity on the background thread. onPostExecute then
			// loads that same address even if the activity's url changes meanwhile.
			url = WebViewActivity.this.url;
			try {
				/* HttpClient 를 이용하여 인터넷으로 부터 HTML 소스를 받는다. */
				org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
				// An address that PageRenderer.isValidUrl rejects is not fetched. htmlContent then
				// stays empty, and onPostExecute still loads that empty page.
				if (PageRenderer.isValidUrl(url)) {
					// The page is requested with a POST. An IOException is only printed, which
					// leaves htmlContent empty or partly filled. A script is then appended that
					// fits wide images to the window width. For example, in a 360-pixel window a
					// 720×480 image gets a height of round(480 × 360/720) = 240 and a width of 360
					// − 5 = 355.
					org.apache.http.HttpEntity response = httpClient.execute(new org.apache.http.client.methods.HttpPost(url)).getEntity();
					// This one detail path is served in EUC-KR. Reading it as UTF-8 would garble
					// its Korean text, so every other page is read as UTF-8.
					if(url.contains("service/menu/detail_galrilio_v2")) {
						htmlContent = AppUtils.readStream(response.getContent(), "euc-kr");
					} else {
						htmlContent = AppUtils.readStream(response.getContent(), "utf-8");
					}
					// 이미지를 화면 폭에 맞추는 스크립트
					htmlContent += "<script type='text/javascript'> window.onload = function(){ var winW = 630, winH = 460; if (document.body && document.body.offsetWidth) { winW = document.body.offsetWidth; winH = document.body.offsetHeight;}if (document.compatMode=='CSS1Compat' &&document.documentElement &&document.documentElement.offsetWidth ) {winW = document.documentElement.offsetWidth; winH = document.documentElement.offsetHeight; }if (window.innerWidth && window.innerHeight) { winW = window.innerWidth; winH = window.innerHeight; } w=winW; for( var i = 0; i < document.images.length; i++ ) { var img = document.images[i]; if( img.width > w) { var het = Math.round( img.height * ( w/img.width ) ); img.height = het + 'px'; img.style.height = het + 'px'; var wid = w-5; img.width = wid + 'px'; img.style.width = wid + 'px'; img.style.display='block'; }; }} </script>";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// The dialog is dismissed first, so it closes even when no page is loaded.
			progressDialog.dismiss();
			if (url != null) {
				loadingOwnPage(url);
				// The fetched address serves as both the base URL and the history URL, so relative
				// links resolve against it. loadingOwnPage runs first, so the bridge accepts calls
				// from that host.
				webView.loadDataWithBaseURL(url, htmlContent, "text/html; charset=utf-8", "utf8", url);
			}
		}
	}

	/**
	 * Handles page events and link taps in the main WebView. It records the page host, remembers
	 * which page led to the attendance check, and turns fixed service addresses into native
	 * screens.
	 */
	public class FenralixWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every navigation updates the host that JsBridge checks against, including
			// navigations to hosts that were never registered. A null address clears it.
			currentPageHost = (url == null) ? null : Uri.parse(url).getHost();
			//이벤트 참석하기 페이지 정보_저장하기
			if(WebViewActivity.this.webView != null && WebViewActivity.this.webView.getUrl() != null && WebViewActivity.this.webView.getUrl().contains("attendance_check")) {
				// Needs at least two history entries, so that there is a page before the
				// attendance check.
				int listSize = WebViewActivity.this.webView.copyBackForwardList().getSize();
				if (listSize < 2) {
					return;
				}
				// The entry just before the last one is the page that led to the attendance check.
				// Its path is saved for the back button, which treats that path as the attendance
				// page.
				String lastUrl = WebViewActivity.this.webView.copyBackForwardList().getItemAtIndex(listSize - 2).getUrl(); //이전 페이지 url
				String lastPage = Uri.parse(lastUrl).getEncodedPath();
				AppUtils.setPrefString(WebViewActivity.this, "pref_path_event_attendance", lastPage);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try {
				// Plain web addresses skip this block and go on to the fixed-address checks below.
				// Custom schemes are sent to other apps here.
				if (url == null || url.startsWith("http://") || url.startsWith("https://"))	{
				} else if(url.contains("onestore")) {
					// Addresses that contain "onestore" open in that store's app when its package
					// is installed. Otherwise its fixed web page opens. Both cases consume the
					// navigation.
					boolean isApp = PageRenderer.isPackageInstalled(WebViewActivity.this, "com.skt.skaf.A000Z00040");
					if(isApp) {
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
						view.getContext().startActivity(intent);
						return true;
					} else {
						String storeUrl = "https://m.onestore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=0000675749";
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(storeUrl));
						startActivity(intent);
						return true;
					}

				} else {
					Intent intent = null;
					try {
						// Custom-scheme and intent: addresses are parsed as intent URIs. An
						// address that cannot be parsed returns false, so the WebView tries to
						// load it itself.
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException ex) {
						return false;
					}
					Uri uri = Uri.parse(intent.getDataString());
					// Only the data part of the parsed Intent is kept. The Intent is rebuilt as a
					// plain ACTION_VIEW, so the address cannot pick a component or extras.
					intent = new Intent("android.intent.action.VIEW", uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent);

						// Once an app has started, every scheme consumes the navigation.
						if (url.startsWith("wonderprint://")) {
							return true;
						}
						return true;
					} catch (ActivityNotFoundException e) {
						if (url.startsWith("wonderprint://")) {
							return true;
						}
						if (url.startsWith("ispmobile://")) {
							return false;
						}
						if (url.startsWith("intent:")) {
							try {
								Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + excepIntent.getPackage());
								Intent marketIntent = new Intent(Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("market://search?q=" + excepIntent.getPackage()));
								marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(marketIntent);
							} catch (URISyntaxException e1) {
								Log.e("<INIPAYMOBILE>", "INTENT:// 인입될시 예외 처리  오류 : " + e1);
							}
						}
					}
				}
			} catch(Exception e) {
				Log.i(logTag, "shouldOverrideUrlLoading Exception:"+e);
			}

			// Each service address below is compared exactly, including the double slash after the
			// host. Any other spelling ends up in the final loadUrl.
			SharedPreferences rfInfo = WebViewActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			AppUtils.getServerUrl(WebViewActivity.this);
			// The book-making page opens the theme screen with themeName "-1" and closes this
			// screen.
			if(url.equals("https://app.photobook.example//service/main/book_make.asp")) {
					Intent intent = new Intent(WebViewActivity.this, PhotoBookThemeMainActivity.class);
					intent.putExtra("themeName", "-1");
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					return true;
			}
			AppUtils.getServerUrl(WebViewActivity.this);
			if (url.equals("https://app.photobook.example//service/main/photo_make.asp")) {
					Intent intent = new Intent(WebViewActivity.this, PhotoSelectMainActivity.class);
					intent.putExtra("PRINT_INFO", new OrderItem());
					// Clears the shared photo-selection caches, so the photo picker starts empty.
					PhotoCache.itemIds.clear();
				BookmarkStore.bookmarks.clear();
					startActivity(intent);
					overridePendingTransition(0, 0);
					return true;
			}
			AppUtils.getServerUrl(WebViewActivity.this);
			if (url.equals("https://app.photobook.example//service/main/frame_make.asp")) {
				// 포토엠 업데이트
				if(PhotoFrameCatalog.downloadNeeded) {
					// While the frame catalogue needs a download, ConfirmDialog is shown first.
					// The frame screen opens only if the user confirms and the download has
					// finished by the time the dialog closes.
					ConfirmDialog dialog = new ConfirmDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							ConfirmDialog dialog = (ConfirmDialog) i;
							if(dialog.confirmed) {
								if(!PhotoFrameCatalog.downloadNeeded) {
									Intent intent = new Intent(WebViewActivity.this, PhotoFrameMainActivity.class);
									WebViewActivity.this.startActivity(intent);
									WebViewActivity.this.finish();
									overridePendingTransition(0, 0);
								}
							}
						}
					});
				} else {
					Intent intent = new Intent(WebViewActivity.this, PhotoFrameMainActivity.class);
					WebViewActivity.this.startActivity(intent);
					WebViewActivity.this.finish();
					overridePendingTransition(0, 0);
				}

					return true;
			}
			AppUtils.getServerUrl(WebViewActivity.this);
			if (url.equals("https://app.photobook.example//service/main/calendar_make.asp")) {
				Intent intent = new Intent(WebViewActivity.this, CalendarSelectLargeActivity.class);
				PhotoBookRegistry.selectedIds.clear();
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);

				return true;
			}
			AppUtils.getServerUrl(WebViewActivity.this);
			if (url.equals("https://app.photobook.example//service/main/case_make.asp")) {

				// The case catalogue is checked for updates. If it needs one, the selection screen
				// opens only after the download dialog reports that it finished. Otherwise the
				// screen opens at once.
				if(CaseCatalog.needsUpdate(WebViewActivity.this)) {
					CydaVanHardBumperDownloadDialog dialog = new CydaVanHardBumperDownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							CydaVanHardBumperDownloadDialog dialog = (CydaVanHardBumperDownloadDialog) i;
							if (dialog.finished) {
								Intent intent = new Intent(WebViewActivity.this, CydaVanSelectActivity.class);
								startActivity(intent);
								finish();
								BookmarkStore.bookmarks.clear();
								overridePendingTransition(0, 0);
							}
						}
					});
				} else {
					Intent intent = new Intent(WebViewActivity.this, CydaVanSelectActivity.class);
					BookmarkStore.bookmarks.clear();
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
				return true;
			}
			AppUtils.getServerUrl(WebViewActivity.this);
			// The three main pages restart MainHomeActivity on tabs 0, 1 and 2. These branches do
			// not return, so they also reach view.loadUrl at the end.
			if (url.equals("https://app.photobook.example//service/main/book_main.asp")) {
				Intent intent = new Intent(WebViewActivity.this, MainHomeActivity.class);
				intent.putExtra("MAIN_TAB", 0);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				AppUtils.getServerUrl(WebViewActivity.this);
				if (url.equals("https://app.photobook.example//service/main/photo_main.asp")) {
					Intent intent = new Intent(WebViewActivity.this, MainHomeActivity.class);
					intent.putExtra("MAIN_TAB", 1);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				} else {
					AppUtils.getServerUrl(WebViewActivity.this);
					if (url.equals("https://app.photobook.example//service/main/collage_main.asp")) {
						Intent intent = new Intent(WebViewActivity.this, MainHomeActivity.class);
						intent.putExtra("MAIN_TAB", 2);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
					} else if(url.equals("https://play.google.com/store/apps/details?id=fenralix.app")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fenralix.app"));
						startActivity(intent);
						return true;
					} else if(url.equals("https://www.photobook.example/sub_member/member_join.asp")) {
						// The join page is not shown when the user is already logged in. Otherwise
						// it is swapped for LoginActivity with reqresult set.
						if (rfInfo.getBoolean("loginstatus", false)) {
							Toast toast = Toast.makeText(WebViewActivity.this, "이미 로그인 되었습니다.", Toast.LENGTH_SHORT);
							toast.show();
							return true;
						} else {
							Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
							intent.putExtra("openpage", "questionlist");
							intent.putExtra("reqresult", true);
							startActivity(intent);
							finish();
							overridePendingTransition(0, 0);
						}
					} else {
						AppUtils.getServerUrl(WebViewActivity.this);
						if(url.equals("https://app.photobook.example//service/product/photo.asp")) {
							// Product pages close this screen with a MENU code for the caller:
							// photo 2, book 1, case 4, frame 8, calendar 3.
							Intent resultIntent = new Intent().putExtra("MENU", 2);
							setResult(RESULT_OK, resultIntent);
							finish();
						} else {
							AppUtils.getServerUrl(WebViewActivity.this);
							if(url.equals("https://app.photobook.example//service/product/book_1.0.1.asp")) {
								Intent resultIntent = new Intent().putExtra("MENU", 1);
								setResult(RESULT_OK, resultIntent);
								finish();
							} else {
								AppUtils.getServerUrl(WebViewActivity.this);
								if(url.equals("https://app.photobook.example//service/product/case.asp")) {
									Intent resultIntent = new Intent().putExtra("MENU", 4);
									setResult(RESULT_OK, resultIntent);
									finish();
								} else {
									AppUtils.getServerUrl(WebViewActivity.this);
									if(url.equals("https://app.photobook.example//service/product/frame.asp")) {
										Intent resultIntent = new Intent().putExtra("MENU", 8);
										setResult(RESULT_OK, resultIntent);
										finish();
									} else {
										AppUtils.getServerUrl(WebViewActivity.this);
										if(url.equals("https://app.photobook.example//service/product/calendar.asp")) {
											Intent resultIntent = new Intent().putExtra("MENU", 3);
											setResult(RESULT_OK, resultIntent);
											finish();
										}
									}
								}
							}
						}
					}
				}
			}
			// Every address that has not returned yet is loaded in this WebView, and true is
			// returned. The navigation never goes back to the WebView's default handling.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * The object exposed to page scripts as javascriptAccessor. Every exposed method first checks
	 * that the current page host is one this screen loaded itself. Calls arrive on a thread other
	 * than the main one.
	 */
	public class JsBridge {

		/**
		 * Reads the volatile host once, so the null check and the lookup see the same value. A
		 * page on any host that was not registered through loadingOwnPage gets false.
		 */
		private boolean isTrustedPage() {
			String pageHost = currentPageHost;
			return pageHost != null && ownPageHosts.contains(pageHost);
		}

		@JavascriptInterface
		public void getClickData2(String url) {
			if (!isTrustedPage()) {
				return;
			}
			Log.v(logTag, url);
			if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
			} else {
				url = PathUtil.withPrefix("https://", url);
			}
			// The address opens in an outside app through ACTION_VIEW, not in this WebView.
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			startActivity(intent);
		}

		@JavascriptInterface
		public void getClickData(String data) {
			if (!isTrustedPage()) {
				return;
			}
			Log.v(logTag, data);
			// The review prompt cannot be dismissed by tapping outside it. Its buttons go to the
			// review listeners.
			if (data.equals("write_review")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("리뷰쓰기")
						.setMessage("포토마루는 여러분들의 응원을 먹고 자랍니다.\n여러분의 리뷰와 별점은 더 좋은 서비스를 만드는데 큰힘이 됩니다.\n\n리뷰를 남기시겠습니까?\n")
						.setCancelable(false)
						.setPositiveButton("확인", new ReviewConfirmListener(WebViewActivity.this))
						.setNegativeButton("취소", new ReviewCancelListener(WebViewActivity.this));
				// This runs on the bridge thread: the dialog is made and shown on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						builder.create().show();
					}
				});
				return;
			} else if (data.equals("member_login")) {
				// Opens the home screen and then LoginActivity on top of it, so that back from the
				// login screen lands on home.
				Intent intent = new Intent(WebViewActivity.this, MainHomeActivity.class);
				startActivity(intent);
				intent = new Intent(WebViewActivity.this, LoginActivity.class);
				intent.putExtra("reqresult", true);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				return;
			} else if (data.equals("member_registration")) {
				// finish() only marks the screen to close. The Intents after it still start, so
				// registration opens over the home screen.
				finish();

				Intent intent = new Intent(WebViewActivity.this, MainHomeActivity.class);
				startActivity(intent);

				intent = new Intent(WebViewActivity.this, RegisterActivity.class);
				startActivity(intent);
				return;
			}

			// Each menu command closes this screen with a MENU code for the caller. The codes run
			// from 1 (book_main) to 8 (photoframe_main).
			if (data.equals("book_main")) {
					Intent resultIntent = new Intent().putExtra("MENU", 1);
					setResult(RESULT_OK, resultIntent);
					finish();
					return;
			} else if(data.equals("photo_main")) {
					Intent resultIntent = new Intent().putExtra("MENU", 2);
					setResult(RESULT_OK, resultIntent);
					finish();
					return;
			} else if(data.equals("calendar_main")) {
					Intent resultIntent = new Intent().putExtra("MENU", 3);
					setResult(RESULT_OK, resultIntent);
					finish();
					return;
			} else if(data.equals("phone_case_main")) {
					Intent resultIntent = new Intent().putExtra("MENU", 4);
					setResult(RESULT_OK, resultIntent);
					finish();
					return;
			} else if(data.equals("cydavo_main")) {
				Intent resultIntent = new Intent().putExtra("MENU", 5);
				setResult(RESULT_OK, resultIntent);
				finish();
				return;
			} else if(data.equals("event_list")) {
				Intent resultIntent = new Intent().putExtra("MENU", 6);
				setResult(RESULT_OK, resultIntent);
				finish();
				return;
			} else if(data.equals("metalframe_main")) {
				Intent resultIntent = new Intent().putExtra("MENU", 7);
				setResult(RESULT_OK, resultIntent);
				finish();
				return;
			} else if(data.equals("photoframe_main")) {
				Intent resultIntent = new Intent().putExtra("MENU", 8);
				setResult(RESULT_OK, resultIntent);
				finish();
				return;
			} else if (data.equals("book_make") || data.equals("book_make_soft_5x7") || data.equals("book_make_soft_6x6") ||
					data.equals("book_make_soft_6x8") || data.equals("book_make_soft_8x8") || data.equals("book_make_hard_6x6") || data.equals("book_make_hard_6x8") ||
					data.equals("book_make_hard_8x8") || data.equals("book_make_hard_10x10") || data.equals("book_make_hard_12x12")) {
				// Picks the cover size from the command. For example, book_make and
				// book_make_hard_8x8 both give 3, book_make_soft_5x7 gives 1 and
				// book_make_hard_12x12 gives 8. This screen stays open under the theme screen.
				Intent intent = new Intent(WebViewActivity.this, PhotoBookThemeMainActivity.class);
				// A name that matches none of these leaves CoverSize unset. That cannot happen
				// here, because the outer condition lists the same names.
				if (data.equals("book_make_hard_8x8") || data.equals("book_make")) {
					intent.putExtra("CoverSize", 3);
				} else if (data.equals("book_make_soft_8x8")) {
					intent.putExtra("CoverSize", 9);
				} else if (data.equals("book_make_hard_6x8")) {
					intent.putExtra("CoverSize", 2);
				} else if (data.equals("book_make_soft_6x8")) {
					intent.putExtra("CoverSize", 7);
				} else if (data.equals("book_make_soft_5x7")) {
					intent.putExtra("CoverSize", 1);
				} else if (data.equals("book_make_soft_6x6")) {
					intent.putExtra("CoverSize", 4);
				} else if (data.equals("book_make_hard_6x6")) {
					intent.putExtra("CoverSize", 6);
				} else if (data.equals("book_make_hard_10x10")) {
					intent.putExtra("CoverSize", 5);
				} else if (data.equals("book_make_hard_12x12")) {
					intent.putExtra("CoverSize", 8);
				}
				intent.putExtra("themeName", "-1");
				startActivity(intent);
				return;
			} else if (data.equals("photo_make")) {
				// Starts the photo picker with a new OrderItem and empty caches, and closes this
				// screen.
				Intent intent = new Intent(WebViewActivity.this, PhotoSelectMainActivity.class);
				intent.putExtra("PRINT_INFO", new OrderItem());
				PhotoCache.itemIds.clear();
				BookmarkStore.bookmarks.clear();
				startActivity(intent);
				finish();
				return;
			} else if (data.equals("identi_make")) {
				// 증명사진
				if (PhotoService.hasPendingUpdates(WebViewActivity.this)) {
					// The product screens below share one pattern. If their data is outdated, a
					// download dialog is shown and the product screen opens only when the dialog's
					// finished flag (or downloadDone, or complete) is set after it closes.
					// Otherwise the screen opens at once. Only some of these branches close this
					// screen.
					ProductDownloadDialog dialog = new ProductDownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							ProductDownloadDialog dialog = (ProductDownloadDialog) i;
							if (dialog.finished) {
								Intent intent = new Intent(WebViewActivity.this, ProductIDSelectActivity.class);
								startActivity(intent);
								finish();

								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					// Without a pending update, the ID-photo screen opens over this one and this
					// screen stays on the back stack.
					Intent intent = new Intent(WebViewActivity.this, ProductIDSelectActivity.class);
					startActivity(intent);
					BookmarkStore.bookmarks.clear();
					return;
				}
			} else if (data.equals("wallet_make")) {
				// 지갑사진
				if (WalletXml.needsThemeUpdate(WebViewActivity.this)) {
					// Wallet-photo data is checked through WalletXml. The download dialog in this
					// branch reports success in downloadDone.
					PrintProductDownloadDialog dialog = new PrintProductDownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							PrintProductDownloadDialog dialog = (PrintProductDownloadDialog) i;
							if (dialog.downloadDone) {
								Intent intent = new Intent(WebViewActivity.this, ProductWalletSelectActivity.class);
								startActivity(intent);
								finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, ProductWalletSelectActivity.class);
					startActivity(intent);
					finish();
					BookmarkStore.bookmarks.clear();
					return;
				}
			} else if (data.equals("polaroid_make")) {
				// 폴라로이드 사진
				if (PolaroidUtils.isProductInfoOutdated(WebViewActivity.this)) {
					PolaroidDialog dialog = new PolaroidDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							PolaroidDialog dialog = (PolaroidDialog) i;
							if (dialog.finished) {
								Intent intent = new Intent(WebViewActivity.this, ProductPolaroidSelectActivity.class);
								startActivity(intent);
								finish();

								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, ProductPolaroidSelectActivity.class);
					startActivity(intent);
					finish();
					BookmarkStore.bookmarks.clear();
					return;
				}
			} else if (data.equals("square_make")) {
				// 정방형 사진
				if (PrintSquareUtils.needsProductUpdate(WebViewActivity.this)) {
					PrintDownloadDialog dialog = new PrintDownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							PrintDownloadDialog dialog = (PrintDownloadDialog) i;
							if (dialog.finished) {
								Intent intent = new Intent(WebViewActivity.this, ProductSquareSelectActivity.class);
								startActivity(intent);
								finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, ProductSquareSelectActivity.class);
					startActivity(intent);
					finish();
					BookmarkStore.bookmarks.clear();
					return;
				}
			} else if (data.equals("division_make")) {
				// 레이아웃사진
				if (PartitionLoader.isPartitionOutdated(WebViewActivity.this)) {
					PartitionDownloadDialog dialog = new PartitionDownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							PartitionDownloadDialog dialog = (PartitionDownloadDialog) i;
							if (dialog.finished) {
								Intent intent = new Intent(WebViewActivity.this, ProductPartitionSelectActivity.class);
								startActivity(intent);
								finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, ProductPartitionSelectActivity.class);
					startActivity(intent);
					BookmarkStore.bookmarks.clear();
					return;
				}
			} else if (data.equals("frame_photo_make") || data.equals("frame_mat_make")) {
				// 포토엠 업데이트
				if (PhotoFrameCatalog.downloadNeeded) {
					ConfirmDialog dialog = new ConfirmDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							ConfirmDialog dialog = (ConfirmDialog) i;
							// Both conditions are checked when the dialog closes. The frame screen
							// opens only when the user confirmed and the catalogue no longer needs
							// a download.
							if (dialog.confirmed && !PhotoFrameCatalog.downloadNeeded) {
								Intent intent = new Intent(WebViewActivity.this, PhotoFrameMainActivity.class);
								BookmarkStore.bookmarks.clear();
								startActivity(intent);
								finish();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, PhotoFrameMainActivity.class);
					BookmarkStore.bookmarks.clear();
					startActivity(intent);
					finish();
					return;
				}
			} else if (data.equals("frame_metal_make") || data.equals("metal_square_make") || data.equals("metal_rectangle_make")) {
				// 금속액자사진
				if (androidx.activity.MetalFrameCatalog.needsDownload(WebViewActivity.this)) {
					DownloadDialog dialog = new DownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							DownloadDialog dialog = (DownloadDialog) i;
							if (dialog.complete) {
								// When the metal-frame download completes, the design screen opens
								// but this screen stays open.
								Intent intent = new Intent(WebViewActivity.this, MetalFrameDesignSelectActivity.class);
								startActivity(intent);
								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, MetalFrameDesignSelectActivity.class);
					startActivity(intent);
					BookmarkStore.bookmarks.clear();
					return;
				}

			} else if (data.equals("cydavo_3x5_H_make") || data.equals("cydavo_5x5_H_make")) {
				// make phoghopack homecase
				Intent intent = new Intent(WebViewActivity.this, CydaVoThemeMainActivity.class);
				// The hard (H) and soft (S) pack covers open the same theme screen. The 3x5 and
				// 5x5 sizes are not told apart here.
				intent.putExtra("PACK_COVER_TYPE", "H");
				startActivity(intent);
				BookmarkStore.bookmarks.clear();
				return;
			} else if (data.equals("cydavo_3x5_S_make") || data.equals("cydavo_5x5_S_make")) {
				// make phoghopack softcase
				Intent intent = new Intent(WebViewActivity.this, CydaVoThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE", "S");
				startActivity(intent);
				BookmarkStore.bookmarks.clear();
				return;
			} else if (data.equals("case_hard_make")  || data.equals("case_tough_make")) {
				// The case screen gets caseType 1 for hard and 2 for tough. The other download
				// paths use a finished flag in the same way.
				if(CaseCatalog.needsUpdate(WebViewActivity.this)) {
					CydaVanHardBumperDownloadDialog dialog = new CydaVanHardBumperDownloadDialog(WebViewActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface i) {
							CydaVanHardBumperDownloadDialog dialog = (CydaVanHardBumperDownloadDialog) i;
							if (dialog.finished) {
								Intent intent = new Intent(WebViewActivity.this, CydaVanSelectActivity.class);
								// Inside this branch, data is one of the two names. So
								// case_hard_make gives 1, and case_tough_make makes both tests
								// false, which gives 2.
								if(data.equals("case_hard_make") || !data.equals("case_tough_make"))
									intent.putExtra("caseType", 1);
								else
									intent.putExtra("caseType", 2);
								startActivity(intent);
								finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					Intent intent = new Intent(WebViewActivity.this, CydaVanSelectActivity.class);
					if(data.equals("case_hard_make") || !data.equals("case_tough_make"))
						intent.putExtra("caseType", 1);
					else
						intent.putExtra("caseType", 2);
					startActivity(intent);
					finish();

					BookmarkStore.bookmarks.clear();
					return;
				}
			} else if (data.equals("calendar_make_8x6_desk") || data.equals("calendar_make_11x8_desk") ||
					data.equals("calendar_make_11x8_wall") || data.equals("calendar_make_15x10_wall") ||
					data.equals("calendar_make_4x5_mini") || data.equals("calendar_make") ||
					data.equals("calendar_make_mini")) {
				// 달력
				Intent intent = new Intent(WebViewActivity.this, CalendarSelectLargeActivity.class);
				// Only calendar_make_mini sends new_make 1. All the other calendar commands send
				// 0.
				if (!data.equals("calendar_make_mini")) {
					intent.putExtra("new_make", 0);
				} else {
					intent.putExtra("new_make", 1);
				}
				startActivity(intent);
				finish();
				PhotoBookRegistry.selectedIds.clear();

				BookmarkStore.bookmarks.clear();
				return;
			} else if (data.equals("go_member_login")) {
				Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
				intent.putExtra("reqresult", true);
				// Passes on the go_activity value that onCreate read and cleared, so the login
				// screen can carry on to the requested place.
				intent.putExtra("go_activity_param", goActivityParam);
				startActivity(intent);
				finish();
				return;
			} else if (data.equals("go_member_regist")) {
				Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
				// Where 3 is the mark for opening the login screen on its sign-up part.
				intent.putExtra("Where", 3);   // 회원가입화면으로 거르기 위해서 표시한다.
				intent.putExtra("reqresult", true);
				intent.putExtra("go_activity_param", goActivityParam);
				startActivity(intent);
				finish();
				return;
			} else if (data.contains("kakao_plus_friend") || data.contains("kakao_chatting")) {
				// The two chat commands are accepted and do nothing here.
				return;
			} else if (data.equals("fenralix_app_logout")) {
				// Logs out. It clears the stored credentials, signs out of the SNS provider,
				// clears the SNS and delivery preferences, resets the cart upload status and
				// returns to the home screen.
				AppUtils.setLoginStatus(WebViewActivity.this, false);

				// A second editor collects the remaining changes. The SNS site is read below
				// before that editor's writes are committed, so it still holds the site the user
				// signed in with.
				SharedPreferences rfInfo = WebViewActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor wf = rfInfo.edit();
				wf.putString("autologin_userid", "");
				wf.putString("login_password", "");
				wf.putString("username", "");
				androidx.appcompat.widget.PrefsAndText.putTwoAndCommit(wf, "user_email", "", "user_mobile", "");
				rfInfo = WebViewActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				wf = rfInfo.edit();
				wf.putBoolean("autologin", false);
				wf.putString("saveID", "0");
				wf.putString("guest", "0");
				// Each provider is signed out through its own SDK. Naver's logout runs on an
				// AsyncTask, off the bridge thread's caller.
				if (rfInfo.getString("user_sns_site", "").equals("naver")) {
					new android.os.AsyncTask() {
						@Override
						public Object doInBackground(Object[] objects) {
							OAuthLogin.getInstance().logout(WebViewActivity.this);
							return null;
						}
					}.execute();
				} else if (rfInfo.getString("user_sns_site", "").equals("google")) {
					// Builds the same options as sign-in (email, ID token, Drive appdata scope),
					// so signOut applies to that client configuration.
					GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;
					GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(gso).requestEmail();
					String key = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
					builder = builder.requestIdToken(key);
					builder = builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
					gso = builder.build();

					// The completion listener only logs, whatever the task's outcome.
					new GoogleSignInClient(WebViewActivity.this, gso).signOut().addTaskCompleteListener(WebViewActivity.this, new z9.TaskCompleteListener<Void>() {
						@Override
						public void onComplete(z9.PlayServicesTask<Void> task) {
							Log.d(logTag, "Google:Sign Out Success");
						}
					});
				} else if (rfInfo.getString("user_sns_site", "").equals("facebook")) {
					// Facebook's logout is synchronous, so the success log is written straight
					// after the call.
					m6.LoginManager.getInstance().logOut();
					Log.d(logTag, "Facebook:Sign Out Success");
				} else if (rfInfo.getString("user_sns_site", "").equals("kakao")) {
					// The Kakao logout goes through the client's lazily made API. Its outcome is
					// reported to KakaoLogoutCallback.
					oc.UserApiClient kakaoClient = oc.UserApiClient.getInstance();
					KakaoLogoutCallback logoutCallback = new KakaoLogoutCallback(this);
					kakaoClient.lazyApi.getValue().logout(new oc.UserApiClient.LogoutCallbackAdapter(kakaoClient, logoutCallback));
				}
				// The SNS identity and the saved delivery details are blanked. The final
				// putTwoAndCommit call sends this editor's changes.
				wf.putString("user_sns_site", "");
				wf.putString("user_sns_id", "");
				wf.putString("user_sns_name", "");
				wf.putString("user_sns_key", "");
				wf.putString("user_sns_birth", "");
				wf.putString("user_sns_gender", "");

				wf.putString("pref_info_delivery_name", "");
				wf.putString("pref_info_delivery_address", "");
				wf.putString("pref_info_delivery_addressdetail", "");
				wf.putString("pref_info_delivery_phone1", "");
				wf.putString("pref_info_delivery_phone2", "");
				wf.putString("pref_info_delivery_phone3", "");
				wf.putString("pref_info_delivery_email", "");
				androidx.appcompat.widget.PrefsAndText.putTwoAndCommit(wf, "pref_info_delivery_post1", "", "pref_info_delivery_post2", "");

				Toast.makeText(WebViewActivity.this, "로그아웃 되었습니다.", Toast.LENGTH_SHORT).show();
				// Resets the upload status of the cart database and then closes the database
				// handle.
				CartStore cartStore = new CartStore(WebViewActivity.this);
				cartStore.resetCartUploadStatus();
				cartStore.resetCartUploadStatus();
				cartStore.db.close();

				// Goes back to the home screen with no animation. This screen is not kept.
				Intent intent = new Intent(WebViewActivity.this, MainHomeActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				return;
			} else if (data.equals("event_admob_202303")) {
				Activity activity = WebViewActivity.this;
				// Bridge calls do not run on the main thread, so ActivityRunnable is posted to it.
				activity.runOnUiThread(new ActivityRunnable(activity, 1));
				return;
			} else {
				try {
					// Any other command is parsed as JSON, and its "url" member opens in an
					// outside app. For example, {"url": "..."} opens that address. Text that is
					// not JSON, or has no url, is printed and ignored.
					JSONObject jo = new JSONObject(data);
					String url = jo.getString("url");
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					startActivity(intent);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The data string is always saved to post_data before the name is checked, so the later
		 * screen can read it. Unknown names store the data and do nothing else.
		 */
		@JavascriptInterface
		public void callFenralixAppMsg(String name, String data) {
			if (!isTrustedPage()) {
				return;
			}
			SharedPreferences rf = WebViewActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			SharedPreferences.Editor wf = rf.edit();
			wf.putString("post_data", data);
			wf.commit();
			if (name.equals("main")) {
				Intent resultIntent = new Intent().putExtra("MENU", 1);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (name.equals("event")) {
				// "event" fetches the current address again, and this screen stays open.
				new HtmlLoadTask().execute();
			} else if (name.equals("member_login")) {
				Intent resultIntent = new Intent().putExtra("MENU", 15);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (name.equals("member_regist")) {
				Intent resultIntent = new Intent().putExtra("MENU", 16);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (name.equals("kakao_plus_friend")) {
				return;
			} else if (name.equals("kakao_chatting")) {
				return;
			}
		}

		/**
		 * Pages can call this method, but it has no body and has no effect.
		 */
		@JavascriptInterface
		public void callKakaoMsg(String appUserId, String url, String deviceId, String type, String pageName) {
		}
	}
}
