/*
 * Shows the calendar product pages in a WebView, with two buttons that switch between a standard
 * view and a mini view. Ordinary links load inside the same WebView. The two page-making addresses
 * instead clear the selected photo ids and start CalendarSelectLargeActivity, with new_make set
 * according to the chosen view. JavaScript alert and confirm calls are answered through native
 * dialogs, and leaving returns to the home screen on the tab given by the MAIN_TAB extra.
 */
package fenralix.app.calendar;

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

import app.render.AppUtils;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;

public class DetailViewActivity extends FenralixBaseActivity{
  /**
   * Home tab index from the MAIN_TAB extra, passed to restartHome on both back routes.
   */
  public int mainTab = 0;
  public String url = "";
  public TextView miniViewButton;
  public TextView standardViewButton;
  public WebView webView;
  
  /**
   * restartHome runs before the default back handling finishes this activity.
   */
  public void onBackPressed(){
    restartHome(mainTab);
    super.onBackPressed();
  }
  
  public void onCreate(Bundle paramBundle){
    super.onCreate(paramBundle);
    setContentView(R.layout.calendar_detailview);
    getIntent().getStringExtra("TITLE");
    url = getIntent().getStringExtra("URL");
    mainTab = getIntent().getIntExtra("MAIN_TAB", 0);
    standardViewButton = ((TextView)findViewById(R.id.btnViewStandard));
    this.miniViewButton = ((TextView)findViewById(R.id.btnViewMini));
    this.standardViewButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View paramView){
        loadViewMode(0);
      }
    });
    this.miniViewButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View paramView){
        loadViewMode(1);
      }
    });
    findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener(){
      public void onClick(View paramView){
        restartHome(mainTab);
      }
    });
    webView = ((WebView)findViewById(R.id.webView));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.getSettings().setLoadsImagesAutomatically(true);
    // Pages may run scripts and open windows, but local file access is turned off.
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setSupportMultipleWindows(true);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollbarOverlay(false);
    webView.setHorizontalScrollbarOverlay(false);
    webView.setWebViewClient(new DetailWebViewClient());
    webView.setWebChromeClient(new WebChromeClient(){
      // Returning true means this activity takes charge of the JsResult. The OK button confirms it
      // and cancelling the dialog cancels it, so the page's script gets an answer either way.
      public boolean onJsAlert(WebView paramWebView, String paramString1, String paramString2, final JsResult result){
        new AlertDialog.Builder(paramWebView.getContext()).setMessage(paramString2).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface paramDialogInterface, int paramInt){
            result.confirm();
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
          public void onCancel(DialogInterface paramDialogInterface){
            result.cancel();
          }
        }).setCancelable(true).create().show();
        return true;
      }
      
      // OK is reported as confirm, and both the cancel button and a cancelled dialog are reported
      // as cancel.
      public boolean onJsConfirm(WebView paramWebView, String paramString1, String paramString2, final JsResult result){
        new AlertDialog.Builder(paramWebView.getContext()).setMessage(paramString2).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface paramDialogInterface, int paramInt){
            result.confirm();
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface paramDialogInterface, int paramInt){
            result.cancel();
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
          public void onCancel(DialogInterface paramDialogInterface){
            result.cancel();
          }
        }).create().show();
        return true;
      }
  
      public void onReceivedTitle(WebView paramWebView, String paramString){
      }
    });
    // a trailing "#price" anchor opens the mini view
    if(url.contains("#price")){
      // The last six characters, the length of "#price", are dropped, so a URL ending in that
      // anchor keeps only the part before it.
      url = this.url.substring(0, -6 + this.url.length());
      loadViewMode(1);
    }else{
      loadViewMode(0);
    }
  }
  
  public void onResume(){
    super.onResume();
    overridePendingTransition(0, 0);
  }
  
  public void onStart(){
    super.onStart();
  }
  
  /**
   * Mode 0 loads the standard page and mode 1 the mini page. The active button becomes unclickable
   * and is highlighted, while the other becomes clickable and is reset to the btn_subtop colors.
   */
  public void loadViewMode(int paramInt){
    AppUtils.getServerUrl(this);
    // otherbtn starts as the standard button, which is the one to reset in mode 1, and is switched
    // to the mini button for mode 0.
    TextView otherbtn = standardViewButton;
    if(paramInt == 0){
      webView.loadUrl("https://app100.calendarprint.example//service/main/calendar.asp");
      standardViewButton.setClickable(false);
      miniViewButton.setClickable(true);
      standardViewButton.setTextColor(Color.parseColor("#fef30e"));
      otherbtn = miniViewButton;
    }else{
      webView.loadUrl("https://app100.calendarprint.example//service/main/calendar_mini.asp");
      standardViewButton.setClickable(true);
      miniViewButton.setClickable(false);
      miniViewButton.setTextColor(Color.parseColor("#fef30e"));
    }
    otherbtn.setTextColor(getResources().getColorStateList(R.color.btn_subtop));
  }
  
  public class DetailWebViewClient extends WebViewClient{
  
    public void onPageFinished(WebView paramWebView, String paramString){
    }
    
    public void onPageStarted(WebView webView, String url, Bitmap favicon){
    }
    
    /**
     * Returning true in every case keeps all navigation inside this client rather than handing
     * URLs to another app.
     */
    public boolean shouldOverrideUrlLoading(WebView webView, String url){
      AppUtils.getServerUrl(DetailViewActivity.this);
      // Any address other than the two page-making pages is loaded in this same WebView.
      if(!url.equals("https://app100.calendarprint.example//service/main/calendar_make.asp")){
        AppUtils.getServerUrl(DetailViewActivity.this);
        if(!url.equals("https://app100.calendarprint.example//service/main/calendar_mini_make.asp")){
          webView.loadUrl(url);
          return true;
        }
      }
      Intent intentSelectAlbum=new Intent(DetailViewActivity.this, CalendarSelectLargeActivity.class);
      // The photo selection starts empty for each new calendar.
      PhotoBookRegistry.selectedIds.clear();
      AppUtils.getServerUrl(DetailViewActivity.this);
      // new_make is 0 for the standard make page and 1 for the mini one.
      if(url.equals("https://app100.calendarprint.example//service/main/calendar_make.asp")){
        intentSelectAlbum.putExtra("new_make", 0);
      }else{
        intentSelectAlbum.putExtra("new_make", 1);
      }
      // The selection screen replaces this one without a transition animation.
      DetailViewActivity.this.startActivity(intentSelectAlbum);
      DetailViewActivity.this.finish();
      DetailViewActivity.this.overridePendingTransition(0, 0);
      webView.loadUrl(url);
      return true;
    }
  }
}
