/*
 * Hosts a web page where apparel options are chosen and turns messages from that page into an
 * activity result. The page calls getClickData on the object registered as "javascriptAccessor": a
 * close message cancels, a change message returns RESULT_OK with a fixed PRODUCT_CODE, and both
 * then finish the activity. LinkWebViewClient keeps web links inside the WebView and hands other
 * schemes to the system as view intents.
 */
package fenralix.app.apparel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pricing.LayoutCalculator;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class ApparelSettingActivity extends FenralixBaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apparel_setting);

        webView = this.findViewById(R.id.webView);
        // JavaScript must stay enabled, because the page reaches the bridge through it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // The bridge constructor stores nothing, so the null argument has no effect.
        webView.addJavascriptInterface(new JavascriptBridge(null), "javascriptAccessor");
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);

        // The options page is loaded once at creation; all further navigation goes through
        // LinkWebViewClient.
        webView.loadUrl("https://web.example/service/menu/main/test.apparel.option.asp");

        final Handler mHandler = new Handler();
    }


    public class JavascriptBridge {
        public JavascriptBridge(LayoutCalculator calculator) {
        }

        @JavascriptInterface
        public void getClickData(String str) {
            if (str.contains("apparel_close")) {
                ApparelSettingActivity.this.setResult(Activity.RESULT_CANCELED);
            } else if (str.contains("apparel_change")) {
                Intent data = new Intent();
                // The product code is a fixed literal, not built from the page message.
                data.putExtra("PRODUCT_CODE", "apparel_change_TF3^XL^S^red^T00^X^^");
                ApparelSettingActivity.this.setResult(Activity.RESULT_OK, data);
            } else {
                return;
            }
            ApparelSettingActivity.this.finish();
        }
    }

    public class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("load url", url);
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
                view.loadUrl(url);

                return true;
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                ApparelSettingActivity.this.startActivity(intent);
                if (url.startsWith("appscheme://")) {
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                if (url.startsWith("appscheme://")) {
                    return true;
                }
            }

            view.loadUrl(url);
            return true;
        }

    }

}
