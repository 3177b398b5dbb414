/*
 * Shows a web page in a WebView under one of two tabs, hard and turp, which are the same base URL
 * with a different fragment. onCreate reads the base URL and the home tab from the launching
 * intent, then calls loadTab, which swaps the fragment and flips which tab button can be tapped.
 * CaseWebViewClient catches every navigation. Two fixed case-making addresses open
 * CydaVanSelectActivity with caseType 1 or 2, first showing a download dialog when memberOnly is
 * true; any other address is loaded back into the same WebView. JavaScript alert and confirm calls
 * are shown as native dialogs, and both back paths call restartHome with the saved tab.
 */
package fenralix.app.cydavan;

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

import app.model.BookmarkStore;
import app.catalog3.CaseCatalog;
import app.render.AppUtils;
import app.cydavan.download.CydaVanHardBumperDownloadDialog;

import java.util.Objects;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class DetailViewActivity extends FenralixBaseActivity {

    /**
     * Base page address. After onCreate it has no "#hard" suffix, and loadTab appends the fragment
     * for each tab to it.
     */
    public String url = "";
    /**
     * Read from the MAIN_TAB extra (default 0) and passed to restartHome, so returning home
     * reopens that tab.
     */
    public int mainTab = 0;
    public WebView webView;

    public TextView hardButton;
    public TextView turpButton;

    /**
     * Starts true and is replaced at the end of onCreate by CaseCatalog.needsUpdate; while true,
     * the case-making links go through the download dialog before moving on.
     */
    public boolean memberOnly = true;

    @Override
    public void onBackPressed() {

        // restartHome runs before super.onBackPressed, which finishes this activity.
        restartHome(mainTab);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cydavan_detailview);

        getIntent().getStringExtra("TITLE");
        url = getIntent().getStringExtra("URL");
        mainTab = getIntent().getIntExtra("MAIN_TAB", 0);

        hardButton = this.findViewById(R.id.btnViewHard);
        turpButton = this.findViewById(R.id.btnViewTurp);

        hardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTab(0);
            }
        });

        turpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTab(1);
            }
        });

        this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartHome(mainTab);
            }
        });

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // JavaScript is on so page scripts run and their alert and confirm calls reach the
        // WebChromeClient set below.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);

        CaseWebViewClient webViewClient = new CaseWebViewClient();

        webView.setWebViewClient(webViewClient);
        // onReceivedTitle is overridden with an empty body, so a page title changes nothing on
        // this screen.
        webView.setWebChromeClient(new WebChromeClient(){

            public void onReceivedTitle(WebView view, String title) {
            }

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
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.confirm();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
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
            };
        });

        // An incoming URL with "#hard" loses that 5-character suffix, which gives the base URL.
        // loadTab then appends its own fragment, and here the hard tab (tab 0) is loaded.
        if (url.contains("#hard")) {

            // Drops the last five characters; for example "page.asp#hard" (13 chars) becomes
            // substring(0, 8), "page.asp".
            String url2 = url.substring(0, url.length() - 5);
            url = url2;
            loadTab(0);
        } else {
            loadTab(0);
        }

        // Assigned after the first loadTab call; the WebView client reads it only when the page
        // later navigates.
        memberOnly = CaseCatalog.needsUpdate(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing 0 for both animations shows the activity with no transition.
        overridePendingTransition(0,0);
    }

    /**
     * Tab 0 loads url + "#hard" and any other value loads url + "#turp". The selected tab's button
     * is made unclickable so tapping it again does not reload, and it gets the highlight colour
     * while the other returns to the btn_subtop colour list.
     */
    public void loadTab(int tab) {

        if (tab == 0) {

            String hardUrl = url + "#hard";
            webView.loadUrl(hardUrl);
            hardButton.setClickable(false);
            turpButton.setClickable(true);
            hardButton.setTextColor(Color.parseColor("#fef30e"));
            turpButton.setTextColor(getResources().getColorStateList(R.color.btn_subtop));
        } else {

            String turpUrl = url + "#turp";
            webView.loadUrl(turpUrl);
            hardButton.setClickable(true);
            turpButton.setClickable(false);
            turpButton.setTextColor(Color.parseColor("#fef30e"));
            hardButton.setTextColor(getResources().getColorStateList(R.color.btn_subtop));
        }
    }

    /**
     * shouldOverrideUrlLoading returns true for every address, so the WebView never navigates on
     * its own; ordinary links are reloaded through view.loadUrl and stay in this WebView.
     */
    public class CaseWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String newUrl)
        {
            AppUtils.getServerUrl(DetailViewActivity.this);
            String HARD_CASE_URL = "https://app.shop.example//service/main/hard_case_make.asp";

            // Exact string match, so the same page with a query string or another host is treated
            // as an ordinary link.
            if (newUrl.equals(HARD_CASE_URL))
            {
                // The dialog is shown and the next step is decided only on dismiss: the selection
                // screen opens only when dialog.finished is true, otherwise the user stays on this
                // page.
                if (memberOnly) {

                    final CydaVanHardBumperDownloadDialog dialog = new CydaVanHardBumperDownloadDialog(DetailViewActivity.this);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            CydaVanHardBumperDownloadDialog dialog = (CydaVanHardBumperDownloadDialog) d;
                            if (dialog.finished) {
                                Intent intent = new Intent(DetailViewActivity.this, CydaVanSelectActivity.class);
                                intent.putExtra("caseType", 1);
                                startActivity(intent);
                                finish();
                                // The shared static bookmark list is emptied whenever this screen
                                // hands off to the selection screen.
                                BookmarkStore.bookmarks.clear();
                                overridePendingTransition(0,0);
                            }
                        }
                    });
                    return true;
                } else {

                    Intent intent = new Intent(DetailViewActivity.this, CydaVanSelectActivity.class);
                    intent.putExtra("caseType", 1);
                    startActivity(intent);
                    finish();
                    BookmarkStore.bookmarks.clear();
                    overridePendingTransition(0, 0);
                }

                return true;
            }

            AppUtils.getServerUrl(DetailViewActivity.this);
            String euro_hard = "https://app.shop.example//service/main/turp_case_make.asp";
            // The turp address follows the same flow as the hard one but passes caseType 2; the
            // non-member branch falls through to the final return true.
            if (newUrl.equals(euro_hard))
            {
                if (memberOnly) {

                    final CydaVanHardBumperDownloadDialog dialog = new CydaVanHardBumperDownloadDialog(DetailViewActivity.this);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            CydaVanHardBumperDownloadDialog dialog = (CydaVanHardBumperDownloadDialog) d;
                            if (dialog.finished) {
                                Intent intent = new Intent(DetailViewActivity.this, CydaVanSelectActivity.class);
                                intent.putExtra("caseType", 2);
                                startActivity(intent);
                                finish();
                                BookmarkStore.bookmarks.clear();
                                overridePendingTransition(0,0);
                            }
                        }
                    });

                    return true;
                } else {

                    Intent intent = new Intent(DetailViewActivity.this, CydaVanSelectActivity.class);
                    intent.putExtra("caseType", 2);
                    startActivity(intent);
                    finish();
                    BookmarkStore.bookmarks.clear();
                    overridePendingTransition(0, 0);
                }
            }
            else {
                // Any other address is loaded into the same WebView instead of leaving the app.
                view.loadUrl(newUrl);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Objects.requireNonNull(DetailViewActivity.this);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

}
