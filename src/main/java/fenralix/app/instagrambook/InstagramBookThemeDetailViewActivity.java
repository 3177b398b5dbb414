/*
 * Shows one theme passed in by intent (ThemeInfo plus its ThemeEntry), with a cover image, a
 * WebView preview of a content image, and a single action button whose meaning follows
 * themeInfo.columns. For an installed theme, the button hands both objects back to the caller with
 * RESULT_OK. For states 1 to 4 it runs ThemeDownloadTask, which fetches cover XML, per-page XML
 * and thumbnail files into local storage, records the theme in InstagramBookDb and switches the
 * screen to the installed state. The delete button removes the theme's database row after
 * confirmation and resets the state to 3. The task and the click handler share themeInfo,
 * configInfo, coverType and the static baseUrl.
 */
package fenralix.app.instagrambook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import util.PathUtil;

import app.cydavo.PageData;
import app.cydavo.ValueUtil;

import app.printpreview.ViewUtils;

import app.upload.ConfirmDialog;

import book.ThemeEntry;
import book.ThemeInfo;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.cart.InstagramBookDb;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class InstagramBookThemeDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {
	/**
	 * Its photos list sizes the progress bar and drives the per-page downloads, and it is returned
	 * to the caller together with the theme.
	 */
	public ThemeEntry configInfo;
	public ThemeInfo themeInfo;
	public WebView webView;
	/**
	 * Comes from the "Cover" extra, defaulting to 1. It picks the size label used in the cover XML
	 * file names.
	 */
	public int coverType;
	/**
	 * Static so the background task can read it. It is assigned in onCreate, before any download
	 * can start.
	 */
	public static String baseUrl;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobook_theme_detail);

		AppUtils.getServerUrl(this);

		baseUrl = "https://books.example//download/snsbook/instagram/";
        this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
        this.coverType = getIntent().getIntExtra("Cover", 1);
    	this.themeInfo = (ThemeInfo)getIntent().getSerializableExtra("themeInfo");
    	this.configInfo = (ThemeEntry)getIntent().getSerializableExtra("configInfo");
        
        // Every later step dereferences themeInfo, so without it the screen closes with no
        // animation before any view is wired.
        if (themeInfo == null){
        	finish();
			this.overridePendingTransition(0, 0);
        	return;
        }
        
        this.findViewById(R.id.btnTheme).setOnClickListener(this);
        this.findViewById(R.id.btn_DeleteTheme).setOnClickListener(this); //삭제버튼
		this.findViewById(R.id.layoutDownload).setOnClickListener(this);
        // The delete button is offered only in the two states where the theme is recorded as
        // present: installed (0) and update available (1).
        if((themeInfo.columns==0) || (themeInfo.columns==1)){
			((ImageButton)findViewById(R.id.btn_DeleteTheme)).setVisibility(View.VISIBLE); //삭제버튼
        }else{
			((ImageButton)findViewById(R.id.btn_DeleteTheme)).setVisibility(View.GONE); //삭제버튼
        }
        
        ((TextView)this.findViewById(R.id.txtTitle)).setText(themeInfo.name);
        ((TextView)this.findViewById(R.id.txtSize)).setText("파일크기 "+themeInfo.size+"MB");
        ((TextView)this.findViewById(R.id.txtDetail)).setText(themeInfo.description);
        
        
        String imgUrl = "";
        AppUtils.getServerUrl(this);
        if(coverType==1){
        	imgUrl = String.format("https://books.example//service/preview/img/top_8x6_insta_%s.jpg", themeInfo.path);
        }else{
        	imgUrl = String.format("https://books.example//service/preview/img/top_8x6_insta_%s.jpg", themeInfo.path);
        }
        ImageView iv = this.findViewById(R.id.imgMain);
        // The cover is loaded asynchronously and padded inside its bounds. Adjusting bounds keeps
        // the image's aspect ratio in the layout.
        imageLoader.displayImage(imgUrl, iv, displayOptions);
        iv.setAdjustViewBounds(true);
        iv.setPadding(40, 50, 40, 0);
        // columns holds the theme state: 0 installed, 1 update available, 3 not downloaded, 5 downloading
        if(this.themeInfo.columns==0){
        	((Button)this.findViewById(R.id.btnTheme)).setText("사용하기");
        	((Button)this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        }else if(this.themeInfo.columns==1){
        	((Button)this.findViewById(R.id.btnTheme)).setText("업데이트");
        	((Button)this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        }else if(this.themeInfo.columns==3){
        	((Button)this.findViewById(R.id.btnTheme)).setText("다운로드");
        	((Button)this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        }else if(this.themeInfo.columns==5){
        	((Button)this.findViewById(R.id.btnTheme)).setText("다운로드중");
        	((Button)this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
        }
        ((TextView)this.findViewById(R.id.txtDetailTitle)).setText("테마상세보기");
        
        // JavaScript must stay enabled because the preview page relies on the onload script
        // appended below to fit the image.
        webView = this.findViewById(R.id.webView);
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


		String url2 = "";
		AppUtils.getServerUrl(this);
		if(this.coverType==1){
			url2 = String.format("https://books.example//service/preview/img/cont_8x6_insta_%s.jpg", themeInfo.path);
		}else{
			url2 = String.format("https://books.example//service/preview/img/cont_8x6_insta_%s.jpg", themeInfo.path);
		}
		// The page is only an img tag, and the script below is concatenated after it.
		String html = String.format("<img src='%s' />", url2);
		
		// scales images wider than the page down to the page width
		String appendJS = "<script type='text/javascript'> window.onload = function(){ var winW = 630, winH = 460; if (document.body && document.body.offsetWidth) { winW = document.body.offsetWidth; winH = document.body.offsetHeight;}if (document.compatMode=='CSS1Compat' &&document.documentElement &&document.documentElement.offsetWidth ) {winW = document.documentElement.offsetWidth; winH = document.documentElement.offsetHeight; }if (window.innerWidth && window.innerHeight) { winW = window.innerWidth; winH = window.innerHeight; } w=winW; for( var i = 0; i < document.images.length; i++ ) { var img = document.images[i]; if( img.width > w) { var het = Math.round( img.height * ( w/img.width ) ); img.height = het + 'px'; img.style.height = het + 'px'; var wid = w-5; img.width = wid + 'px'; img.style.width = wid + 'px'; img.style.display='block'; }; }} </script>";
		html = PathUtil.concat(html, appendJS);
        // url2 serves as both base URL and history URL, so the page is treated as coming from the
        // image's own location.
        webView.loadDataWithBaseURL(url2, html, "text/html", "utf8", url2);
    }


	/**
	 * Reporting RESULT_CANCELED lets the caller tell a plain back press apart from a theme
	 * selection, which returns RESULT_OK.
	 */
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		this.finish();
	}

	/**
	 * Counts two progress steps per page, one for its XML file and one for its thumbnail.
	 * isComplete becomes true only when the whole loop finishes without cancellation.
	 */
	public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void> {
		public ProgressBar progressBar;
		public int progress = 0;
		public boolean isComplete = false;
		public void onPreExecute() {
			progressBar.setProgress(0);
			// Two steps per page: with 10 pages the maximum is 20, and the last thumbnail of page
			// 10 publishes 20.
			progressBar.setMax(configInfo.photos.size()*(2));
			((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);

		}
		public void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}
		public Void doInBackground(Void... params) {
			
			// Files are laid out under instagramPath/<theme path>, with xml and sample subfolders.
			// The directories are created first so the downloads have somewhere to write.
			String xmlpath = StoragePaths.instagramPath+themeInfo.path+"/xml/";
			String samplepath = StoragePaths.instagramPath+themeInfo.path+"/sample/";
			PageRenderer.ensureDirectory(StoragePaths.instagramPath+themeInfo.path);
			PageRenderer.ensureDirectory(xmlpath);
			PageRenderer.ensureDirectory(samplepath);
			// Fetches the three cover XML files numbered 2 to 4. They fall outside the progress
			// count, so the bar stays at 0 while they download.
			for(int i = 2; i <=4; i++){
				AppUtils.downloadFile(ViewUtils.buildString(new StringBuilder().append(baseUrl).append(themeInfo.path).append("/xml/").append(PageRenderer.getSizeLabel3(coverType)).append("_insta_cover_"),themeInfo.path, "00", i,".xml")
						, ViewUtils.buildString(new StringBuilder(xmlpath).append(PageRenderer.getSizeLabel3(coverType)).append("_insta_cover_"),themeInfo.path, "00", i,".xml"));
				
			}
			// For each page, its tag names the XML file and its description names the thumbnail.
			// Each is fetched from the matching server folder into the same file name locally.
			for (PageData pageInfo : configInfo.photos) {
				String xmlUrl = baseUrl+themeInfo.path+"/xml/"+pageInfo.tag;
				PathUtil.downloadTo(new StringBuilder(xmlpath), pageInfo.tag, xmlUrl);
				progress++;
				publishProgress(progress);
				
				String thumbUrl = baseUrl+themeInfo.path+"/thumb/"+pageInfo.description;
				PathUtil.downloadTo(new StringBuilder(samplepath), pageInfo.description, thumbUrl);
				progress++;
				publishProgress(progress);
				// Cancellation is checked once per page. A cancelled run returns early with
				// isComplete still false, so onPostExecute changes nothing.
				if(isCancelled()) return null;
			}
			isComplete = true;
			return null;
		}
		/**
		 * Runs on the UI thread. Only after a full download does it mark the theme installed
		 * (columns 0, order 1), save it to the database, and show the install and delete buttons
		 * again.
		 */
		public void onPostExecute(Void unused) {
			if(isComplete){
				themeInfo.columns = 0;
				themeInfo.order = 1;
				InstagramBookDb db = new InstagramBookDb(InstagramBookThemeDetailViewActivity.this);
				db.open();
				db.saveTheme(themeInfo);
				db.dbHelper.close();
				((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btnTheme)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btnTheme)).setText("사용하기");
				((Button)findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
				((ImageButton)findViewById(R.id.btn_DeleteTheme)).setVisibility(View.VISIBLE);
				
			}
		}
	};
	
    /**
     * Suppresses the transition animation on every return to this screen, matching the finish
     * calls that also pass 0, 0.
     */
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    public void onStart() {
        super.onStart();
    }
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btnBack){
			onBackPressed();
		}else if(v.getId()==R.id.btnTheme){
			// State 0 means installed, so the tap selects the theme and closes the screen.
			if(themeInfo.columns==0){
				Intent intent = new Intent();
				intent.putExtra("theme",themeInfo);
				intent.putExtra("config", this.configInfo);
				setResult(RESULT_OK,intent);
				finish();
			}else if(themeInfo.columns>0 && themeInfo.columns<5 ){
				this.findViewById(R.id.btnTheme).setVisibility(View.GONE);
				this.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				ThemeDownloadTask task = new ThemeDownloadTask();
				// The progress bar must be attached before execute, because onPreExecute calls it
				// straight away.
				task.progressBar = findViewById(R.id.progressBar);
				task.execute();	
			}
		}else if(v.getId() == R.id.btn_DeleteTheme){
			Dialog dialog = new ConfirmDialog(this, "테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)");
			dialog.show();
			// The listener reads the dialog's confirmed flag when it is dismissed, so dismissing
			// without confirming leaves everything unchanged.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(((ConfirmDialog)dialog).confirmed){
						SQLiteOpenHelper dbHelper = new InstagramBookDb.InstagramBookDbHelper(InstagramBookThemeDetailViewActivity.this);
						SQLiteDatabase mDb = dbHelper.getWritableDatabase();
						// Removes the row whose idx equals the theme id, building the where clause
						// from the id.
						mDb.delete("INSTAGRAMBOOK_THEME_INFO", ValueUtil.concatWithNumber("idx='", themeInfo.id, "'"), null);

						dbHelper.close();
						// State 3 falls in the 1 to 4 range, so the next tap on the main button
						// downloads the theme again.
						themeInfo.columns = 3;themeInfo.order = 0;
						((Button)findViewById(R.id.btnTheme)).setText("다운로드");
						((Button)findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
						((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.GONE);
						((ImageButton)findViewById(R.id.btn_DeleteTheme)).setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
