/*
 * Hosts a server-side address search page in a borderless WebView window and returns the picked
 * address to the caller as the Post1, Post2 and Post3 extras with RESULT_OK. Closing with the
 * button or with back returns without those extras.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.render.AppUtils;

public class DaumFindAddressActivity extends Activity {
	public WebView webView;
	public Handler resultHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_daum_find_address);
		
		// Touches outside the window do not close it, so the only exits are the close button,
		// back, and a picked address.
		setFinishOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		webView = findViewById(R.id.webView);
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The loaded page reports its choice by calling setAddress on the object exposed as
		// TestApp.
		webView.addJavascriptInterface(new DaumAddressJsBridge(), "TestApp");
		
		webView.setWebChromeClient(new DesignDataLoader(this));
		
		String url = AppUtils.getServerUrl(this)+"/service/post/daum_address2.asp";

		webView.loadUrl(url);
		
		resultHandler = new Handler();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public class DaumAddressJsBridge {
		@JavascriptInterface
		public void setAddress(final String post1, final String post2, final String post3) {
			// JavaScript interface methods run off the main thread; posting to resultHandler,
			// which is created in onCreate on the main thread, moves setResult and finish onto
			// that thread.
			resultHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("Post1", post1);
					intent.putExtra("Post2", post2);
					intent.putExtra("Post3", post3);
					setResult(RESULT_OK,intent);
					finish();
					// Zero animation resources close the window without a transition.
					overridePendingTransition(0, 0);
				}
			});
		}
	}
}
