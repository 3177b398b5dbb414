/*
 * Runs Sign in with Apple inside a WebView and turns the page's reply into stored profile
 * preferences. onCreate builds the authorize URL with a fresh random state and the server page as
 * the redirect, then loads it with JavaScript and a bridge object enabled. The returned page is
 * expected to call getClickData through the bridge. That method writes the fields into a private
 * preferences file and finishes with RESULT_OK, or finishes with RESULT_CANCELED on empty or
 * unusable data. The caller learns the outcome only from the result code and the preferences.
 */
package fenralix.app.apple;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import app.login.CancelClickListener;

import app.render.AppUtils;

import java.util.UUID;
import java.util.regex.Pattern;

import fenralix.app.R;

public class AppleLoginActivity extends Activity {
	public WebView webView;
	public String url = "";
	public final static int resultCanceled = RESULT_CANCELED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apple_login);

        webView = findViewById(R.id.wvLogin);
        ImageView closeButton = findViewById(R.id.ivClose);
        closeButton.setOnClickListener(new CancelClickListener(this));

        AppUtils.getServerUrl(this);
        url = "https://app.service.example/include_s7/class/apple.chk.asp";

        // A new state is made on every launch and sent as the state parameter of the authorize
        // request.
        String state = UUID.randomUUID().toString();

        // response_mode=form_post makes the provider post the code and id_token to the redirect
        // URI, rather than putting them in the URL.
        String authUrl = "https://appleid.apple.com/auth/authorize?response_type=code%20id_token"+
                "&response_mode=form_post"+
		        "&client_id=YOUR_CLIENT_ID"+
		        "&redirect_uri="+url+
		        "&scope=name%20email"+
		        "&state="+state;

        // Remote inspection of the WebView is turned on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches JsBridge as window.javascriptAccessor, and only methods marked
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(new JsBridge(), "javascriptAccessor");
        webView.loadUrl(authUrl);
    }

    public class JsBridge {
		@JavascriptInterface
		public void go_page(String data) {
			Log.i("AppleLoginActivity", "go_page: " + data);
		}

		// Fields are separated by "^^": index 1 is the key, 2 the e-mail, 3 the name.
		@JavascriptInterface
		public void getClickData(String data) {
			Log.i("AppleLoginActivity", "getClickData");
			// An empty reply counts as a cancelled login.
			if (data.isEmpty()) {
				cancel();
				return;
			}
			// split drops trailing empty fields, and input made only of separators, such as
			// "^^^^", yields an empty array, which the outer else branch cancels.
			String[] temp = data.split("\\^\\^");
			if (temp.length > 0) {
				SharedPreferences spf = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = spf.edit();

				// These three are written on every accepted reply, so gender and birth from any
				// earlier social login are cleared.
				editor.putString("user_sns_site","apple");
				editor.putString("user_sns_gender","");
				editor.putString("user_sns_birth","");
				// This accepts any reply that has a separator or a non-blank first field. For
				// "abc" only the three values above are committed, with no key, e-mail or name.
				// Index 0 itself is never stored.
				if (temp.length > 1 || !temp[0].trim().isEmpty()) {
					if (temp.length > 1)
						editor.putString("user_sns_key", temp[1].trim());
					if (temp.length > 2) {
						String emailregs = temp[2].trim();
						int defaultValue = AppUtils.DEFAULT_VALUE;
						// An e-mail that fails this pattern, such as one with a five-letter
						// top-level domain, is skipped, and any earlier user_sns_id stays in
						// place.
						Pattern pattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
						if (pattern.matcher(emailregs).matches())
							editor.putString("user_sns_id", emailregs);
					}
					if (temp.length > 3)
						editor.putString("user_sns_name", AppUtils.stripSpecialChars(temp[3].trim()));

					// commit writes synchronously, so the values are saved before finish hands
					// control back to the caller.
					editor.commit();
				} else {
					cancel();
					return;
				}
			} else {
				cancel();
				return;
			}
			setResult(RESULT_OK);
			finish();
		}

		/**
		 * Every rejection path ends here with RESULT_CANCELED.
		 */
		public final void cancel() {
		    setResult(RESULT_CANCELED);
		    finish();
        }
	}

	public class LoginWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Log.i("AppleLoginActivity", "shouldOverrideUrlLoading request: " + view.getUrl());
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("AppleLoginActivity", "shouldOverrideUrlLoading: " + view.getUrl());
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i("AppleLoginActivity", "onPageStarted: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.i("AppleLoginActivity", "onPageFinished: " + url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.i("AppleLoginActivity", "onLoadResource: " + url);
		}
	}
}
