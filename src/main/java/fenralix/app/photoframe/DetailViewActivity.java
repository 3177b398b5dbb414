/*
 * Shows one web page in two tabs, main and price, by loading the same base URL with a "#main" or
 * "#price" anchor, and loadTab is the one place that loads the page and swaps which tab button is
 * highlighted and clickable. The starting tab comes from the URL extra: a "#price" anchor is
 * stripped off into the base URL and the price tab opens first. JavaScript alert and confirm calls
 * are shown as native dialogs, and DetailWebViewClient intercepts navigation so that one fixed
 * page address opens PhotoFrameMainActivity instead of loading. The back key and the on-screen
 * back button both pass the MAIN_TAB extra to restartHome.
 */
package fenralix.app.photoframe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.AppUtils;

import app.catalog3.PhotoFrameCatalog;

import app.upload.ConfirmDialog;

public class DetailViewActivity extends FenralixBaseActivity {
    
    // 뷰
    public WebView webView;
    public TextView mainTabButton;
    public TextView priceTabButton;
    
    /**
     * Base page address with no tab anchor; loadTab appends "#main" or "#price" to it on every
     * load.
     */
    public String url = "";
    /**
     * Tab index read from the MAIN_TAB extra (0 when absent) and only used as the argument to
     * restartHome when leaving.
     */
    public int mainTab = 0;
    
    @Override
    public void onBackPressed() {
        // restartHome runs before the default back handling so it acts while this activity is
        // still alive.
        restartHome(mainTab);
        
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoframe_detailview);
    
        getIntent().getStringExtra("TITLE");
        // The caller must put a URL extra; without it url is null and the contains check at the
        // end of onCreate would throw.
        url = getIntent().getStringExtra("URL");
        mainTab = getIntent().getIntExtra("MAIN_TAB", 0);
    
        mainTabButton = findViewById(R.id.btnViewMain);
        priceTabButton = findViewById(R.id.btnViewPrice);
    
        mainTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                loadTab(0);
            }
        });
    
        priceTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                loadTab(1);
            }
        });
    
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                restartHome(mainTab);
            }
        });
    
        webView = findViewById(R.id.webView);
        // JavaScript is on so the page can raise the alert and confirm dialogs handled by the
        // chrome client below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);
    
        // Link taps inside the page go through DetailWebViewClient rather than the WebView's
        // default handling.
        webView.setWebViewClient(new DetailWebViewClient());
    
        webView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                    }
    
                    // Returning true tells the WebView the app shows the dialog itself, so the
                    // JsResult must be settled: OK confirms it, and backing out of or tapping
                    // outside the dialog cancels it.
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        new AlertDialog.Builder(view.getContext())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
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
                    }
    
                    // OK confirms the result so the page's confirm() returns true; the Cancel
                    // button and dismissing the dialog both cancel it, so confirm() returns false.
                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                        new AlertDialog.Builder(view.getContext())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                result.cancel();
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                result.cancel();
                                            }
                                        })
                                .create()
                                .show();
        
                        return true;
                    }
                }
        );
        
        if (url.contains("#price")) {
            // drop the trailing "#price" anchor; loadTab appends it again
            url = url.substring(0, url.length() - 6);
            // Example: "page.asp#price" loses its last 6 characters to become "page.asp", and
            // loadTab(1) then loads "page.asp#price".
            loadTab(1);
        } else {
            loadTab(0);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Passing 0, 0 turns off the window animation whenever this screen comes back to the
        // front.
        overridePendingTransition(0, 0);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * Tab 0 loads url + "#main", tab 1 or any other value loads url + "#price". The active tab's
     * button is made unclickable so tapping it again does not reload, gets the fixed highlight
     * color, and the other button is re-enabled with the color state list from R.color.btn_subtop.
     */
    public void loadTab(int tabIndex) {
        if (tabIndex == 0) {
            webView.loadUrl(url + "#main");
            
            mainTabButton.setClickable(false);
            priceTabButton.setClickable(true);
            
            mainTabButton.setTextColor(Color.parseColor("#fef30e"));
            priceTabButton.setTextColor(getResources().getColorStateList(R.color.btn_subtop));
        } else {
            webView.loadUrl(url + "#price");
            
            mainTabButton.setClickable(true);
            priceTabButton.setClickable(false);
            
            priceTabButton.setTextColor(Color.parseColor("#fef30e"));
            mainTabButton.setTextColor(getResources().getColorStateList(R.color.btn_subtop));
        }
    }
    
    /**
     * Decides per navigation whether the page loads in this WebView or the native photo frame
     * screen opens.
     */
    public class DetailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returned as true, so the WebView never loads a URL on its own; other
            // addresses are loaded explicitly with view.loadUrl below.
            boolean result = true;
            
            AppUtils.getServerUrl(DetailViewActivity.this);
    
            // Only this exact string is intercepted; any other address, including the same page
            // with extra query text, is loaded normally.
            if( url.equals("https://app100.shop.example//service/main/frame_make.asp")) {
                // While PhotoFrameCatalog.downloadNeeded is set, a ConfirmDialog is shown first
                // and nothing opens until it is dismissed.
                if (PhotoFrameCatalog.downloadNeeded) {
                    final ConfirmDialog dialog = new ConfirmDialog(DetailViewActivity.this);
                    dialog.show();
        
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // The flag is read again after dismissal, so the main screen opens
                            // only when the user confirmed and downloadNeeded has been cleared by
                            // then; otherwise the user stays on this page.
                            if ( ((ConfirmDialog)dialog).confirmed ) {
                                if( !PhotoFrameCatalog.downloadNeeded ) {
                                    Intent intent = new Intent(DetailViewActivity.this, PhotoFrameMainActivity.class);
                                    startActivity(intent);
                                    // finish() removes the detail screen, so backing out of the
                                    // main screen does not return here.
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            }
                        }
                    });
                } else {
                    Intent intent = new Intent(DetailViewActivity.this, PhotoFrameMainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            } else {
                view.loadUrl(url);
            }
            
            return result;
        }
    
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
    
        @Override
        public void onPageFinished(WebView view, String url) {
        
        }
    }
}
