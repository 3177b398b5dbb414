/*
 * Runs a help screen with four tabs. The FAQ and notice tabs show server pages in a WebView. The
 * order and inquiry tabs fill a native list from JSON requests made in AsyncTasks. Tab clicks,
 * onResume and the result of the inquiry-writing screen all switch the same containers and restart
 * the matching task, and each task builds its URL from user keys in the "fenralix_photo"
 * preferences. Pages in the WebView reach the app in two ways: URL interception in
 * FenralixWebViewClient, and the JsBridge object. Both open product screens, finish with a MENU
 * result for the caller, or trigger logout or an inquiry reload.
 */
package fenralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cart.CartStore;
import app.cydavan.download.CydaVanHardBumperDownloadDialog;
import app.catalog3.CaseCatalog;
import app.catalog3.PhotoFrameCatalog;
import app.network.QuestionSignOutCallback;
import helpers.ReviewCancelListener;
import helpers.ReviewConfirmListener;
import app.network.StringUtils;
import app.render.AppUtils;
import app.download.DownloadDialog;
import com.facebook.login.LoginManager;
import imageloader.DisplayOptions;
import kakaouser.KakaoAccountManager;
import app.model.BookmarkStore;
import app.model.OrderItem;
import app.partition.download.PartitionDownloadDialog;
import app.partition.download.PartitionLoader;
import app.photo.PhotoService;
import app.polaroid.PolaroidUtils;
import app.polaroid.PolaroidDialog;
import app.print.ProductDownloadDialog;
import app.printsquare.PrintSquareUtils;
import printsquare.SquarePrefs;
import app.printsquare2.PrintDownloadDialog;
import norvevex.PrintProductDownloadDialog;
import app.text.TextFormatter;
import app.upload.DeliveryInfoDialog;
import app.upload.InfoOrderPrepareDialog;
import app.upload.LoadingDialog;
import app.upload.SelectOptionDialog;
import app.upload.ConfirmDialog;
import wallet.WalletXml;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nhn.android.naverlogin.OAuthLogin;

import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONArray;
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
import fenralix.app.utils.gsScrollView;

/**
 * Implements OnClickListener so the four tab labels share onClick below; every other button in
 * onCreate gets its own anonymous listener.
 */
public class QuestionListActivity extends FenralixBaseActivity implements OnClickListener {
	public static final int DEFAULT_MENU_ID;
	public LinearLayout listLayout;
	public gsScrollView scrollView;
	/**
	 * Raw text of the last notice page. NoticeListTask writes it on its worker thread, and
	 * noticeHandler reads it on the main thread.
	 */
	public String responseJson;
	/**
	 * Page number for notice requests. pageHandler increments it before starting a task, so from 0
	 * the first request asks for page 1, the second for page 2, and so on.
	 */
	public Integer pageNo = 0;
	/**
	 * Gate for pageHandler. Only the notice tab sets it to true, every other tab switch sets it to
	 * false, and noticeHandler recomputes it from each page's row count.
	 */
	public boolean hasMorePages = true;
	/**
	 * True while a NoticeListTask runs. It is set in pageHandler and cleared in the task's
	 * onPostExecute, so scroll events during a load start no second request.
	 */
	private boolean isLoading = false;
	public TextView faqTab;
	public TextView noticeTab;
	public TextView orderTab;
	public TextView qarTab;
	public LinearLayout qarContainer;
	public RelativeLayout viewCountLayout;
	/**
	 * The main WebView hosts the FAQ and notice pages. popupWebView holds only the view of the
	 * newest window a page opened and is replaced on each onCreateWindow.
	 */
	public WebView webView = null;
	public WebView popupWebView = null;
	public RelativeLayout webViewContainer;
	public String faqUrl = "";
	public String noticeUrl = "";
	/**
	 * The order-count filter labels, in the same order that OrderListTask maps filterIndex to
	 * page_cnt: 0 gives 5, 1 gives 10, 2 gives 0.
	 */
	public String[] filterOptions = {"최근 주문 5건", "최근 주문 10건", "모두 보기"};
	public int filterIndex = 0;
	public int currentTab = 0; // 0=FAQ, 1=공지사항, 2=주문내역, 3=문의내역
	
	// Switches to the inquiry tab and reloads it (requested from the web page)
	public final Handler reloadHandler = new Handler() {
		// Repeats the inquiry branch of onClick. The message contents are ignored. The handler is
		// built with the no-argument constructor while the activity is constructed, so it runs on
		// the main thread, and getClickData posts to it from a worker thread.
		@Override public void handleMessage(Message msg) {
			currentTab = 3;
			webViewContainer.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			qarContainer.setVisibility(View.VISIBLE);
			viewCountLayout.setVisibility(View.GONE);
			
			faqTab.setTextColor(0xFF000000);
			noticeTab.setTextColor(0xFF000000);
			orderTab.setTextColor(0xFF000000);
			// Inquiry label red, the other three black, matching the colouring onClick uses for
			// the active tab.
			qarTab.setTextColor(0xFFFF0000);
			
			// Turns off notice paging while the inquiry list shows. The list is cleared because
			// InquiryListTask only appends rows, so old rows would otherwise stay above the new
			// ones.
			hasMorePages = false;
			listLayout.removeAllViews();
			new InquiryListTask().execute();
		}
	};
	
