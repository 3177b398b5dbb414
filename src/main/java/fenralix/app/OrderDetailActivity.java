/*
 * Shows the detail screen for one order. onCreate wires the back and cancel buttons, sets up an
 * in-page WebView that can open popup windows, and starts LoadOrderDetailTask. That task reads
 * login keys from the "fenralix_photo" preferences, fetches the order as JSON in the background,
 * then builds one row per order item into listContainer on the main thread. Each row's image box
 * proportions, labels and count suffix are chosen by a long chain on book_type, book_size and
 * book_cover; each row's btnPrev opens the item preview in webView, which back navigation hides
 * before it closes the screen. The address, price, bank, cancel-button and notice views are shared
 * by all rows, so every row that gets far enough overwrites them and the last such row decides
 * what they show. CancelOrderTask sends the cancel request after the user confirms and, on
 * success, starts a fresh LoadOrderDetailTask that clears and rebuilds the rows.
 */
package fenralix.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import aj.AccessMarker;
import aj.DesignTaskArgs;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import fenralix.app.utils.gsScrollView;

/**
 * State here is shared between onCreate, the two AsyncTasks and the many click listeners built per
 * row. The view fields are looked up once in onCreate and afterwards read only on the main thread,
 * from onPreExecute, onPostExecute and listeners.
 */
public class OrderDetailActivity extends FenralixBaseActivity {
	/**
	 * Built in onCreate and passed only to imageLoader2 for the "G"/"app_prt" photo-print rows;
	 * every other row type loads its image through Picasso instead.
	 */
	public ad.DisplayImageOptions imageOptions;
	/**
	 * Receives the inflated rows plus the thin divider views between them; it is emptied at the
	 * start of each successful load, so a reload after a cancel replaces the rows rather than
	 * appending to them.
	 */
	public LinearLayout listContainer;
	/**
	 * This and the next four section layouts are hidden in onPreExecute while a load runs and
	 * shown again only when the server reports success.
	 */
	public LinearLayout infoLayout;
	public RelativeLayout addressLayout;
	public LinearLayout summaryLayout;
	public LinearLayout priceLayout;
	/**
	 * Besides the show/hide around a load, rows toggle this section: a row whose publish_process
	 * is the cancelled status forces it visible, and a non-empty dev_msg hides it again.
	 */
	public LinearLayout cancelLayout;
	/**
	 * Switches between the detail title, the preview title and the delivery-lookup title; both
	 * back handlers restore the detail title when they hide the web overlay.
	 */
	public TextView titleText;
	/**
	 * Starts as an empty array so that, if the first fetch throws before assigning it,
	 * onPostExecute loops over zero rows instead of failing on null; each successful response
	 * replaces it.
	 */
	public JSONArray orderDetails = new JSONArray();
	/**
	 * One shared dialog for every load and retry; onPreExecute shows it only if it is not already
	 * up, and onPostExecute dismisses it on success or after the last retry.
	 */
	public LoadingDialog loadingDialog;
	
	/**
	 * Shared preview browser for all rows and for delivery tracking; it lives inside
	 * webViewContainer and is never shown on its own.
	 */
	public WebView webView;
	/**
	 * Its visibility acts as the screen's "web overlay open" flag: back handling, preview clicks
	 * and the delivery button all read or set it.
	 */
	public RelativeLayout webViewContainer;
	/**
	 * Read from the "order_no" intent extra; it is sent in both the detail and the cancel request
	 * URLs and shown in txtDeliveryNo.
	 */
	public String orderNo;
	/**
	 * Singleton image loader, used only for the photo-print row type together with imageOptions.
	 */
	public ad.SharedImageLoader imageLoader2 = ad.SharedImageLoader.getInstance();
	/**
	 * Shows the deposit bank and depositor text when account_bank is non-empty and is hidden
	 * otherwise; null-checked because the layout may lack the id.
	 */
	public TextView bankAccountText;
	