	/**
	 * The scroll view receives this handler in onCreate, and each message it sends asks for the
	 * next notice page. Returning true marks the message handled even when no request starts.
	 */
	public final Handler pageHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Both conditions must hold: paging still allowed and no request in flight. pageNo is
			// raised before execute so the task's URL uses the new value.
			if (hasMorePages && !isLoading) {
				isLoading = true;
				pageNo++;
				new NoticeListTask().execute();
			}
			return true;
		}
	});
	
	/**
	 * Appends one notice page's rows after those already in listLayout, so pages accumulate. On a
	 * JSONException the loop stops at the failing row, keeps rows already added and leaves
	 * hasMorePages unchanged.
	 */
	public final Handler noticeHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			try {
				// responseJson is a shared field that NoticeListTask writes on its background
				// thread just before posting here. This handler parses whatever the field holds
				// when the message arrives; pageHandler starts no request while one is running.
				JSONObject jObject = new JSONObject(responseJson);
				String result = jObject.getString("result");
				// Any other result ends paging. Returning false lets the Handler pass the message
				// on to its own handleMessage, which does nothing because this Handler is not
				// subclassed.
				if (result.equals("success")) {
					JSONArray jsonArray = new JSONArray(jObject.getString("notice"));
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject row = jsonArray.getJSONObject(i);
						LayoutInflater inflater = LayoutInflater.from(QuestionListActivity.this);
						// "no" must be a decimal string. A non-numeric value throws
						// NumberFormatException, which is not a JSONException and so is not caught
						// by the catch at the end.
						int no = Integer.parseInt(row.getString("no"));
						// The title is mode and subject joined by one space. For example, mode "A"
						// and subject "B" give "A B".
						String title = row.getString("mode") + " " + row.getString("subject");
						View view = inflater.inflate(R.layout.notice_item, null);
						// Each row starts collapsed with minus_icon showing; the click listener
						// below flips both the content visibility and the icon together.
						view.findViewById(R.id.layoutNoticeContent).setVisibility(View.GONE);
						((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.minus_icon);
						((TextView) view.findViewById(R.id.txtNoticeTitle)).setText(title);
						((TextView) view.findViewById(R.id.txtNoticeDetail)).setText(row.getString("reg_date"));
						((TextView) view.findViewById(R.id.txtNoticeContent)).setText(Html.fromHtml(row.getString("content")));
						// The title layout carries the row number as its plain tag and the whole
						// row under KEY_PARENT_VIEW. The click listener therefore finds this row's
						// content from the clicked view alone.
						view.findViewById(R.id.layoutNoticeTitle).setTag(Integer.valueOf(no));
						view.findViewById(R.id.layoutNoticeTitle).setTag(R.string.KEY_PARENT_VIEW, view);
						// Toggles the row whose root is stored on the clicked view. Expanded rows
						// switch to plust_icon, and collapsed rows switch back to minus_icon.
						view.findViewById(R.id.layoutNoticeTitle).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								View view = (View)v.getTag(R.string.KEY_PARENT_VIEW);
								if (view.findViewById(R.id.layoutNoticeContent).getVisibility() == View.VISIBLE) {
									view.findViewById(R.id.layoutNoticeContent).setVisibility(View.GONE);
									((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.minus_icon);
								} else {
									view.findViewById(R.id.layoutNoticeContent).setVisibility(View.VISIBLE);
									((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.plust_icon);
								}
							}
						});
						listLayout.addView(view);
					}
					
					// A page of 10 or more rows keeps paging on. For example, 10 rows sets
					// hasMorePages to true and 7 rows sets it to false, so the next scroll does
					// nothing.
					if (jsonArray.length() >= 10) {
						hasMorePages = true;
					} else {
						hasMorePages = false;
					}
				} else {
					hasMorePages = false;
					return false;
				}
			} catch (JSONException e) {e.printStackTrace();}
			return true;
		}
	});
	
	static {
		DEFAULT_MENU_ID = 0;
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the two page URLs, finds the views, wires the tabs and buttons, and configures
		// the WebView. It then opens on the FAQ tab with the WebView container shown.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.question);
		
		// Every user key read in this class comes from these private "fenralix_photo" preferences.
		SharedPreferences prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		AppUtils.getServerUrl(this);
		
		// 공지사항
		noticeUrl = String.format("https://mobile.printshop.example/service/bbs/notice/list.asp");
		
		// FAQ
		StringBuilder urlBuilder = new StringBuilder();
		AppUtils.getServerUrl(this);
		// Each step hands the URL so far, with the next parameter name appended, to a helper
		// together with a preference key and an empty default. The order of parameters is user_id,
		// sns_site, sns_id, sns_key, frkey.
		faqUrl = TextFormatter.appendPreference(prefs, "autologin_userid", "", urlBuilder.append("https://mobile.printshop.example/").append("/service/bbs/faq/list.asp?user_id="));
		faqUrl = SquarePrefs.appendPref(new StringBuilder().append(faqUrl), "&sns_site=", prefs, "user_sns_site", "");
		faqUrl = SquarePrefs.appendPref(new StringBuilder().append(faqUrl), "&sns_id=", prefs, "user_sns_id", "");
		faqUrl = SquarePrefs.appendPref(new StringBuilder().append(faqUrl), "&sns_key=", prefs, "user_sns_key", "");
		faqUrl = SquarePrefs.appendPref(new StringBuilder().append(faqUrl), "&frkey=", prefs, "friend_invitation", "");
		
		viewCountLayout = this.findViewById(R.id.layoutViewCount);
		this.listLayout = this.findViewById(R.id.layoutList);
		this.scrollView = this.findViewById(R.id.scrollView);
		// From here on, scroll events from this view arrive as messages to pageHandler.
		this.scrollView.setHandler(pageHandler);
		
		Hashtable<String,View> tabLookups = new Hashtable<String, View>();
		this.faqTab = this.findViewById(R.id.FAQ);
		// FAQ is the starting tab, so only its label is set red here; the other labels keep
		// whatever colour the layout gives until a tab is clicked.
		this.faqTab.setTextColor(0xFFFF0000);
		this.noticeTab = this.findViewById(R.id.notify);
		this.orderTab = this.findViewById(R.id.order);
		this.qarTab = this.findViewById(R.id.QAR);
		this.qarContainer = this.findViewById(R.id.QARContainer);
		// All four tab labels route to onClick, which switches on the view id.
		this.faqTab.setOnClickListener(this);
		this.noticeTab.setOnClickListener(this);
		this.orderTab.setOnClickListener(this);
		this.qarTab.setOnClickListener(this);
		
		this.findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				QuestionListActivity.this.finish();
			}
		});
		
		this.findViewById(R.id.btnCallPhone).setOnClickListener(new OnClickListener() {
			// ACTION_CALL needs the CALL_PHONE permission, and the lint warning is suppressed. Any
			// exception from starting the call, including the SecurityException thrown without
			// that permission, falls back to a message naming the phone number.
			@SuppressLint("MissingPermission") public void onClick(View v) {
				try {
					Uri number = Uri.parse("tel:15000000");
					Intent callIntent = new Intent(Intent.ACTION_CALL, number);
					callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(callIntent);
				} catch (Exception e) {
					showMessage("예시포토 고객센터 (1500-0000)로 연락해 주시기 바랍니다.");
				}
			}
		});
		
		this.findViewById(R.id.btnWrite).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(QuestionListActivity.this, QuestionAddActivity.class);
				// Request code 11 is matched in onActivityResult, which reloads the inquiry list
				// when the writing screen returns. overridePendingTransition(0,0) removes the
				// transition animation.
				startActivityForResult(intent, 11);
				QuestionListActivity.this.overridePendingTransition(0,0);
			}
		});
		this.findViewById(R.id.btnWriteKakao).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the chat address in whichever app handles ACTION_VIEW for it, outside this
				// WebView.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.happytalk.io/api/kakao/chat_open?yid=%40example&site_id=YOUR_SITE_ID&category_id=YOUR_CATEGORY_ID&division_id=YOUR_DIVISION_ID"));
				QuestionListActivity.this.startActivity(intent);
				QuestionListActivity.this.overridePendingTransition(0,0);
			}
		});
		
		this.webViewContainer = this.findViewById(R.id.webViewContainer);
		this.webView = this.findViewById(R.id.webView2);
		// JavaScript is on, and window opening is allowed with multiple-window support, so
		// window.open calls from the page reach onCreateWindow instead of loading in this view.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.webView.getSettings().setLoadsImagesAutomatically(true);
		this.webView.getSettings().setAllowFileAccess(false);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setSupportMultipleWindows(true);
		
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setVerticalScrollbarOverlay(false);
		this.webView.setHorizontalScrollbarOverlay(false);
		this.webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		// Page scripts reach JsBridge under the name javascriptAccessor, and only its
		// @JavascriptInterface methods are callable from the page.
		this.webView.addJavascriptInterface(new JsBridge(), "javascriptAccessor");
		
		// Link clicks in this view go through FenralixWebViewClient, which decides between app
		// screens, in-view loading and external apps.
		this.webView.setWebViewClient(new FenralixWebViewClient());
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override public void onReceivedTitle(WebView view, String title) {
			}
			
			@Override public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Each window gets a new popup WebView (a WebView that has shown a page can't host
				// a new window); the one of an earlier window leaves the container.
				if (popupWebView != null) {
					webViewContainer.removeView(popupWebView);
					popupWebView.destroy();
				}
				// The new popup fills the container and is added after the main WebView, so it is
				// drawn on top of it.
				popupWebView = new WebView(QuestionListActivity.this);
				popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				popupWebView.getSettings().setDefaultTextEncodingName("utf-8");
				popupWebView.setWebViewClient(new WebViewClient() {
					// Every navigation inside the popup stays in the popup; none of
					// FenralixWebViewClient's URL routing applies there.
					@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				
				webViewContainer.addView(popupWebView);
				// Passing popupWebView back through the WebViewTransport in resultMsg and sending
				// the message connects the page's new window to it. Returning true tells WebView a
				// window was created.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(popupWebView);
				resultMsg.sendToTarget();
				
				return true;
			}
			// Returning true means the app shows the alert itself. The JsResult must then be
			// confirmed or cancelled or the page script stays blocked, so OK confirms and
			// cancelling the dialog by back key or outside touch cancels.
			@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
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
			};
			// OK calls confirm(), so the page's confirm() returns true; Cancel calls cancel(), so
			// it returns false.
			@Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
					.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								result.cancel();
							}})
					.create()
					.show();
				
				return true;
			};
		});
		// FAQ is the first page shown. The native list, its scroll view and the inquiry controls
		// start hidden.
		this.webView.loadUrl(faqUrl);
		
		this.webViewContainer.setVisibility(View.VISIBLE);
		this.scrollView.setVisibility(View.GONE);
		this.qarContainer.setVisibility(View.GONE);
		
		DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
		builder.imageResOnLoading = R.drawable.stub;
		builder.imageResForEmptyUri = R.drawable.no_image_camera;
		builder.imageResOnFail = R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.build();
		
		// Opens the filter dialog. The dismiss listener is attached after show() and reads the
		// dialog's selected flag, so closing it without a choice leaves filterIndex and the list
		// unchanged.
		findViewById(R.id.txtViewCount).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				SelectOptionDialog od = new SelectOptionDialog(QuestionListActivity.this, filterOptions, filterIndex);
				od.title = "조회 기간 선택";
				od.show();
				od.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						/* Called when the dialog is dismissed. If an option was picked,
						 * update the label and reload the order list.
						 */
						SelectOptionDialog optionDialog = (SelectOptionDialog) dialog;
						// Worked case: picking the second option sets filterIndex to 1 and the
						// label to the 10-order text. OrderListTask then requests page_cnt=10.
						if (optionDialog.selected) {
							filterIndex = optionDialog.selectedIndex;
							if (filterIndex == 0) {
								((TextView) QuestionListActivity.this.findViewById(R.id.txtViewCount)).setText("최근 주문 5건");
							} else if (filterIndex == 1) {
								((TextView) QuestionListActivity.this.findViewById(R.id.txtViewCount)).setText("최근 주문 10건");
							} else {
								((TextView) QuestionListActivity.this.findViewById(R.id.txtViewCount)).setText("모두 보기");
							}
							
							// Display the orders
							QuestionListActivity.this.webViewContainer.setVisibility(View.GONE);
							// Switches to the order view. hasMorePages is false so scrolling here
							// never starts notice paging, and the list is cleared because the
							// task's rows are appended.
							QuestionListActivity.this.scrollView.setVisibility(View.VISIBLE);
							QuestionListActivity.this.qarContainer.setVisibility(View.GONE);
							QuestionListActivity.this.viewCountLayout.setVisibility(View.VISIBLE);
							hasMorePages = false;
							QuestionListActivity.this.listLayout.removeAllViews();
							new OrderListTask().execute();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Every result for request 11 reloads the inquiry list, including a cancel. This callback
	 * comes right before onResume, which leaves the list alone on tab 3, so the reload is not
	 * wiped.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 11) {
			this.listLayout.removeAllViews();
			new InquiryListTask().execute();
		}
	}
	
	/**
	 * Each branch sets currentTab, shows either the WebView container or the native scroll list,
	 * colours its own label red and the rest black, then loads content. Only the notice branch
	 * enables hasMorePages.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.FAQ:
			this.currentTab = 0;
			this.webViewContainer.setVisibility(View.VISIBLE);
			this.scrollView.setVisibility(View.GONE);
			this.qarContainer.setVisibility(View.GONE);
			this.viewCountLayout.setVisibility(View.GONE);
			
			this.faqTab.setTextColor(0xFFFF0000);
			this.noticeTab.setTextColor(0xFF000000);
			this.orderTab.setTextColor(0xFF000000);
			this.qarTab.setTextColor(0xFF000000);
			
			this.hasMorePages = false;
			// FAQ and notice pages load into the same WebView, so switching between them replaces
			// the page rather than keeping two.
			this.webView.loadUrl(faqUrl);
			break;
		case R.id.notify:
			this.currentTab = 1;
			this.webViewContainer.setVisibility(View.VISIBLE);
			this.scrollView.setVisibility(View.GONE);
			this.qarContainer.setVisibility(View.GONE);
			this.viewCountLayout.setVisibility(View.GONE);
			
			this.faqTab.setTextColor(0xFF000000);
			this.noticeTab.setTextColor(0xFFFF0000);
			this.orderTab.setTextColor(0xFF000000);
			this.qarTab.setTextColor(0xFF000000);
			
			this.hasMorePages = true;
			this.webView.loadUrl(noticeUrl);
			break;
		case R.id.order:
			this.currentTab = 2;
			this.webViewContainer.setVisibility(View.GONE);
			this.scrollView.setVisibility(View.VISIBLE);
			this.qarContainer.setVisibility(View.GONE);
			this.viewCountLayout.setVisibility(View.VISIBLE);
			
			this.faqTab.setTextColor(0xFF000000);
			this.noticeTab.setTextColor(0xFF000000);
			this.orderTab.setTextColor(0xFFFF0000);
			this.qarTab.setTextColor(0xFF000000);
			
			this.hasMorePages = false;
			// Order and inquiry tasks append rows, so the list is emptied before each starts.
			this.listLayout.removeAllViews();
			new OrderListTask().execute();
			break;
		case R.id.QAR:
			this.currentTab = 3;
			this.webViewContainer.setVisibility(View.GONE);
			this.scrollView.setVisibility(View.VISIBLE);
			this.qarContainer.setVisibility(View.VISIBLE);
			this.viewCountLayout.setVisibility(View.GONE);
			
			this.faqTab.setTextColor(0xFF000000);
			this.noticeTab.setTextColor(0xFF000000);
			this.orderTab.setTextColor(0xFF000000);
			this.qarTab.setTextColor(0xFFFF0000);
			
			this.hasMorePages = false;
			this.listLayout.removeAllViews();
			new InquiryListTask().execute();
			break;
		}
	}
	
	/**
	 * Also runs right after onCreate, when currentTab is 0 and the list is only emptied. Tab 2
	 * refetches orders on every return to the screen, and tab 3 keeps its rows.
	 */
	@Override public void onResume() {
		super.onResume();
		
		if (this.currentTab == 2) {
			this.webViewContainer.setVisibility(View.GONE);
			this.scrollView.setVisibility(View.VISIBLE);
			this.qarContainer.setVisibility(View.GONE);
			this.viewCountLayout.setVisibility(View.VISIBLE);
			
			this.hasMorePages = false;
			this.listLayout.removeAllViews();
			new OrderListTask().execute();
		} else if (this.currentTab == 3) {
			// the inquiry list is kept as it is
		} else {
			this.listLayout.removeAllViews();
		}
	}
	
	@Override public void onStart() {
		super.onStart();
	}
	
	/**
	 * Fetches one notice page for the current pageNo. Parsing happens in noticeHandler, not here,
	 * and isLoading is cleared only when the task ends.
	 */
	public class NoticeListTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog loadingDialog;
		
		@Override protected void onPreExecute() {
			this.loadingDialog = new LoadingDialog(QuestionListActivity.this);
			this.loadingDialog.show();
		}

		@Override protected Void doInBackground(Void... args) {
			AppUtils.getServerUrl(QuestionListActivity.this);
			// For example, pageNo 2 gives a URL ending in "&page=2".
			String url = "https://mobile.printshop.example//api/board.class.asp?mode=app_notice_list&page=" + pageNo;
			try {
				// On IOException no message is sent, so the list is unchanged. isLoading is still
				// cleared in onPostExecute, so a later scroll can start another request.
				responseJson = AppUtils.getEucKrPage(QuestionListActivity.this, url);
				noticeHandler.sendEmptyMessage(0);
			} catch (IOException e) {e.printStackTrace();}
			
			return null;
		}
		
		@Override protected void onPostExecute(Void arg) {
			this.loadingDialog.dismiss();
			isLoading = false;
		}
	}
	
	/**
	 * Loads the user's inquiries and then order information, both on the worker thread. Rows are
	 * built in onPostExecute, and the order information may open one notice dialog afterwards.
	 */
	public class InquiryListTask extends AsyncTask<Void, Void, Void> {
		public final QuestionListActivity activity = QuestionListActivity.this;
		public LoadingDialog loadingDialog;
		public String orderInfoResponse;
		public String inquiryResponse = null;
		
		@Override protected void onPreExecute() {
			this.loadingDialog = new LoadingDialog(QuestionListActivity.this);
			this.loadingDialog.show();
		}

		/**
		 * The two requests run in order. An IOException in the first skips the second and leaves
		 * both responses null; one in the second leaves only orderInfoResponse null.
		 */
		@Override protected Void doInBackground(Void... args) {
			SharedPreferences prefs = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			AppUtils.getUserInfo(QuestionListActivity.this);
			StringBuilder urlBuilder = new StringBuilder();
			AppUtils.getServerUrl(QuestionListActivity.this);
			// Same helper chain as the FAQ URL: user_id, sns_site, sns_id, sns_key and frkey, each
			// with an empty default.
			String url = TextFormatter.appendPreference(prefs, "autologin_userid", "", urlBuilder.append("https://mobile.printshop.example/").append("/api/board.class.asp?mode=app_inquiry_list&user_id="));
			url = TextFormatter.appendPreference(prefs, "user_sns_site", "", StringUtils.newBuilder(url, "&sns_site="));
			url = TextFormatter.appendPreference(prefs, "user_sns_id", "", StringUtils.newBuilder(url, "&sns_id="));
			url = TextFormatter.appendPreference(prefs, "user_sns_key", "", StringUtils.newBuilder(url, "&sns_key="));
			url = TextFormatter.appendPreference(prefs, "friend_invitation", "", StringUtils.newBuilder(url, "&frkey="));
			
			try {
				InquiryListTask.this.inquiryResponse = AppUtils.getEucKrPage(QuestionListActivity.this, url);
				
				// 혜택 팝업 및 기타 팝업
				AppUtils.getServerUrl(QuestionListActivity.this);
				// The user parameters here are joined by plain concatenation, and a missing key
				// gives an empty value. For example, with no stored id the URL contains
				// "user_id=&sns_site=".
				String url1 = "https://mobile.printshop.example//api/order.class.asp?mode=app_order_info&user_id=";
				url1 = url1 + prefs.getString("autologin_userid", "");
				url1 = url1 + "&sns_site=" + prefs.getString("user_sns_site", "");
				url1 = url1 + "&sns_id=" + prefs.getString("user_sns_id", "");
				url1 = url1 + "&sns_key=" + prefs.getString("user_sns_key", "");
				url1 = url1 + "&frkey=" + prefs.getString("friend_invitation", "");
				InquiryListTask.this.orderInfoResponse = AppUtils.getEucKrPage(QuestionListActivity.this, url1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override protected void onPostExecute(Void arg) {
			// A null inquiryResponse means the first request failed. Parsing and the popup check
			// are both skipped, and only the loading dialog is dismissed.
			if (this.inquiryResponse != null) {
				try {
					JSONObject jObject = new JSONObject(this.inquiryResponse);
					String result = jObject.getString("result");
					// Any result other than success dismisses the dialog and returns, so the
					// order-information popup is not checked either.
					if (result.equals("success")) {
						JSONArray jsonArray = new JSONArray(jObject.getString("inquiry"));
						for (int i=0; i<jsonArray.length(); i++) {
							JSONObject row = jsonArray.getJSONObject(i);
							LayoutInflater inflater = LayoutInflater.from(QuestionListActivity.this);
							int no = Integer.parseInt(row.getString("no"));
							// The mode is bracketed. For example, mode "A" and subject "B" give
							// "[A] B".
							String title = "[" + row.getString("mode") + "] " + row.getString("subject");
							
							View view = inflater.inflate(R.layout.question_item, null);
							view.findViewById(R.id.layoutNoticeContent).setVisibility(View.GONE);
							((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.minus_icon);
							((TextView) view.findViewById(R.id.txtNoticeTitle)).setText(title);
							((TextView) view.findViewById(R.id.txtNoticeDetail)).setText(row.getString("reg_date"));
							
							// HTML rendering would collapse plain newlines, so each becomes <br>.
							// For example, "a\nb" shows on two lines.
							String content = row.getString("content");
							content = content.replace("\n", "<br>");
							
							WebView wv = view.findViewById(R.id.txtNoticeContent);
							wv.loadData(content, "text/html; charset=UTF-8", null);
							wv.setBackgroundColor(Color.rgb(221, 221, 221));
							
							// An empty answer_date shows only the status label and answer_mode.
							// Otherwise the date, the mode, a line break and the answer follow.
							// For example, date D, mode M and answer "ok" give the label, " D
							// M<br>ok".
							if (row.getString("answer_date").equals("")) {
								content = "[답변상태] " + row.getString("answer_mode");
							} else {
								content = row.getString("answer");
								content = "[답변상태] " + row.getString("answer_date") + " " + row.getString("answer_mode") + "<br>" + content;
							}
							
							WebView wv2 = ((WebView) view.findViewById(R.id.txtNoticeReply));
							wv2.loadData(content, "text/html; charset=UTF-8", null);
							wv2.setBackgroundColor(Color.rgb(221, 221, 221));
							
							// Same tagging as the notice rows: the number as the plain tag and the
							// row root under KEY_PARENT_VIEW.
							view.findViewById(R.id.layoutNoticeTitle).setTag(Integer.valueOf(no));
							view.findViewById(R.id.layoutNoticeTitle).setTag(R.string.KEY_PARENT_VIEW, view);
							view.findViewById(R.id.layoutNoticeTitle).setOnClickListener(new NoticeToggleListener(this));
							listLayout.addView(view);
						}
					} else {
						loadingDialog.dismiss();
						return;
					}
				} catch (JSONException e) {
					// A JSON or null-pointer failure while building rows keeps the rows already
					// added and still goes on to the order-information check below.
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				// Reached only after a success result or a caught exception in the row loop.
				if (this.orderInfoResponse == null) {
					loadingDialog.dismiss();
					return;
				} else {
					try {
						JSONObject jObject = new JSONObject(this.orderInfoResponse);
						// 2: 제작중 안내
						if (jObject.getString("popup_info").equals("2")) {
							SharedPreferences prefs = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
							boolean popup = prefs.getBoolean("pref_info_order_prepare", true);
							
							if (popup == true) {
								InfoOrderPrepareDialog dialog = new InfoOrderPrepareDialog(QuestionListActivity.this);
								dialog.show();
								
								dialog.setOnDismissListener(new PrepareDialogDismissListener(this));
							}
						}
						// 3: 배송 정보 안내
						else if (jObject.getString("popup_info").equals("3")) {
							// popup_info "3" shows DeliveryInfoDialog under the same rule, keyed
							// on pref_info_order_delivery. The dismiss listener also receives the
							// parsed order information. Any other value shows nothing.
							final SharedPreferences prefs2 = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
							Log.e("Pref_inf_order_delivery", "" + prefs2.getBoolean("pref_info_order_delivery", true));
							boolean addchoice2 = prefs2.getBoolean("pref_info_order_delivery", true);
							
							if (addchoice2 == true) {
								DeliveryInfoDialog dialog = new DeliveryInfoDialog(QuestionListActivity.this);
								dialog.show();
								
								dialog.setOnDismissListener(new DeliveryDialogDismissListener(this, jObject));
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Dismissed on every path that gets this far, including the ones that opened a popup
			// dialog.
			loadingDialog.dismiss();
		}
	}
	
	// 주문 내역 목록
	public class OrderListTask extends AsyncTask<Void, Void, Void> {
		public final QuestionListActivity activity = QuestionListActivity.this;
		public LoadingDialog loadingDialog;
		/**
		 * Stays null unless the request succeeds, parses and reports success. LayoutLoader is
		 * handed this task once it ends.
		 */
		public JSONArray orderList = null;
		
		/**
		 * The loading dialog is not cancelable, and txtNoRow is hidden before each load.
		 */
		@Override protected void onPreExecute() {
			super.onPreExecute();
			this.loadingDialog = new LoadingDialog(QuestionListActivity.this);
			this.loadingDialog.setCancelable(false);
			this.loadingDialog.show();
			QuestionListActivity.this.findViewById(R.id.txtNoRow).setVisibility(View.GONE);
		}

		/**
		 * The count parameter follows filterIndex. For example, index 0 gives "page_cnt=5", 1
		 * gives "page_cnt=10" and 2 gives "page_cnt=0". Any other index adds nothing, leaving
		 * page_cnt empty.
		 */
		@Override protected Void doInBackground(Void... arg0) {
			SharedPreferences prefs = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			AppUtils.getUserInfo(QuestionListActivity.this);
			
			AppUtils.getServerUrl(QuestionListActivity.this);
			String url = "https://mobile.printshop.example//api/order.class.asp?mode=app_order_list_s2&page_cnt=";
			
			if (QuestionListActivity.this.filterIndex == 0) {
				url += "5";
			} else if (QuestionListActivity.this.filterIndex == 1) {
				url += "10";
			} else if (QuestionListActivity.this.filterIndex == 2) {
				url += "0";
			}
			
			// The user parameters follow the count, built with the same helper chain and empty
			// defaults as the other lists.
			url = TextFormatter.appendPreference(prefs, "autologin_userid", "", StringUtils.newBuilder(url, "&user_id="));
			url = TextFormatter.appendPreference(prefs, "user_sns_site", "", StringUtils.newBuilder(url, "&sns_site="));
			url = TextFormatter.appendPreference(prefs, "user_sns_id", "", StringUtils.newBuilder(url, "&sns_id="));
			url = TextFormatter.appendPreference(prefs, "user_sns_key", "", StringUtils.newBuilder(url, "&sns_key="));
			url = TextFormatter.appendPreference(prefs, "friend_invitation", "", StringUtils.newBuilder(url, "&frkey="));
			
			// Every exception here, whether network, JSON or null response, is caught silently,
			// and orderList then stays null.
			try {
				String responseJson = AppUtils.getEucKrPage(QuestionListActivity.this, url);
				JSONObject json = new JSONObject(responseJson);
				if (json.getString("result").equals("success")) {
					orderList = json.getJSONArray("order_list");
				}
			} catch (Exception e) {
			}
			
			return null;
		}
		
		/**
		 * onPostExecute already runs on the main thread, so runOnUiThread runs LayoutLoader at
		 * once rather than posting it.
		 */
		@Override protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			LayoutLoader r1 = new LayoutLoader(this);
			QuestionListActivity.this.runOnUiThread(r1);
		}
	}
	
	/**
	 * Routes links clicked in the main WebView. Exact matches on known service URLs open app
	 * screens or finish with a MENU result. Everything else loads in this view if isServiceUrl
	 * accepts it, or goes to another app.
	 */
	public class FenralixWebViewClient extends WebViewClient {
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SharedPreferences prefs = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			
			AppUtils.getServerUrl(QuestionListActivity.this);
			// The book link opens the theme screen with themeName "-1" and closes this screen.
			if (url.equals("https://mobile.printshop.example//service/main/book_make.asp")) {
				Intent intent = new Intent(QuestionListActivity.this, PhotoBookThemeMainActivity.class);
				intent.putExtra("themeName", "-1");
				QuestionListActivity.this.startActivity(intent);
				QuestionListActivity.this.finish();
				QuestionListActivity.this.overridePendingTransition(0,0);
				return true;
			}
			AppUtils.getServerUrl(QuestionListActivity.this);
			if (url.equals("https://mobile.printshop.example//service/main/photo_make.asp")) {
				// The photo link clears PhotoCache.itemIds and the bookmarks before starting a
				// fresh selection with an empty OrderItem. This screen stays open underneath.
				Intent intent = new Intent(QuestionListActivity.this, PhotoSelectMainActivity.class);
				intent.putExtra("PRINT_INFO", new OrderItem());
				PhotoCache.itemIds.clear();
				BookmarkStore.bookmarks.clear();
				QuestionListActivity.this.startActivity(intent);
				QuestionListActivity.this.overridePendingTransition(0,0);
				return true;
			}
			AppUtils.getServerUrl(QuestionListActivity.this);
			if (url.equals("https://mobile.printshop.example//service/main/frame_make.asp")) {
				// When the frame catalog still needs a download, a confirmation dialog comes
				// first. The flag is checked again after it closes, so the frame screen opens only
				// once downloadNeeded has become false.
				if (PhotoFrameCatalog.downloadNeeded) {
					Dialog dialog = new ConfirmDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (((ConfirmDialog) dialog).confirmed == true) {
								if (PhotoFrameCatalog.downloadNeeded) {
									// still not downloaded, stay here
								} else {
									Intent intent = new Intent(QuestionListActivity.this, PhotoFrameMainActivity.class);
									QuestionListActivity.this.startActivity(intent);
									QuestionListActivity.this.finish();
									QuestionListActivity.this.overridePendingTransition(0,0);
								}
							}
						}
					});
				} else {
					Intent intent = new Intent(QuestionListActivity.this, PhotoFrameMainActivity.class);
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
					QuestionListActivity.this.overridePendingTransition(0,0);
				}
				
				return true;
			}
			AppUtils.getServerUrl(QuestionListActivity.this);
			if (url.equals("https://mobile.printshop.example//service/main/calendar_make.asp")) {
				// The calendar link clears PhotoBookRegistry.selectedIds before opening the
				// calendar screen.
				Intent intent = new Intent(QuestionListActivity.this, CalendarSelectLargeActivity.class);
				PhotoBookRegistry.selectedIds.clear();
				QuestionListActivity.this.startActivity(intent);
				QuestionListActivity.this.finish();
				QuestionListActivity.this.overridePendingTransition(0,0);
				return true;
			}
			AppUtils.getServerUrl(QuestionListActivity.this);
			if (url.equals("https://mobile.printshop.example//service/main/case_make.asp")) {
				// The case screen opens directly when the catalog is current. Otherwise it opens
				// only if the download dialog reports finished, and the bookmarks are cleared in
				// both paths.
				if (CaseCatalog.needsUpdate(QuestionListActivity.this)) {
					Dialog dialog = new CydaVanHardBumperDownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (((CydaVanHardBumperDownloadDialog) dialog).finished) {
								Intent intent = new Intent(QuestionListActivity.this, CydaVanSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
								QuestionListActivity.this.overridePendingTransition(0,0);
							}
						}
					});
				} else {
					Intent intent = new Intent(QuestionListActivity.this, CydaVanSelectActivity.class);
					BookmarkStore.bookmarks.clear();
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
					QuestionListActivity.this.overridePendingTransition(0,0);
				}
				return true;
			}
			
			AppUtils.getServerUrl(QuestionListActivity.this);
			if (url.equals("https://mobile.printshop.example//service/main/book_main.asp")) {
				// The book, photo and collage main links open MainHomeActivity with MAIN_TAB 0, 1
				// or 2. These branches do not return, so after finish() they still reach the last
				// step below.
				Intent intent = new Intent(QuestionListActivity.this, MainHomeActivity.class);
				intent.putExtra("MAIN_TAB", 0);
				QuestionListActivity.this.startActivity(intent);
				QuestionListActivity.this.finish();
				QuestionListActivity.this.overridePendingTransition(0,0);
			} else {
				AppUtils.getServerUrl(QuestionListActivity.this);
				if (url.equals("https://mobile.printshop.example//service/main/photo_main.asp")) {
					Intent intent = new Intent(QuestionListActivity.this, MainHomeActivity.class);
					intent.putExtra("MAIN_TAB", 1);
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
					QuestionListActivity.this.overridePendingTransition(0,0);
				} else {
					AppUtils.getServerUrl(QuestionListActivity.this);
					if (url.equals("https://mobile.printshop.example//service/main/collage_main.asp")) {
						Intent intent = new Intent(QuestionListActivity.this, MainHomeActivity.class);
						intent.putExtra("MAIN_TAB", 2);
						QuestionListActivity.this.startActivity(intent);
						QuestionListActivity.this.finish();
						QuestionListActivity.this.overridePendingTransition(0,0);
					} else if (url.equals("https://play.google.com/store/apps/details?id=fenralix.app")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fenralix.app"));
						startActivity(intent);
						return true;
					} else if (url.equals("https://www.printshop.example/sub_member/member_join.asp")) {
						// A logged-in user only gets a toast and stays here. Otherwise
						// LoginActivity opens with openpage "questionlist" and reqresult true, and
						// this branch continues to the last step.
						boolean isLoggedIn = prefs.getBoolean("loginstatus", false);
						if (isLoggedIn) {
							Toast.makeText(QuestionListActivity.this, "이미 로그인 되었습니다.", Toast.LENGTH_SHORT).show();
							return true;
						} else {
							Intent intent = new Intent(QuestionListActivity.this, LoginActivity.class);
							intent.putExtra("openpage", "questionlist");
							intent.putExtra("reqresult", true);
							QuestionListActivity.this.startActivity(intent);
							QuestionListActivity.this.finish();
							QuestionListActivity.this.overridePendingTransition(0,0);
						}
					} else {
						AppUtils.getServerUrl(QuestionListActivity.this);
						// The product links finish with RESULT_OK and a MENU code for the caller:
						// photo 2, book 1, case 4, frame 8, calendar 3.
						if (url.equals("https://mobile.printshop.example//service/product/photo.asp")) {
							Intent intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 2);
							setResult(Activity.RESULT_OK, intent);
							QuestionListActivity.this.finish();
						} else {
							AppUtils.getServerUrl(QuestionListActivity.this);
							if (url.equals("https://mobile.printshop.example//service/product/book_1.0.1.asp")) {
								Intent intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 1);
								setResult(Activity.RESULT_OK, intent);
								QuestionListActivity.this.finish();
							} else {
								AppUtils.getServerUrl(QuestionListActivity.this);
								if (url.equals("https://mobile.printshop.example//service/product/case.asp")) {
									Intent intent = new Intent();
									intent.putExtra("MENU", 4);
									setResult(Activity.RESULT_OK, intent);
									QuestionListActivity.this.finish();
								} else {
									AppUtils.getServerUrl(QuestionListActivity.this);
									if (url.equals("https://mobile.printshop.example//service/product/frame.asp")) {
										Intent intent = new Intent();
										intent.putExtra("MENU", 8);
										setResult(Activity.RESULT_OK, intent);
										QuestionListActivity.this.finish();
									} else {
										AppUtils.getServerUrl(QuestionListActivity.this);
										if (url.equals("https://mobile.printshop.example//service/product/calendar.asp")) {
											Intent intent = new Intent();
											intent.putExtra("MENU", 3);
											setResult(Activity.RESULT_OK, intent);
											QuestionListActivity.this.finish();
										}
									}
								}
							}
						}
					}
				}
			}
			
			// Every URL that gets here ends in one of two ways: loaded in this view or handed to
			// ACTION_VIEW. If no app can take it, the ActivityNotFoundException is only printed.
			// Returning true means the WebView never navigates on its own.
			if (isServiceUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					QuestionListActivity.this.startActivity(external);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		
		private boolean isServiceUrl(String url) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			return "https".equalsIgnoreCase(uri.getScheme()) && host != null
					&& (host.equalsIgnoreCase("printshop.example") || host.toLowerCase().endsWith(".printshop.example"));
		}
		
		@Override public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
		}
		
		@Override public void onPageFinished(WebView view, String url) {
		}
	}
	
	/**
	 * Page scripts call these methods on a WebView thread rather than the main thread. Screens are
	 * started directly, and view work is moved to the main thread.
	 */
	public class JsBridge {
		public final QuestionListActivity activity = QuestionListActivity.this;
		/**
		 * Stores data under post_data with commit(), a synchronous write, before acting on cmd.
		 * Recognised commands finish this activity, while unknown ones return early with the data
		 * already stored.
		 */
		@JavascriptInterface
		public void callFenralixAppMsg(String cmd, String data) {
			SharedPreferences prefs = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("post_data", data);
			editor.commit();
			
			Intent intent;
			// Clears the task and starts MainHomeActivity as its new root, then sets the MENU 1
			// result before the finish() at the end.
			if (cmd.equals("main")) {
				Intent in = new Intent(QuestionListActivity.this, MainHomeActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				QuestionListActivity.this.startActivity(in);
				intent = new Intent();
				intent.putExtra("MENU", 1);
				setResult(Activity.RESULT_OK, intent);
			} else if (cmd.equals("event")) {
				// Opens the event list in WebViewActivity without setting a result. The login_id
				// value is added only for a logged-in or guest user with a stored id. Otherwise
				// the URL keeps an empty login_id.
				Intent nextIntent = new Intent(QuestionListActivity.this, WebViewActivity.class);
				nextIntent.putExtra("TITLE", "이벤트");
				AppUtils.getServerUrl(QuestionListActivity.this);
				String url = "https://mobile.printshop.example//service/event/list.s2.asp?login_id=";
				boolean isLoggedIn = prefs.getBoolean("loginstatus", false) || prefs.getString("guest", "0").equals("1");
				
				if (isLoggedIn && !prefs.getString("autologin_userid", "").equals("")) {
					url = TextFormatter.appendPreference(prefs, "autologin_userid", "", android.support.v4.media.TextAndTotals.newBuilder(url));
				}
				url = TextFormatter.appendPreference(prefs, "user_sns_site", "", StringUtils.newBuilder(url, "&sns_site="));
				url = TextFormatter.appendPreference(prefs, "user_sns_key", "", StringUtils.newBuilder(url, "&sns_key="));
				url = TextFormatter.appendPreference(prefs, "friend_invitation", "", StringUtils.newBuilder(url, "&frkey="));
				nextIntent.putExtra("URL", url);
				nextIntent.putExtra("ISROOT", true);
				nextIntent.putExtra("FROM_EVENT_WEB", true);
				QuestionListActivity.this.startActivity(nextIntent);
			} else if (cmd.equals("member_login")) {
				// Login sets only a MENU 15 result for the caller; no screen is started here.
				intent = new Intent();
				intent.putExtra("MENU", 15);
				setResult(Activity.RESULT_OK, intent);
			} else if (cmd.equals("member_regist")) {
				// Registration restarts MainHomeActivity the same way as "main", with MENU 16.
				Intent in = new Intent(QuestionListActivity.this, MainHomeActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				QuestionListActivity.this.startActivity(in);
				intent = new Intent();
				intent.putExtra("MENU", 16);
				setResult(Activity.RESULT_OK, intent);
			} else {
				// kakao_plus_friend, kakao_chatting and other commands are ignored
				return;
			}
			
			QuestionListActivity.this.finish();
		}
		
		/**
		 * Two if-chains run one after the other. Values handled by the first (write_review,
		 * member_login, member_registration) match nothing in the second and end at its final else
		 * return, so they never reach setResult.
		 */
		@JavascriptInterface
		public void getClickData(String val) {
			Log.v(QuestionListActivity.this.logTag, val);
			
			Intent intent;
			// The dialog builder is set up on this bridge thread. Its two listener objects handle
			// the buttons, and the dialog cannot be cancelled by back or outside touch.
			if (val.equals("write_review")) {
				QuestionListActivity act = QuestionListActivity.this;
				AlertDialog.Builder builder = new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("리뷰쓰기")
					.setMessage("예시포토는 여러분들의 응원을 먹고 자랍니다.\n여러분의 리뷰와 별점은 더 좋은 서비스를 만드는데 큰힘이 됩니다.\n\n리뷰를 남기시겠습니까?\n")
				    .setCancelable(false)
				    .setPositiveButton("확인", new ReviewConfirmListener(act))
				    .setNegativeButton("취소", new ReviewCancelListener(act));
				// This runs on the bridge thread: the dialog is made and shown on the main thread.
				act.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog dlg = builder.create();
						dlg.show();
					}
				});
			} else if (val.equals("member_login")) {
				// Starts MainHomeActivity and then LoginActivity above it, with reqresult true,
				// and closes this screen.
				Intent intentMain = new Intent(QuestionListActivity.this, MainHomeActivity.class);
				QuestionListActivity.this.startActivity(intentMain);
				Intent intent1 = new Intent(QuestionListActivity.this, LoginActivity.class);
				intent1.putExtra("reqresult", true);
				QuestionListActivity.this.startActivity(intent1);
				QuestionListActivity.this.finish();
				QuestionListActivity.this.overridePendingTransition(0, 0);
			} else if (val.equals("member_registration")) {
				// Closes this screen, then starts MainHomeActivity and RegisterActivity above it.
				QuestionListActivity.this.finish();
				Intent intentMain = new Intent(QuestionListActivity.this, MainHomeActivity.class);
				QuestionListActivity.this.startActivity(intentMain);
				
				Intent register = new Intent(QuestionListActivity.this, RegisterActivity.class);
				QuestionListActivity.this.startActivity(register);
			}
			
			// These values only choose a MENU code for the result at the end: book 1, photo 2,
			// calendar 3, phone case 4, cydavo 5, event list 6, metal frame 7, photo frame 8.
			if (val.equals("book_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 1);
			} else if (val.equals("photo_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 2);
			} else if (val.equals("calendar_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 3);
			} else if (val.equals("phone_case_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 4);
			} else if (val.equals("cydavo_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 5);
			} else if (val.equals("event_list")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 6);
			} else if (val.equals("metalframe_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 7);
			} else if (val.equals("photoframe_main")) {
				intent = androidx.fragment.app.IntentAndText.intentWith("MENU", 8);
			} else if (val.equals("qna_request")) {
				(new Thread() {
					// The thread only posts to reloadHandler, which switches to the inquiry tab on
					// the main thread. The branch returns so this screen stays open.
					public void run() {
						Message msg = QuestionListActivity.this.reloadHandler.obtainMessage();
						QuestionListActivity.this.reloadHandler.sendMessage(msg);
					}
				}).start();
				return;
			} else if (val.equals("book_make") || val.equals("book_make_soft_5x7") || val.equals("book_make_soft_6x6") || val.equals("book_make_soft_6x8") || val.equals("book_make_soft_8x8") ||
					val.equals("book_make_hard_6x6") || val.equals("book_make_hard_6x8") || val.equals("book_make_hard_8x8") || val.equals("book_make_hard_10x10") || val.equals("book_make_hard_12x12")) {
				// Maps each book variant to a CoverSize. For example, "book_make_soft_8x8" gives
				// 9, and both "book_make" and "book_make_hard_8x8" give 3. This screen is not
				// finished.
				intent = new Intent(QuestionListActivity.this, PhotoBookThemeMainActivity.class);
				
				if (val.equals("book_make") || val.equals("book_make_hard_8x8")) intent.putExtra("CoverSize", 3);
				else if (val.equals("book_make_soft_8x8")) intent.putExtra("CoverSize", 9);
				else if (val.equals("book_make_hard_6x8")) intent.putExtra("CoverSize", 2);
				else if (val.equals("book_make_soft_6x8")) intent.putExtra("CoverSize", 7);
				else if (val.equals("book_make_soft_5x7")) intent.putExtra("CoverSize", 1);
				else if (val.equals("book_make_soft_6x6")) intent.putExtra("CoverSize", 4);
				else if (val.equals("book_make_hard_6x6")) intent.putExtra("CoverSize", 6);
				else if (val.equals("book_make_hard_10x10")) intent.putExtra("CoverSize", 5);
				else if (val.equals("book_make_hard_12x12")) intent.putExtra("CoverSize", 8);
				
				intent.putExtra("themeName", "-1");
				QuestionListActivity.this.startActivity(intent);
				return;
			} else if (val.equals("photo_make")) {
				// Same reset as the photo link in the web client, but this path also closes the
				// screen.
				intent = new Intent(QuestionListActivity.this, PhotoSelectMainActivity.class);
				intent.putExtra("PRINT_INFO", new OrderItem());
				BookmarkStore.bookmarks.clear();
				PhotoCache.itemIds.clear();
				QuestionListActivity.this.startActivity(intent);
				QuestionListActivity.this.finish();
				return;
			} else if (val.equals("identi_make")) {
				// If updates are pending, the ID-photo screen opens only after the download dialog
				// reports finished, and this screen closes. Without pending updates it opens
				// directly and this screen stays.
				if (PhotoService.hasPendingUpdates(QuestionListActivity.this)) {
					Dialog dialog = new ProductDownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ProductDownloadDialog dlg = (ProductDownloadDialog) dialog;
							
							if (dlg.finished == true) {
								Intent intent = new Intent(QuestionListActivity.this, ProductIDSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, ProductIDSelectActivity.class);
					QuestionListActivity.this.startActivity(intent);
					BookmarkStore.bookmarks.clear();
				}
				return;
			} else if (val.equals("wallet_make")) {
				// The wallet screen opens after a finished download or directly, closing this
				// screen in both cases.
				if (WalletXml.needsThemeUpdate(QuestionListActivity.this)) {
					Dialog dialog = new PrintProductDownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							PrintProductDownloadDialog downloadDialog = (PrintProductDownloadDialog) dialog;
							if (downloadDialog.downloadDone) {
								Intent intent = new Intent(QuestionListActivity.this, ProductWalletSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, ProductWalletSelectActivity.class);
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
					BookmarkStore.bookmarks.clear();
				}
				return;
			} else if (val.equals("polaroid_make")) {
				// Polaroid follows the same pattern, opening after a finished download or directly
				// and closing this screen either way.
				if (PolaroidUtils.isProductInfoOutdated(QuestionListActivity.this)) {
					Dialog dialog = new PolaroidDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (((PolaroidDialog) dialog).finished) {
								Intent intent = new Intent(QuestionListActivity.this, ProductPolaroidSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, ProductPolaroidSelectActivity.class);
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
					BookmarkStore.bookmarks.clear();
				}
				return;
			} else if (val.equals("square_make")) {
				// Square prints follow the same pattern, gated on the dialog's finished flag.
				if (PrintSquareUtils.needsProductUpdate(QuestionListActivity.this)) {
					Dialog dialog = new PrintDownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							PrintDownloadDialog downloadDialog = (PrintDownloadDialog) dialog;
							if (downloadDialog.finished == true) {
								Intent intent = new Intent(QuestionListActivity.this, ProductSquareSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, ProductSquareSelectActivity.class);
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
					BookmarkStore.bookmarks.clear();
				}
				return;
			} else if (val.equals("division_make")) {
				// Partition prints open after a finished download, which closes this screen, or
				// directly, which keeps it open.
				if (PartitionLoader.isPartitionOutdated(QuestionListActivity.this)) {
					Dialog dialog = new PartitionDownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							PartitionDownloadDialog downloadDialog = (PartitionDownloadDialog) dialog;
							if (downloadDialog.finished == true) {
								Intent intent = new Intent(QuestionListActivity.this, ProductPartitionSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, ProductPartitionSelectActivity.class);
					QuestionListActivity.this.startActivity(intent);
					BookmarkStore.bookmarks.clear();
				}
				return;
			} else if (val.equals("frame_photo_make") || val.equals("frame_mat_make")) {
				// Both frame values go to PhotoFrameMainActivity. After the confirmation dialog,
				// they go only when it was confirmed and the catalog flag is now false.
				if (PhotoFrameCatalog.downloadNeeded) {
					Dialog dialog = new ConfirmDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ConfirmDialog dlg = (ConfirmDialog) dialog;
							if (dlg.confirmed == true && PhotoFrameCatalog.downloadNeeded == false) {
								Intent intent = new Intent(QuestionListActivity.this, PhotoFrameMainActivity.class);
								BookmarkStore.bookmarks.clear();
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, PhotoFrameMainActivity.class);
					BookmarkStore.bookmarks.clear();
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
				}
				return;
			} else if (val.equals("frame_metal_make") || val.equals("metal_square_make") || val.equals("metal_rectangle_make")) {
				if (androidx.activity.MetalFrameCatalog.needsDownload(QuestionListActivity.this)) {
					Dialog dialog = new DownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							DownloadDialog downloadDialog = (DownloadDialog) arg0;
							if (downloadDialog.complete) {
								Intent intent = new Intent(QuestionListActivity.this, MetalFrameDesignSelectActivity.class);
								QuestionListActivity.this.startActivity(intent);
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				} else {
					intent = new Intent(QuestionListActivity.this, MetalFrameDesignSelectActivity.class);
					QuestionListActivity.this.startActivity(intent);
					BookmarkStore.bookmarks.clear();
				}
				return;
			} else if (val.equals("cydavo_3x5_H_make") || val.equals("cydavo_5x5_H_make")) {
				intent = new Intent(QuestionListActivity.this, CydaVoThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE", "H");
				QuestionListActivity.this.startActivity(intent);
				BookmarkStore.bookmarks.clear();
				return;
			} else if (val.equals("cydavo_3x5_S_make") || val.equals("cydavo_5x5_S_make")) {
				intent = new Intent(QuestionListActivity.this, CydaVoThemeMainActivity.class);
				intent.putExtra("PACK_COVER_TYPE", "S");
				QuestionListActivity.this.startActivity(intent);
				BookmarkStore.bookmarks.clear();
				return;
			} else if (val.equals("case_hard_make") || val.equals("case_tough_make")) {
				if (CaseCatalog.needsUpdate(QuestionListActivity.this)) {
					Dialog dialog = new CydaVanHardBumperDownloadDialog(QuestionListActivity.this);
					dialog.show();
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							CydaVanHardBumperDownloadDialog dlg = (CydaVanHardBumperDownloadDialog) arg0;
							
							if (dlg.finished) {
								Intent intent = new Intent(QuestionListActivity.this, CydaVanSelectActivity.class);
								if (val.equals("case_hard_make")) intent.putExtra("caseType", 1);
								else if (val.equals("case_tough_make")) intent.putExtra("caseType", 2);
								QuestionListActivity.this.startActivity(intent);
								QuestionListActivity.this.finish();
								BookmarkStore.bookmarks.clear();
							}
						}
					});
					return;
				} else {
					intent = new Intent(QuestionListActivity.this, CydaVanSelectActivity.class);
					if (val.equals("case_hard_make")) intent.putExtra("caseType", 1);
					else if (val.equals("case_tough_make")) intent.putExtra("caseType", 2);
					QuestionListActivity.this.startActivity(intent);
					QuestionListActivity.this.finish();
				}
				BookmarkStore.bookmarks.clear();
				return;
			} else if (val.equals("calendar_make") || val.equals("calendar_make_mini")) {
				Intent intent3 = new Intent(QuestionListActivity.this, CalendarSelectLargeActivity.class);
				if (val.equals("calendar_make")) intent3.putExtra("new_make", 0);
				else intent3.putExtra("new_make", 1);
				QuestionListActivity.this.startActivity(intent3);
				QuestionListActivity.this.finish();
				PhotoBookRegistry.selectedIds.clear();
				BookmarkStore.bookmarks.clear();
				return;
			} else if (val.equals("fenralix_app_logout")) {
				AppUtils.setLoginStatus(QuestionListActivity.this, false);
				Editor editor = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
				editor.putString("autologin_userid", "");
				editor.putString("login_password", "");
				editor.putString("username", "");
				androidx.appcompat.widget.PrefsAndText.putTwoAndCommit(editor, "user_email", "", "user_mobile", "");
				
				SharedPreferences prefs = QuestionListActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				Editor autoeditor = prefs.edit();
				autoeditor.putBoolean("autologin", false);
				autoeditor.putString("saveID", "0");
				autoeditor.putString("guest", "0");
				
				// The provider is read from the stored value. The blanking of user_sns_site below
				// is only pending in autoeditor, so it cannot affect this read.
				String sns_site = prefs.getString("user_sns_site", "");
				
				// Each provider value gets its own sign-out: "naver" runs the OAuthLogin logout in
				// an AsyncTask, "google" builds a sign-in client and signs out, "facebook" calls
				// the login manager, and "kakao" asks KakaoAccountManager with a callback built
				// from this bridge.
				if (sns_site.equals("naver")) {
					//네이버로그아웃
					new AsyncTask<String, String, String>() {
						@Override
						protected String doInBackground(String... params) {
							OAuthLogin.getInstance().logout(QuestionListActivity.this);
							return null;
						}
					}.execute();
				} else if (sns_site.equals("google")) {
					// The client is built with sign-in options only to call signOut; the
					// completion listener just logs.
					GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
							.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
							.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
							.requestEmail()
							.build();
					//구글로그아웃
					GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(QuestionListActivity.this, gso);
					mGoogleSignInClient.signOut()
							.addOnCompleteListener(QuestionListActivity.this, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							Log.d(QuestionListActivity.this.logTag, "Google:Sign Out Success");
						}
					});
				} else if (sns_site.equals("facebook")) {
					//페이스북 로그아웃
					LoginManager.getInstance().logOut();
					Log.d(QuestionListActivity.this.logTag, "Facebook:Sign Out Success");
				} else if (sns_site.equals("kakao")) {
					//카카오 로그아웃
					KakaoAccountManager.getInstance().requestLogout(new QuestionSignOutCallback(this));
				}
				
				// The SNS identity fields and the saved delivery details are blanked in
				// autoeditor, with the two postal fields written by the helper at the end.
				autoeditor.putString("user_sns_site", "");
				autoeditor.putString("user_sns_id", "");
				autoeditor.putString("user_sns_name", "");
				autoeditor.putString("user_sns_key", "");
				autoeditor.putString("user_sns_birth", "");
				autoeditor.putString("user_sns_gender", "");
				
				autoeditor.putString("pref_info_delivery_name", "");
				autoeditor.putString("pref_info_delivery_address", "");
				autoeditor.putString("pref_info_delivery_addressdetail", "");
				autoeditor.putString("pref_info_delivery_phone1", "");
				autoeditor.putString("pref_info_delivery_phone2", "");
				autoeditor.putString("pref_info_delivery_phone3", "");
				autoeditor.putString("pref_info_delivery_email", "");
				androidx.appcompat.widget.PrefsAndText.putTwoAndCommit(autoeditor, "pref_info_delivery_post1", "", "pref_info_delivery_post2", "");
				
				Toast.makeText(QuestionListActivity.this, "로그아웃 되었습니다.", Toast.LENGTH_SHORT).show();
				
				// Opens the cart store, resets its upload status and closes its database before
				// leaving for the main screen.
				CartStore cartStore = new CartStore(QuestionListActivity.this);
				cartStore.open();
				cartStore.resetCartUploadStatus();
				cartStore.db.close();
				
				Intent in = new Intent(QuestionListActivity.this, MainHomeActivity.class);
				QuestionListActivity.this.startActivity(in);
				QuestionListActivity.this.finish();
				QuestionListActivity.this.overridePendingTransition(0, 0);
				return;
			} else {
				// Any other value is ignored and the screen stays open.
				return;
			}
			
			// Reached only from the MENU-code branches, which are the only ones that assign intent
			// without returning.
			QuestionListActivity.this.setResult(Activity.RESULT_OK, intent);
			QuestionListActivity.this.finish();
		}
	}
}