	/**
	 * Holds at most one popup at a time: each onCreateWindow removes and destroys the previous one
	 * before creating its replacement.
	 */
	public WebView popupWebView = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetail);
		
		// getStringExtra returns null when the extra is missing; string concatenation then puts
		// the text "null" into both request URLs.
		orderNo = getIntent().getStringExtra("order_no");
		listContainer = findViewById(R.id.layoutList);
		gsScrollView scrollView = findViewById(R.id.scrollView);
		bankAccountText = findViewById(R.id.txtBankAccount);
		
		titleText = findViewById(R.id.txtDetailTitle);
		// The same literal is written back by both back handlers, so changing it here means
		// changing it there too.
		titleText.setText("주문배송 상세내역");
		
		infoLayout = findViewById(R.id.layoutDetail1);
		addressLayout = findViewById(R.id.layoutDetail2);
		summaryLayout = findViewById(R.id.layoutDetail3);
		cancelLayout = findViewById(R.id.layoutDetail4);
		priceLayout = findViewById(R.id.layoutDetailPrice);
		
		View btnBack = findViewById(R.id.btnBack);
		// Back in the header first closes the web overlay and only on a second press finishes the
		// activity. webViewContainer is assigned further down in onCreate, which is fine because
		// clicks are delivered only after onCreate returns.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webViewContainer.getVisibility()==View.VISIBLE) {
					webViewContainer.setVisibility(View.GONE);
					titleText.setText("주문배송 상세내역");
				} else {
					finish();
				}
			}
		});
		
		// Image options for the photo-print rows: the stub drawable while loading, the camera
		// placeholder when the URL is empty or loading fails, and caching both in memory and on
		// disk.
		ad.DisplayImageOptions.Builder displayOptionBuilder = new ad.DisplayImageOptions.Builder();
		displayOptionBuilder.loadingRes = R.drawable.stub;
		displayOptionBuilder.emptyRes = R.drawable.no_image_camera;
		displayOptionBuilder.failRes = R.drawable.no_image_camera;
		displayOptionBuilder.cacheInMemory = true;
		displayOptionBuilder.cacheOnDisk = true;
		imageOptions = displayOptionBuilder.build();
		// Must exist before the task below runs, because execute() calls onPreExecute
		// synchronously on this thread and onPreExecute calls loadingDialog.isShowing().
		loadingDialog = new LoadingDialog(OrderDetailActivity.this);
		
		// execute() runs onPreExecute immediately, so the five section layouts assigned above are
		// already available to be hidden; the fetch itself runs later on a background thread and
		// the rows are built in onPostExecute.
		new LoadOrderDetailTask(null).execute();
		
		View btnCancelOrder = findViewById(R.id.btnOrderCancel);
		// Cancelling goes through a confirmation dialog; the request is sent only from the dismiss
		// listener and only when the dialog recorded a confirmation.
		btnCancelOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ConfirmDialog dialog = new ConfirmDialog(OrderDetailActivity.this, "정말로 취소하시겠습니까? \n\n취소 후에는 재 주문을 위해\n새롭게 편집/장바구니에 저장하는\n 번거로운 과정을 거치셔야 합니다.");
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The listener receives the dialog it was attached to, so this cast reads
						// the confirmed flag of that same ConfirmDialog; dismissing it any other
						// way leaves the order untouched.
						if(((ConfirmDialog)dialog).confirmed) {
							new CancelOrderTask(null).execute();
						}
					}
				});
				dialog.show();
			}
		});
		
		TextView txtOrderPrice = findViewById(R.id.txtOrderPrice);
		// Forces the order price text to 16 dip in code, overriding whatever size the layout gives
		// it.
		txtOrderPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		Log.e("Current Order No",orderNo);
		TextView txtDelivery = findViewById(R.id.txtDeliveryNo);
		// The order number, not a tracking number, is what this view shows.
		txtDelivery.setText(orderNo);
		
		webViewContainer = findViewById(R.id.webViewContainer);
		webView = findViewById(R.id.webView);
		// JavaScript must be on for the preview and delivery pages to open popup windows through
		// window.open.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setAllowFileAccess(false);
		
		// Together with setSupportMultipleWindows(true) this makes WebView call onCreateWindow
		// below; without multiple-window support a new window's URL would load in webView itself
		// and no popup would be created.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Overview mode plus wide viewport makes pages that declare a wide layout start zoomed out
		// to the view's width; built-in zoom then allows pinch zoom while the on-screen zoom
		// buttons stay hidden.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Lets pages loaded over https also load subresources over http inside this view.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		
		// Cookies are accepted app-wide; third-party cookies are enabled only for webView, because
		// that setting is per WebView and the popup views created below are not given it.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		webView.setHorizontalScrollbarOverlay(false);
		
		// Setting any WebViewClient makes link navigation stay inside webView rather than being
		// handed to another app; this subclass overrides nothing, so every URL loads in place.
		webView.setWebViewClient(new WebViewClient() {
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,Message resultMsg) {
				
				// Each window request from the page gets a new popup WebView; the one of an earlier
				// window leaves the container.
				if(popupWebView != null) {
					webViewContainer.removeView(popupWebView);
					popupWebView.destroy();
				}
				popupWebView = new WebView(OrderDetailActivity.this);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				popupWebView.setLayoutParams(layoutParams);
				
				// Only the text encoding is set on the popup; its other settings keep WebView's
				// defaults instead of copying webView's settings above.
				popupWebView.getSettings().setDefaultTextEncodingName("utf-8");
				popupWebView.setWebViewClient(new WebViewClient() {
					
					@Override
					public void onReceivedSslError(WebView view,
							SslErrorHandler handler, SslError error) {
						// The base implementation cancels the load when the certificate check
						// fails, so popup pages with certificate errors do not load.
						super.onReceivedSslError(view, handler, error);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// The boolean from PageRenderer.handlePaymentUrl decides the navigation:
						// true means the popup does not load the URL itself, false lets it load
						// normally.
						return PageRenderer.handlePaymentUrl(url, getApplication(), view);
					}
				});
				
				// Order matters: the popup is attached to the container first, then stored in the
				// transport, and only then does sendToTarget let WebView start loading into it.
				webViewContainer.addView(popupWebView);
				((WebView.WebViewTransport)resultMsg.obj).setWebView(popupWebView);
				resultMsg.sendToTarget();
				
				return true;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if(webViewContainer.getVisibility()==View.VISIBLE) {
			webViewContainer.setVisibility(View.GONE);
			titleText.setText("주문배송 상세내역");
		} else {
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Fetches the order detail from the server and fills one row per item, plus the shared price
	 * and delivery sections. It retries on a non-success answer, three times, then shows the
	 * server's message.
	 */
	public class LoadOrderDetailTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Stays true unless the server answers with something other than "success"; a network or
		 * JSON exception inside doInBackground leaves it true, so onPostExecute takes the success
		 * path with whatever orderDetails already held.
		 */
		public boolean loadSucceeded = true;
		/**
		 * Filled from result_msg on a non-success answer; optString gives "" when the key is
		 * absent, in which case the final toast is empty.
		 */
		public String resultMessage = "";
		/**
		 * Number of retries that came before this task object; the retry callback sets it on each
		 * new task, since every attempt is a separate AsyncTask instance.
		 */
		public int retries = 0;

		public LoadOrderDetailTask(AccessMarker marker) {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// A missing stored user id calls returnToHome, but onPreExecute does not return here:
			// the sections are still hidden, the dialog still shows, and doInBackground still runs
			// with an empty user_id.
			SharedPreferences pref = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
			String auto_id = pref.getString("autologin_userid", "");
			if (auto_id.equals("")) {
				returnToHome();
			}
			
			// Hides every section while loading so stale content from a previous load is not
			// visible; each field is null-checked so a layout without that id does not throw.
			if (null != infoLayout) {
				infoLayout.setVisibility(View.GONE);
			}
			if (null != addressLayout) {
				addressLayout.setVisibility(View.GONE);
			}
			if (null != summaryLayout) {
				summaryLayout.setVisibility(View.GONE);
			}
			if (null != cancelLayout) {
				cancelLayout.setVisibility(View.GONE);
			}
			if (null != priceLayout) {
				priceLayout.setVisibility(View.GONE);
			}
			// During retries the dialog from the first attempt is still open, so this check keeps
			// it from being shown a second time.
			if(!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Runs on the background thread. Every credential read below falls back to "" when the
			// preference is missing, so the request is still sent, just with empty parameters.
			SharedPreferences pref = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
			// Both AppUtils calls run before the URL is built; their return values are not used
			// here.
			AppUtils.getUserInfo(OrderDetailActivity.this);
			AppUtils.getServerUrl(OrderDetailActivity.this);
			
			String userId = pref.getString("autologin_userid", "");
			String sns_site = pref.getString("user_sns_site", "");
			String sns_id = pref.getString("user_sns_id", "");
			String sns_key = pref.getString("user_sns_key", "");
			
			// The request carries the mode plus user_id, order_no, sns_site, sns_id, sns_key and
			// frkey, each appended as the raw stored string.
			String url = "https://orders.example//api/order.class.asp?mode=app_order_detail";
			url += "&user_id=" + userId;
			url += "&order_no=" + orderNo; 
			url += "&sns_site=" + sns_site;
			url += "&sns_id=" + sns_id;
			url += "&sns_key=" + sns_key;
			String friendCode = pref.getString("friend_invitation", "");
			url += "&frkey=" + friendCode; 
			
			try {
				// Blocking network call off the main thread. The body must be a JSON object with
				// "result"; on "success" it must also carry an "order_detail" array, otherwise
				// "result_msg" is read for the error toast.
				String result = AppUtils.getEucKrPage(OrderDetailActivity.this, url);
				Log.e("Order detail result", result);
				JSONObject obj = new JSONObject(result);
				// getString throws when "result" is missing, which drops into the catch below
				// without changing loadSucceeded.
				if(obj.getString("result").equals("success")) {
					// Replaces the whole array, so rows from a previous load are not merged with
					// the new ones.
					orderDetails = obj.getJSONArray("order_detail");
				} else {
					loadSucceeded = false;
					resultMessage = obj.optString("result_msg");
				}
			} catch (Exception e) {
			}
			// AsyncTask<Void, Void, Void> needs an explicit null return; all results travel
			// through the task's fields and orderDetails.
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground, which is what allows the dialog,
			// layout and toast calls below.
			super.onPostExecute(result);
			// retry shortly when the server did not report success; an unknown order or an expired
			// login keeps that answer, so after three retries, or once the screen is left, the
			// loading dialog closes and the server's message is shown
			if(!loadSucceeded){
				// Trace of the retries field: the first task has 0 and fails, then tasks with 1, 2
				// and 3 are scheduled; the task with 3 fails the check and shows the toast, so a
				// server that keeps refusing gets four requests in total.
				if(retries < 3 && !isFinishing()) {
					// A new task object is created for every retry because an AsyncTask instance
					// can be executed only once. The Handler is built here, on the main thread, so
					// its callback and the new execute() also run on the main thread.
					Handler handler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							LoadOrderDetailTask retry = new LoadOrderDetailTask(null);
							// The counter is carried forward from this task, which is how the
							// limit of three is enforced across separate task objects.
							retry.retries = retries + 1;
							retry.execute();
							return true;
						}
					});
					// The retry only happens when the server answered without "success". It repeats
					// every 500 ms, three times at most.
					handler.sendEmptyMessageDelayed(0, 500);
					return;
				}
				// Reached only once the retries are used up or the activity is finishing; the
				// sections stay hidden because onPreExecute hid them and nothing shows them on
				// this path.
				if(loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(OrderDetailActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Clearing first means a reload triggered after a cancel redraws the list instead of
			// adding a second copy of every row.
			listContainer.removeAllViews();
			
			if (null != infoLayout) {
				infoLayout.setVisibility(View.VISIBLE);
			}
			if (null != addressLayout) {
				addressLayout.setVisibility(View.VISIBLE);
			}
			if (null != summaryLayout) {
				summaryLayout.setVisibility(View.VISIBLE);
			}
			if (null != cancelLayout) {
				cancelLayout.setVisibility(View.VISIBLE);
			}
			if (null != priceLayout) {
				priceLayout.setVisibility(View.VISIBLE);
			}
			// The dialog closes before the rows are built; row building runs on the main thread,
			// so it finishes before the next frame is drawn.
			if(loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			
			// Each row is built inside its own try: a JSONException skips the rest of that row,
			// including adding it to the list, and the loop moves on. The two return statements
			// further down, by contrast, end onPostExecute and stop all remaining rows.
			for(int i=0; i<orderDetails.length(); i++) {
				
				try {
					final JSONObject details = orderDetails.getJSONObject(i);
					View view;
					ImageView imgPhoto;
					TextView txtImgCount, txtSizeType;
					LayoutInflater inflater = LayoutInflater.from(OrderDetailActivity.this);
					
					// Branch order matters because later tests only see what earlier ones let
					// through: G with app_prt first; then H and HS; everything except IS, IJ, IM
					// and WA goes into the middle chain (WD, then LL last, with I, UU, the
					// cover-based split and the per-type branches in between); and the four
					// excluded types fall to the final else.
					if (details.getString("book_type").equals("G")
							&& details.getString("book_size").equals("app_prt")) {
						view = inflater.inflate(R.layout.row_orderdetail, null);
						imgPhoto = view.findViewById(R.id.imgUserPhoto);
						txtImgCount = view.findViewById(R.id.txtPhotoCount);
						// Photo-print rows use their own count suffix and a fixed label instead of
						// book_subject, although the label is overwritten later from book_subject
						// when the row is completed.
						txtImgCount.setText(details.getString("product_count") + "장");
						txtSizeType = view.findViewById(R.id.txtSizeType);
						txtSizeType.setText("사진인화");
						// The comparison against the literal placeholder skips loading, so the
						// view keeps its layout drawable when the server sends that text instead
						// of a URL.
						if (!details.getString("delegate_img").equals("이미지없음")) {
							try {
								// A very large image can raise OutOfMemoryError during decoding;
								// catching it keeps the rest of the row, and the remaining rows,
								// building.
								imageLoader2.displayImage(details.getString("delegate_img"), imgPhoto, imageOptions, null);
							} catch (OutOfMemoryError ex) {
								ex.printStackTrace();
							}
						}
						// Looks up the same imgUserPhoto view as imgPhoto, so tapping the photo
						// itself opens the preview.
						ImageView btnPreview = view.findViewById(R.id.imgUserPhoto);
						// Captured as a final local so the click listeners can use it later;
						// getString throws when preview_url is missing, which skips this row.
						final String previewUrl = details.getString("preview_url");
						btnPreview.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// DesignTaskArgs.appendUrl writes the URL prefix into the builder,
								// then the row's relative preview path is appended. The result
								// loads in webView, the overlay is shown and the title switches to
								// the preview title until back hides it again. Every preview
								// listener below repeats this sequence.
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						// btnPrev does exactly what tapping the image does, so the row offers two
						// ways into the same preview.
						view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
					} else if (details.getString("book_type").equals("H")) {
						view = inflater.inflate(R.layout.row_orderdetail, null);
						txtSizeType = view.findViewById(R.id.txtSizeType);
						txtSizeType.setText(details.getString("book_subject"));
						if (!details.getString("delegate_img").equals("이미지없음")) {
							com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
						}
						
						ImageView imgPrd = view.findViewById(R.id.imgUserPhoto);
						imgPrd.setBackgroundDrawable(null);
						ViewGroup.LayoutParams params = imgPrd.getLayoutParams();
						params.height = params.height; 
						// For the four square sizes the width is set to the layout height, so a
						// box 200 pixels tall becomes 200 by 200; any other size keeps the
						// layout's own width.
						if (details.getString("book_size").equals("8x8") ||
							details.getString("book_size").equals("6x6") ||
							details.getString("book_size").equals("10x10") ||
							details.getString("book_size").equals("12x12")) {
							params.width = params.height;
						}
						imgPrd.setLayoutParams(params);
						imgPrd.setPadding(0, 0, 0, 0);
						// Both cover cases set the same count text; they differ only in the 5x7
						// padding applied when the cover is not H.
						if (details.getString("book_cover").equals("H")) {
							txtImgCount = view.findViewById(R.id.txtPhotoCount);
							txtImgCount.setText(details.getString("product_count") + "권");
						} else {
							txtImgCount = view.findViewById(R.id.txtPhotoCount);
							txtImgCount.setText(details.getString("product_count") + "권");
							
							if (details.getString("book_size").equals("5x7")) {
								ImageView imgView = view.findViewById(R.id.imgUserPhoto);
								// This padding (3 dp left and right, 4 dp top and bottom) runs
								// after the zero padding set above, so for non-H covers in 5x7 it
								// is the value that ends up on the view.
								imgView.setPadding(PageRenderer.dpToPx(OrderDetailActivity.this, 3),
										PageRenderer.dpToPx(OrderDetailActivity.this, 4),
										PageRenderer.dpToPx(OrderDetailActivity.this, 3),
										PageRenderer.dpToPx(OrderDetailActivity.this, 4));
							}
						}
						
						final String previewUrl = details.getString("preview_url");
						imgPrd.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						
						// The frame around the image takes the image's final height so the row is
						// as tall as the picture box.
						ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
						imgParams.height = params.height;
						view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
						
					} else if(details.getString("book_type").equals("HS")){
						// HS rows make the box about 30 percent taller using integer steps: a
						// height of 100 becomes 100 + 10*3 = 130, and 95 becomes 95 + 9*3 = 122.
						view = inflater.inflate(R.layout.row_orderdetail, null);
						txtSizeType = view.findViewById(R.id.txtSizeType);
						txtSizeType.setText(details.getString("book_subject"));
						if (!details.getString("delegate_img").equals("이미지없음") ) {
							com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
						}
						ImageView imgHS = view.findViewById(R.id.imgUserPhoto);
						imgHS.setBackgroundDrawable(null);
						
						ViewGroup.LayoutParams params = imgHS.getLayoutParams();
						int imgHeight = params.height;
						params.height = imgHeight + (imgHeight / 10 * 3);
						
						if (details.getString("book_size").equals("8x8") || 
							details.getString("book_size").equals("6x6") ||
							details.getString("book_size").equals("10x10") || 
							details.getString("book_size").equals("12x12")) {
							// For the square sizes the enlarged height is replaced by the layout
							// width, which undoes the 30 percent growth and makes the box square.
							params.height = params.width; 
						}
						
						imgHS.setLayoutParams(params);
						imgHS.setPadding(0, 0, 0, 0);
						if (details.getString("book_cover").equals("H")) {
							txtImgCount = view.findViewById(R.id.txtPhotoCount);
							// HS count text is prefixed with book_size, for example "8x8 2권" when
							// product_count is 2.
							txtImgCount.setText(details.getString("book_size") + " " + details.getString("product_count") + "권");
						} else {
							txtImgCount = view.findViewById(R.id.txtPhotoCount);
							txtImgCount.setText(details.getString("book_size") + " " + details.getString("product_count") + "권");
							
							if (details.getString("book_size").equals("5x7")) {
								ImageView imgView = view.findViewById(R.id.imgUserPhoto);
								imgView.setPadding(PageRenderer.dpToPx(OrderDetailActivity.this, 3),
										PageRenderer.dpToPx(OrderDetailActivity.this, 4),
										PageRenderer.dpToPx(OrderDetailActivity.this, 3),
										PageRenderer.dpToPx(OrderDetailActivity.this, 4));
							}
						}
						
						final String previewUrl = details.getString("preview_url");
						imgHS.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						
						ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
						imgParams.height = params.height;
						view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);

					} else if (!details.getString("book_type").equals("IS") &&
							!details.getString("book_type").equals("IJ") &&
							!details.getString("book_type").equals("IM") &&
							!details.getString("book_type").equals("WA")) {
						// WD rows keep the layout's box size and show the option with the count.
						// Here the image and btnPrev differ: the image opens the preview outside
						// the app, while btnPrev opens it in webView.
						if (details.getString("book_type").equals("WD")) {
							view = inflater.inflate(R.layout.row_orderdetail, null);
							txtSizeType = view.findViewById(R.id.txtSizeType);
							txtSizeType.setText(details.getString("book_subject"));
							if (!details.getString("delegate_img").equals("이미지없음")) {
								com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
							}
							ImageView imgPrd = view.findViewById(R.id.imgUserPhoto);
							
							imgPrd.setBackgroundDrawable(null);
							imgPrd.setPadding(0, 0, 0, 0);
							txtImgCount = view.findViewById(R.id.txtPhotoCount);
							txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
							
							final String previewUrl = details.getString("preview_url");
							imgPrd.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtils.getServerUrl(OrderDetailActivity.this);
									
									// The external URL is a plain concatenation of the base with
									// preview_url, not the appendUrl prefix the in-app preview
									// uses, so the two targets can differ.
									Uri targetLocation = Uri.parse("https://orders.example/" + previewUrl);
									// ACTION_VIEW hands the URL to whatever app handles it,
									// usually a browser, and leaves this screen in the back stack.
									Intent i = new Intent(Intent.ACTION_VIEW, targetLocation);     
									startActivity(i);
								}
							});
							view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									StringBuilder urlBuilder = new StringBuilder();
									DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
									urlBuilder.append(previewUrl);

									String url = urlBuilder.toString();
									webView.loadUrl(url);
									if (null != webViewContainer) {
										webViewContainer.setVisibility(View.VISIBLE);
									}
									titleText.setText("미리보기");
								}
							});
							
							
							ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
							view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
						} else if (!details.getString("book_type").equals("LL")) {
							if (details.getString("book_type").equals("I")) {
								view = inflater.inflate(R.layout.row_orderdetail, null);
								txtSizeType = view.findViewById(R.id.txtSizeType);
								txtSizeType.setText(details.getString("book_subject"));
								if (!details.getString("delegate_img").equals("이미지없음")) {
									com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
								}
								ImageView imgPrd = view.findViewById(R.id.imgUserPhoto);
								imgPrd.setBackgroundDrawable(null);
								
								ViewGroup.LayoutParams params = imgPrd.getLayoutParams();
								int imgHeight = params.height;
								params.height = imgHeight + (imgHeight / 10 * 3);
								
								imgPrd.setLayoutParams(params);
								imgPrd.setPadding(0, 0, 0, 0);
								txtImgCount = view.findViewById(R.id.txtPhotoCount);
								txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
								final String previewUrl = details.getString("preview_url");
								imgPrd.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										StringBuilder urlBuilder = new StringBuilder();
										DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
										urlBuilder.append(previewUrl);

										String url = urlBuilder.toString();
										webView.loadUrl(url);
										if (null != webViewContainer) {
											webViewContainer.setVisibility(View.VISIBLE);
										}
										titleText.setText("미리보기");
									}
								});
								view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										StringBuilder urlBuilder = new StringBuilder();
										DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
										urlBuilder.append(previewUrl);

										String url = urlBuilder.toString();
										webView.loadUrl(url);
										if (null != webViewContainer) {
											webViewContainer.setVisibility(View.VISIBLE);
										}
										titleText.setText("미리보기");
									}
								});
								
								ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
								imgParams.height = params.height;
								view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
							} else if (details.getString("book_type").equals("UU")) {
								view = inflater.inflate(R.layout.row_orderdetail, null);
								txtSizeType = view.findViewById(R.id.txtSizeType);
								txtSizeType.setText(details.getString("book_subject"));
								if (!details.getString("delegate_img").equals("이미지없음")) {
									com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
								}
								ImageView imgPrd = view.findViewById(R.id.imgUserPhoto);
								imgPrd.setBackgroundDrawable(null);
								ViewGroup.LayoutParams params = imgPrd.getLayoutParams();
								int imgHeight = params.height;
								params.height = imgHeight + (imgHeight / 10 * 3);
								
								imgPrd.setLayoutParams(params);
								imgPrd.setPadding(0, 0, 0, 0);
								txtImgCount = view.findViewById(R.id.txtPhotoCount);
								txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
								final String previewUrl = details.getString("preview_url");
								imgPrd.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										StringBuilder urlBuilder = new StringBuilder();
										DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
										urlBuilder.append(previewUrl);

										String url = urlBuilder.toString();
										webView.loadUrl(url);
										if (null != webViewContainer) {
											webViewContainer.setVisibility(View.VISIBLE);
										}
										titleText.setText("미리보기");
									}
								});
								view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										StringBuilder urlBuilder = new StringBuilder();
										DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
										urlBuilder.append(previewUrl);

										String url = urlBuilder.toString();
										webView.loadUrl(url);
										if (null != webViewContainer) {
											webViewContainer.setVisibility(View.VISIBLE);
										}
										titleText.setText("미리보기");
									}
								});
								
								ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
								imgParams.height = params.height;
								view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
							} else if (!details.getString("book_cover").equals("N")) {
								// HA, HB, HC and SS skip the per-type chain and go to the branch
								// that derives the box shape from book_size.
								if (!details.getString("book_type").equals("HA") && !details.getString("book_type").equals("HB") && !details.getString("book_type").equals("HC") && !details.getString("book_type").equals("SS")) {
									// HK rows use a 4:5 box unless the size is 8x8 or 6x6, which
									// stay square.
									if (details.getString("book_type").equals("HK")) {
										view = inflater.inflate(R.layout.row_orderdetail, null);
										txtSizeType = view.findViewById(R.id.txtSizeType);
										txtSizeType.setText(details.getString("book_subject"));
										if (!details.getString("delegate_img").equals("이미지없음")) {
											com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
										}
										ImageView imgHK = view.findViewById(R.id.imgUserPhoto);
										imgHK.setBackgroundDrawable(null);
										
										ViewGroup.LayoutParams hkParams = imgHK.getLayoutParams();
										if (!details.getString("book_size").equals("8x8") && !details.getString("book_size").equals("6x6")) {
											// The width is computed in float and then truncated: a
											// height of 200 gives 200 / 5 * 4 = 160, and 199 gives
											// 159.2, truncated to 159.
											hkParams.width = (int) (hkParams.height / 5.0F * 4.0F);
										} else {
											hkParams.width = hkParams.height;
										}
										imgHK.setLayoutParams(hkParams);
										imgHK.setPadding(0, 0, 0, 0);
										txtImgCount = view.findViewById(R.id.txtPhotoCount);
										txtImgCount.setText(details.getString("product_count") + "권");
										final String previewUrl = details.getString("preview_url");
										imgHK.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												
												StringBuilder urlBuilder = new StringBuilder();
												DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
												urlBuilder.append(previewUrl);

												String url = urlBuilder.toString();
												webView.loadUrl(url);
												if (null != webViewContainer) {
													webViewContainer.setVisibility(View.VISIBLE);
												}
												titleText.setText("미리보기");
											}
										});
										view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												
												StringBuilder urlBuilder = new StringBuilder();
												DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
												urlBuilder.append(previewUrl);

												String url = urlBuilder.toString();
												webView.loadUrl(url);
												if (null != webViewContainer) {
													webViewContainer.setVisibility(View.VISIBLE);
												}
												titleText.setText("미리보기");
											}
										});
										
										ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
										imgParams.height = hkParams.height;
										view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
									} else {
										// Photo products other than app_prt land here; app_prt was
										// handled by the first branch of the chain.
										if (details.getString("book_type").equals("G") && !details.getString("book_size").equals("app_prt")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											// The book_name or fallback label is replaced on the
											// next line by book_subject, and book_subject is
											// applied again when the row is completed, so the
											// visible label always comes from book_subject.
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("사진인화 상품");
											}
											txtSizeType.setText(details.getString("book_subject"));
											// An empty delegate_img is skipped as well as the
											// placeholder text, because Picasso rejects an empty
											// path.
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgGB = view.findViewById(R.id.imgUserPhoto);
											imgGB.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams gbParams = imgGB.getLayoutParams();
											int imgHeight = gbParams.height;
											// Same 30 percent integer growth as the other tall
											// boxes: 150 becomes 150 + 15*3 = 195.
											gbParams.height = imgHeight + (imgHeight / 10 * 3);
											imgGB.setLayoutParams(gbParams);
											imgGB.setPadding(0, 0, 0, 0);
											// adjustViewBounds lets the ImageView shrink to the
											// bitmap's aspect ratio inside the box set above.
											imgGB.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgGB.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = gbParams.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("Y")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("사진인화 상품");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgYB = view.findViewById(R.id.imgUserPhoto);
											imgYB.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgYB.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgYB.setLayoutParams(params);
											imgYB.setPadding(0, 0, 0, 0);
											imgYB.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgYB.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("YA")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("메탈액자");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgYA = view.findViewById(R.id.imgUserPhoto);
											imgYA.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgYA.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgYA.setLayoutParams(params);
											imgYA.setPadding(0, 0, 0, 0);
											imgYA.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgYA.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("HX")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("미니배너");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgHX = view.findViewById(R.id.imgUserPhoto);
											imgHX.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgHX.getLayoutParams();
											params.width = params.height/2;
											imgHX.setLayoutParams(params);
											imgHX.setPadding(0, 0, 0, 0);
											imgHX.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgHX.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("YG")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("포토머그컵");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgYG = view.findViewById(R.id.imgUserPhoto);
											imgYG.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgYG.getLayoutParams();
											params.width = params.height;
											imgYG.setLayoutParams(params);
											imgYG.setPadding(0, 0, 0, 0);
											imgYG.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgYG.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("NU")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("텀블러");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgNU = view.findViewById(R.id.imgUserPhoto);
											imgNU.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgNU.getLayoutParams();
											params.width = params.height;
											imgNU.setLayoutParams(params);
											imgNU.setPadding(0, 0, 0, 0);
											imgNU.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgNU.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("HN")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("포토버튼");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgHN = view.findViewById(R.id.imgUserPhoto);
											imgHN.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgHN.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgHN.setLayoutParams(params);
											imgHN.setPadding(0, 0, 0, 0);
											imgHN.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgHN.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if(details.getString("book_type").equals("UT")){
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("포토 팩");
											}
											txtSizeType = view.findViewById(R.id.txtSizeType);
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												ImageView imgUT = view.findViewById(R.id.imgUserPhoto);
												RelativeLayout imgBorder = view.findViewById(R.id.layoutBorder);
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgUT = view.findViewById(R.id.imgUserPhoto);
											imgUT.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgUT.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgUT.setLayoutParams(params);
											imgUT.setPadding(0, 0, 0, 0);
											imgUT.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgUT.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if(details.getString("book_type").equals("UZ")){
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("포토 팩");
											}
											txtSizeType = view.findViewById(R.id.txtSizeType);
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgUZ = view.findViewById(R.id.imgUserPhoto);
											imgUZ.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgUZ.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgUZ.setLayoutParams(params);
											imgUZ.setPadding(0, 0, 0, 0);
											imgUZ.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgUZ.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("ND")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("투명포토카드");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgND = view.findViewById(R.id.imgUserPhoto);
											imgND.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgND.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgND.setLayoutParams(params);
											imgND.setPadding(0, 0, 0, 0);
											imgND.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgND.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("NF")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("포토카드");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgNF = view.findViewById(R.id.imgUserPhoto);
											imgNF.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgNF.getLayoutParams();
											int imgHeight = params.height;
											params.height = imgHeight + (imgHeight / 10 * 3);
											
											imgNF.setLayoutParams(params);
											imgNF.setPadding(0, 0, 0, 0);
											imgNF.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
											final String previewUrl = details.getString("preview_url");
											imgNF.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("NV")) {
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											if (!details.isNull("book_name")) {
												txtSizeType.setText(details.getString("book_name"));
											} else {
												txtSizeType.setText("네임스티커");
											}
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") && !details.getString("delegate_img").equals("")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											ImageView imgNV = view.findViewById(R.id.imgUserPhoto);
											imgNV.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgNV.getLayoutParams();
											// Multiplying before dividing keeps integer precision:
											// a height of 195 gives 195*7 = 1365, then 1365/10 =
											// 136.
											params.width = params.height * 7/10;
											imgNV.setLayoutParams(params);
											imgNV.setPadding(0, 0, 0, 0);
											imgNV.setAdjustViewBounds(true);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "권");
											final String previewUrl = details.getString("preview_url");
											imgNV.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else if (details.getString("book_type").equals("LD")) {
											
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											txtSizeType.setText(details.getString("book_subject"));
												
											if (!details.getString("delegate_img").equals("이미지없음")) {
												com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
											}
											
											ImageView imgLDPrd = view.findViewById(R.id.imgUserPhoto);
											imgLDPrd.setBackgroundDrawable(null);
											
											ViewGroup.LayoutParams params = imgLDPrd.getLayoutParams();
											params.width = params.height; 
											imgLDPrd.setLayoutParams(params);
											imgLDPrd.setPadding(0, 0, 0, 0);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("product_count") + "권");
											
											final String previewUrl = details.getString("preview_url");
											imgLDPrd.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											imgParams.height = params.height;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
										} else {
											
											// The subject is rewritten inside the JSON object
											// itself, so the label split at the end of the row
											// reads the replaced name as well.
											if (details.getString("book_type").equals("NR") &&  
													details.getString("book_size").equals("9x8")) {
												details.put("book_subject", PageRenderer.getStickerTypeName(6));
											}
											
											view = inflater.inflate(R.layout.row_orderdetail, null);
											txtSizeType = view.findViewById(R.id.txtSizeType);
											txtSizeType.setText(details.getString("book_subject"));
											if (!details.getString("delegate_img").equals("이미지없음") ) {
												String dImg;
												dImg= details.getString("delegate_img");
												// Picasso rejects an empty path, so an empty
												// delegate_img leaves the layout's image in place.
												if( !dImg.isEmpty()){
													com.squareup.picasso.Picasso.get().load(dImg).into((ImageView)view.findViewById(R.id.imgUserPhoto));
												}
											}
											ImageView imgPrdo = view.findViewById(R.id.imgUserPhoto);
											imgPrdo.setBackgroundDrawable(null);
											ViewGroup.LayoutParams params = imgPrdo.getLayoutParams();
											// The original height is saved before any adjustment;
											// the box starts square, and the frame below uses this
											// saved height even when the image height shrinks.
											int viewHeight = params.height;
											params.width = viewHeight;
											
											String book_size = details.getString("book_size");
											// The "did" and "CI" markers are removed so that what
											// remains can be split into two numbers, for example
											// "did8x10" becomes "8x10".
											if (book_size.contains("did")) {
												book_size = book_size.replaceAll("did", "");
											}
											if (book_size.contains("CI")) {
												book_size = book_size.replaceAll("CI", "");
											}
											if(book_size.contains("x")){
												String[] tempSize;
												tempSize = book_size.split("x");

												// The shorter side is scaled down from the square
												// box. With a height of 200, "8x10" gives a width of
												// 200 * 0.8 = 160, "10x8" gives a height of 160, and
												// equal sides stay square. If a side cannot be
												// parsed as a number, the catch leaves the box
												// square.
												if (!tempSize[0].equals(tempSize[1])) {
													try {
														if (Float.parseFloat(tempSize[0]) > Float.parseFloat(tempSize[1])) {
															params.height = (int)((float)params.height * (Float.parseFloat(tempSize[1]) / Float.parseFloat(tempSize[0])));
														} else {
															params.width = (int)((float)params.width * (Float.parseFloat(tempSize[0]) / Float.parseFloat(tempSize[1])));
														}
													}
													catch (Exception e) {
													}
												}
												
											} else {
												// Sizes without an "x" get this fixed width factor:
												// a width of 200 gives 140.6, truncated to 140.
												params.width = (int)((float)params.width * 0.70303035f);
												
											}

											imgPrdo.setLayoutParams(params);
											imgPrdo.setPadding(0, 0, 0, 0);
											txtImgCount = view.findViewById(R.id.txtPhotoCount);
											txtImgCount.setText(details.getString("product_count") + "권");
											final String previewUrl = details.getString("preview_url");
											imgPrdo.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													
													StringBuilder urlBuilder = new StringBuilder();
													DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
													urlBuilder.append(previewUrl);

													String url = urlBuilder.toString();
													webView.loadUrl(url);
													if (null != webViewContainer) {
														webViewContainer.setVisibility(View.VISIBLE);
													}
													titleText.setText("미리보기");
												}
											});
											
											ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
											// Uses the height saved before scaling, so a landscape
											// item sits in a frame taller than its picture box.
											imgParams.height = viewHeight;
											view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
											
										}
									}
								} else {
									// HA, HB, HC and SS rows shape the box from book_size,
									// starting from a square the size of the layout height.
									view = inflater.inflate(R.layout.row_orderdetail, null);
									txtSizeType = view.findViewById(R.id.txtSizeType);
									txtSizeType.setText(details.getString("book_subject"));
									if (!details.getString("delegate_img").equals("이미지없음")) {
										com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
									}
									ImageView imgHAB = view.findViewById(R.id.imgUserPhoto);
									imgHAB.setBackgroundDrawable(null);
									
									ViewGroup.LayoutParams params = imgHAB.getLayoutParams();
									// squareSize keeps the original height for the frame below,
									// while params are scaled from here on.
									int squareSize = params.width = params.height;
									String bookSize = details.getString("book_size");
									// Named paper sizes are turned into width-by-height strings so
									// the split below can parse them; any other value must already
									// contain an "x" with two numbers.
									if (bookSize.equals("B5")) {
										bookSize = "6.9x9.8";
									} else if (bookSize.equals("A4")) {
										bookSize = "8.3x11.7";
									}
									String[] sizes = bookSize.split("x");
									if (!sizes[0].equals(sizes[1])) {
										// The shorter side is scaled from the square. A4
										// ("8.3x11.7") with a 200 box gives a width of 8.3 / 11.7
										// * 200 = 141.88, stored as 141; a landscape "10x8" gives
										// a height of 160.
										if (Float.parseFloat(sizes[0]) > Float.parseFloat(sizes[1])) {
											float baseHeight = params.height;
											params.height = (int) (Float.parseFloat(sizes[1]) / Float.parseFloat(sizes[0]) * baseHeight);
										} else {
											float baseWidth = params.width;
											params.width = (int) (Float.parseFloat(sizes[0]) / Float.parseFloat(sizes[1]) * baseWidth);
										}
									}
									
									imgHAB.setLayoutParams(params);
									imgHAB.setPadding(0, 0, 0, 0);
									txtImgCount = view.findViewById(R.id.txtPhotoCount);
									txtImgCount.setText(details.getString("product_count") + "권");
									
									final String previewUrl = details.getString("preview_url");
									imgHAB.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											StringBuilder urlBuilder = new StringBuilder();
											DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
											urlBuilder.append(previewUrl);

											String url = urlBuilder.toString();
											webView.loadUrl(url);
											if (null != webViewContainer) {
												webViewContainer.setVisibility(View.VISIBLE);
											}
											titleText.setText("미리보기");
										}
									});
									view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											
											StringBuilder urlBuilder = new StringBuilder();
											DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
											urlBuilder.append(previewUrl);

											String url = urlBuilder.toString();
											webView.loadUrl(url);
											if (null != webViewContainer) {
												webViewContainer.setVisibility(View.VISIBLE);
											}
											titleText.setText("미리보기");
										}
									});
									
									ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
									// The frame keeps the square height, so a landscape box is
									// centred in a taller frame rather than shrinking the row.
									imgParams.height = squareSize;
									view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
								}
							} else {
								// Cover N rows use a 4:5 box, except CC and C2, which fit the size
								// ratio parsed from book_size into the layout box.
								view = inflater.inflate(R.layout.row_orderdetail, null);
								txtSizeType = view.findViewById(R.id.txtSizeType);
								txtSizeType.setText(details.getString("book_subject"));
								if (!details.getString("delegate_img").equals("이미지없음")) {
									com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
								}
								String bookSize = details.getString("book_size");
								// A trailing D, W, S or L is dropped before parsing, so "8x10D"
								// becomes "8x10"; other endings are kept as they are.
								String lastChar = bookSize.substring(bookSize.length() - 1);
								if (lastChar.equals("D") || lastChar.equals("W") || lastChar.equals("S") || lastChar.equals("L")) {
									bookSize = bookSize.substring(0, bookSize.length() - 1);
								}
								String[] sizes = bookSize.split("x");
								ImageView imgHA = view.findViewById(R.id.imgUserPhoto);
								imgHA.setBackgroundDrawable(null);
								
								ViewGroup.LayoutParams params = imgHA.getLayoutParams();
								// The numbers from book_size are parsed only on the CC/C2 paths;
								// for other types only the 4:5 rule applies (a height of 200 gives
								// a width of 160).
								if (!details.getString("book_type").equals("CC") && !details.getString("book_type").equals("C2")) {
									params.width = (int) (params.height / 5.0F * 4.0F);
								} else if (Float.parseFloat(sizes[0]) / Float.parseFloat(sizes[1]) > (float) params.width / params.height) {
									params.height = (int) (Float.parseFloat(sizes[1]) * params.width / Float.parseFloat(sizes[0]));
								} else {
									params.width = (int) (Float.parseFloat(sizes[0]) * params.height / Float.parseFloat(sizes[1]));
								}
								
								imgHA.setLayoutParams(params);
								imgHA.setPadding(0, 0, 0, 0);
								txtImgCount = view.findViewById(R.id.txtPhotoCount);
								txtImgCount.setText(details.getString("product_count") + "권");
								
								final String previewUrl = details.getString("preview_url");
								imgHA.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										StringBuilder urlBuilder = new StringBuilder();
										DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
										urlBuilder.append(previewUrl);

										String url = urlBuilder.toString();
										webView.loadUrl(url);
										if (null != webViewContainer) {
											webViewContainer.setVisibility(View.VISIBLE);
										}
										titleText.setText("미리보기");
									}
								});
								view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										StringBuilder urlBuilder = new StringBuilder();
										DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
										urlBuilder.append(previewUrl);

										String url = urlBuilder.toString();
										webView.loadUrl(url);
										if (null != webViewContainer) {
											webViewContainer.setVisibility(View.VISIBLE);
										}
										titleText.setText("미리보기");
									}
								});
								
								ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
								imgParams.height = params.height;
								view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
							}
						} else {
							// LL rows keep the layout's box size, drop the background and padding,
							// and show the option with the count in 개.
							view = inflater.inflate(R.layout.row_orderdetail, null);
							txtSizeType = view.findViewById(R.id.txtSizeType);
							txtSizeType.setText(details.getString("book_subject"));
							if (!details.getString("delegate_img").equals("이미지없음")) {
								com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
							}
							ImageView imgLL = view.findViewById(R.id.imgUserPhoto);
							imgLL.setBackgroundDrawable(null);
							imgLL.setPadding(0, 0, 0, 0);
							txtImgCount = view.findViewById(R.id.txtPhotoCount);
							txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
							
							final String previewUrl = details.getString("preview_url");
							imgLL.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									StringBuilder urlBuilder = new StringBuilder();
									DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
									urlBuilder.append(previewUrl);

									String url = urlBuilder.toString();
									webView.loadUrl(url);
									if (null != webViewContainer) {
										webViewContainer.setVisibility(View.VISIBLE);
									}
									titleText.setText("미리보기");
								}
							});
							view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									StringBuilder urlBuilder = new StringBuilder();
									DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
									urlBuilder.append(previewUrl);

									String url = urlBuilder.toString();
									webView.loadUrl(url);
									if (null != webViewContainer) {
										webViewContainer.setVisibility(View.VISIBLE);
									}
									titleText.setText("미리보기");
								}
							});
							
							ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
							view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
						}

					} else {
						// IS, IJ, IM and WA rows are laid out like LL rows: the layout's box size,
						// a label from book_subject and the option with the count.
						view = inflater.inflate(R.layout.row_orderdetail, null);
						txtSizeType = view.findViewById(R.id.txtSizeType);
						txtSizeType.setText(details.getString("book_subject"));
						if (!details.getString("delegate_img").equals("이미지없음") ) {
							com.squareup.picasso.Picasso.get().load(details.getString("delegate_img")).into((ImageView)view.findViewById(R.id.imgUserPhoto));
						}
						ImageView imgIJ = view.findViewById(R.id.imgUserPhoto);
						imgIJ.setBackgroundDrawable(null);
						imgIJ.setPadding(0, 0, 0, 0);
						txtImgCount = view.findViewById(R.id.txtPhotoCount);
						txtImgCount.setText(details.getString("book_option") + " " + details.getString("product_count") + "개");
						
						final String previewUrl = details.getString("preview_url");
						imgIJ.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								StringBuilder urlBuilder = new StringBuilder();
								DesignTaskArgs.appendUrl(OrderDetailActivity.this, urlBuilder, "https://orders.example/", "/");
								urlBuilder.append(previewUrl);

								String url = urlBuilder.toString();
								webView.loadUrl(url);
								if (null != webViewContainer) {
									webViewContainer.setVisibility(View.VISIBLE);
								}
								titleText.setText("미리보기");
							}
						});
						
						ViewGroup.LayoutParams imgParams = view.findViewById(R.id.imgLayout).getLayoutParams();
						view.findViewById(R.id.imgLayout).setLayoutParams(imgParams);
					}
					
					// If the inflated row has no txtPublishProcess view, onPostExecute ends here:
					// this row is not added and no later row is drawn.
					if (view.findViewById(R.id.txtPublishProcess) == null) return;
					
					TextView txtProcess = view.findViewById(R.id.txtPublishProcess);
					// getString throws when publish_process is missing, which skips the row; the
					// text set here is replaced by the combined delivery line below.
					txtProcess.setText(details.getString("publish_process"));

					// A cancelled row makes sure the cancel section is visible; a non-empty
					// dev_msg later in the same row can still hide it again.
					if (details.getString("publish_process").equals("주문취소")) { 
						if (null != cancelLayout) {
							cancelLayout.setVisibility(View.GONE);
							cancelLayout.setVisibility(View.VISIBLE);
						}
					}
						
					// throws for rows without an invoice number
					details.getString("invoice_no");
					
					// Despite its name, txtDate receives the formatted item price below;
					// invoice_date is used only in the delivery line.
					TextView txtDate = view.findViewById(R.id.txtInvoiceDate);
					String regDate = details.getString("invoice_date");

					// delivery_url must be present (getString throws otherwise); an empty value
					// means the row gets no tracking button.
					String deliveryURL = details.getString("delivery_url");
					
					View btnDelivery = view.findViewById(R.id.btnDelivery);
					// Hidden first on every row so that only rows with a URL show the button;
					// inflated rows start from the layout's own visibility.
					btnDelivery.setVisibility(View.GONE);
					if( !deliveryURL.equals("") ){
						btnDelivery.setVisibility(View.VISIBLE);
						btnDelivery.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The tracking URL loads as-is in the shared webView, with the
								// overlay and the tracking title, and back returns to the list the
								// same way as from a preview.
								webView.loadUrl(deliveryURL);
								webViewContainer.setVisibility(View.VISIBLE);
								titleText.setText("배송조회");
							}
						});
					}
					
					// Both parcel-service names are shown as the shorter name in the per-row
					// delivery line.
					String deliveryMethod = details.getString("delivery_method_name");
					if (details.getString("delivery_method_name").equals("우체국택배") ||
							details.getString("delivery_method_name").equals("택배")){
						deliveryMethod = "택배";
					}
						
							
					String publishProcess = details.getString("publish_process");

					// With method M, process P and date D, the line reads "M | P (D)"; when
					// invoice_date is empty it reads just "M | P".
					String invoiceInfo = deliveryMethod + " | " + publishProcess;
					if(regDate.length() > 0){
						invoiceInfo = deliveryMethod + " | " + publishProcess + " (" + regDate + ")";
					}
					
					txtProcess.setText(invoiceInfo);
					
					TextView txtInvoiceNo = view.findViewById(R.id.txtInvoiceNo);
					String book_subject = details.getString("book_subject");
					// The subject is split on "/": "Book/8x8/Hard" with a count of 2 shows "Book"
					// as the label and "8x8 | Hard | 수량 2" as the second line; a subject without
					// "/" shows whole, followed by "수량 2".
					String[] bookInfos = book_subject.split("/");
					
					if(bookInfos.length > 1){
						txtSizeType.setText(bookInfos[0]);
						String productInfo = "";
						for(int j=1; j<bookInfos.length;j++){
							productInfo += bookInfos[j] + " | ";
						}
						productInfo += "수량 " + details.getString("product_count");
						txtInvoiceNo.setText(productInfo);
					}
					else{
						txtSizeType.setText(book_subject);
						txtInvoiceNo.setText( "수량 " + details.getString("product_count") );
					}
					
					// individual_price must be a plain integer string for parseInt. "%,d" groups
					// digits with the default locale's separator, so 12500 shows as "12,500원"
					// under a comma-grouping locale.
					int individualPrice = Integer.parseInt(details.getString("individual_price"));
					txtDate.setText(String.format("%,d", individualPrice) + "원");

					
					
					((TextView)findViewById(R.id.txtName)).setText(details.getString("delivery_name"));
					((TextView)findViewById(R.id.txtPhone)).setText(details.getString("delivery_mobile"));
					((TextView)findViewById(R.id.txtEmail)).setText(details.getString("delivery_email"));
					((TextView)findViewById(R.id.txtAddress)).setText(details.getString("delivery_address1") + "\n" + details.getString("delivery_address2"));
					((TextView)findViewById(R.id.txtMemo)).setText(details.getString("delivery_memo"));

					// These screen-wide values are read from each row, so the last row that
					// reaches this point decides the shared price, address and bank texts. Each
					// field must be a plain integer string for parseInt.
					int settlement_price = Integer.parseInt(details.getString("settlement_price"));
					int delivery_price = Integer.parseInt(details.getString("delivery_price"));
					int discount_price = Integer.parseInt(details.getString("discount_price"));
					int vitamin_deduction_price = Integer.parseInt(details.getString("vitamin_price"));
					int coupon_price = Integer.parseInt(details.getString("coupon_price"));
					int economic_pay_price = Integer.parseInt(details.getString("economic_price"));
					String bank = details.getString("account_bank");
					String bankName = details.getString("account_name");
					
					// A layout without txtOrderPrice ends onPostExecute at this point, before this
					// row is added to the list.
					if(null == findViewById(R.id.txtOrderPrice))
						return;
					
					((TextView)findViewById(R.id.txtOrderPrice)).setText(String.format("%,d", settlement_price+discount_price-delivery_price) + "원");
					
					// A delivery price of zero shows the free-delivery text instead of "0원".
					if(delivery_price!=0) {
						((TextView)findViewById(R.id.txtDeliveryPrice)).setText(String.format("%,d", delivery_price)+"원");
					} else {
						((TextView)findViewById(R.id.txtDeliveryPrice)).setText("무료");
					}
					((TextView)findViewById(R.id.txtTotalPrice)).setText(String.format("%,d", settlement_price) + "원");
					((TextView)findViewById(R.id.txtDiscountPrice)).setText(String.format("%,d", discount_price));
					((TextView)findViewById(R.id.txtVitaminPrice)).setText(String.format("%,d", vitamin_deduction_price) + "원");
					((TextView)findViewById(R.id.txtCouponPrice)).setText(String.format("%,d", coupon_price) + "원");
					((TextView)findViewById(R.id.txtEconomicPrice)).setText(String.format("%,d", economic_pay_price) + "원");
					
					// Only the post-office parcel name is shortened here, unlike the per-row line
					// above, which also maps the generic parcel name to itself.
					String deliveryName = details.getString("delivery_method_name");
					if(deliveryName.equals("우체국택배")){
						deliveryName = "택배";
					}
					((TextView)findViewById(R.id.txtDeliveryMethod)).setText(deliveryName);
					
					// A non-empty account_bank shows the bank on one line and the depositor name
					// on the next; an empty one hides the view.
					if(!bank.equals("")) {
						if(null!=bankAccountText) {
							bankAccountText.setVisibility(View.VISIBLE);
							bankAccountText.setText(bank+"\n입금자명 : "+bankName);
						}
					} else {
						if(null!=bankAccountText) {
							bankAccountText.setVisibility(View.GONE);
						}
					}
						
					// The row is added only after every field above was read without an exception,
					// so a row missing any key never appears half-filled.
					listContainer.addView(view);
					int mLen = orderDetails.length();						
					// Adds a divider only between rows: with three rows, dividers follow rows 0
					// and 1. It is 0.5 dp tall, with 20 raw-pixel side margins.
					if(i<mLen-1) {
						View mView = new View(OrderDetailActivity.this);
						mView.setBackgroundColor(Color.rgb(235, 235, 235));
						LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageRenderer.dpToPx(OrderDetailActivity.this, 0.5f));
						params2.setMargins(20, 0, 20, 0);
						mView.setLayoutParams(params2);
						listContainer.addView(mView);
					}
					
					// 주문취소 버튼 노출 여부
					if (details.getString("cancel_btn_view").equals("1")) {
						// Decided per row, so the value from the last row that gets this far wins:
						// "1" shows the button, any other value hides it.
						findViewById(R.id.btnOrderCancel).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.btnOrderCancel).setVisibility(View.GONE);
					}

					//라이트닝 문구
					String devNoticeStr = details.getString("dev_msg").replace("\n", " ");
					// Both real line breaks and the two-character backslash-n sequence become
					// spaces, so the notice shows on one line.
					devNoticeStr = devNoticeStr.replace("\\n", " ");

					TextView txtdevelNotice = findViewById(R.id.txtLightningNotice);
					// A non-empty notice is shown and hides the cancel section, overriding the
					// cancelled-status rule above; an empty notice hides only the notice view.
					if(devNoticeStr != null && !devNoticeStr.isEmpty()) {
						if(txtdevelNotice != null) {
							txtdevelNotice.setText(devNoticeStr);
							txtdevelNotice.setVisibility(View.VISIBLE);
						}
						if(null != cancelLayout) {
							cancelLayout.setVisibility(View.GONE);
						}
					} else {
						if(txtdevelNotice != null) {
							txtdevelNotice.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					// Any missing key or failed put in this row ends up here; the row is dropped
					// and the loop goes on with the next index.
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Sends the cancel request for orderNo. It is started only from a confirmed cancel dialog; on
	 * a "success" answer it hides the cancel button and reloads the whole detail screen.
	 */
	public class CancelOrderTask extends AsyncTask<Void, Void, Void>{

		/**
		 * A separate dialog from the activity's loadingDialog, created anew for each cancel
		 * attempt.
		 */
		public LoadingDialog progressDialog;
		/**
		 * Stays null when the request throws IOException; onPostExecute relies on its
		 * NullPointerException catch for that case.
		 */
		public String responseBody;

		public CancelOrderTask(android.support.v4.media.TextAndTotals marker) {
		}

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(OrderDetailActivity.this);
			// Not cancelable, so the user cannot dismiss it with back while the request is
			// running; only onPostExecute closes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			SharedPreferences pref = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
			AppUtils.getServerUrl(OrderDetailActivity.this);
			
			String userId = pref.getString("autologin_userid", "");
			String sns_site = pref.getString("user_sns_site", "");
			String sns_id = pref.getString("user_sns_id", "");
			String sns_key = pref.getString("user_sns_key", "");
			
			// Same parameters as the detail request; only the mode differs, and each value falls
			// back to "" when the preference is missing.
			String url = "https://orders.example//api/order.class.asp?mode=app_order_cancel";
			url += "&user_id=" + userId;
			url += "&order_no=" + orderNo; 
			url += "&sns_site=" + sns_site;
			url += "&sns_id=" + sns_id;
			url += "&sns_key=" + sns_key;
			String friendCode = pref.getString("friend_invitation", "");
			url += "&frkey=" + friendCode; 
			
			try {
				responseBody = AppUtils.getEucKrPage(
						OrderDetailActivity.this, 
						url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// A null body fails inside the JSONObject parse and is caught by the
			// NullPointerException branch; a body without result_msg or result throws
			// JSONException before any reload starts.
			try {
				JSONObject obj = new JSONObject(responseBody);
				// The server's message is shown for both success and refusal, before the result is
				// checked.
				Toast.makeText(OrderDetailActivity.this, obj.getString("result_msg"), Toast.LENGTH_SHORT).show();
				if(obj.getString("result").equals("success")) {
					// The button is hidden at once; the reload then sets its visibility again from
					// each row's cancel_btn_view.
					findViewById(R.id.btnOrderCancel).setVisibility(View.GONE);
					// A new task object is required because each AsyncTask runs once. Its
					// onPreExecute hides the sections and shows loadingDialog while this task's
					// progressDialog is dismissed just after.
					new LoadOrderDetailTask(null).execute();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e2) {
				e2.printStackTrace();
			}
			//로딩창 종료.
			progressDialog.dismiss();
		}
	}
}
