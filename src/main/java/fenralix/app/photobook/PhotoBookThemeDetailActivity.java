/*
 * Shows one photobook theme's detail screen and lets the user use, download or remove it,
 * reporting the outcome to the calling activity in a result Intent. onCreate reads the theme,
 * cover size and cover type from the launching Intent, fills the labels, loads a top preview
 * through ImageLoader and a content preview into a WebView, and labels the action button from
 * theme.offsetY. onClick does one of three things: it returns the theme, starts a DownloadTask, or
 * rewrites the theme's database row after a confirm dialog. DownloadTask fetches the theme's XML
 * and shadow files on a background thread, then writes the theme and related themes to the
 * database as installed. activeDownloads, themeChanged and downloadTask are shared by these paths
 * and decide what finishActivity does on exit.
 */
package fenralix.app.photobook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.model.BookSettings;
import app.model.PageLoader;

import app.cart.ThemeDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;

import app.catalog3.ThemeLoader;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import util.PathUtil;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity registers itself as the click listener for its own buttons, so taps on back, action
 * and delete all go through onClick and are told apart by view id.
 */
public class PhotoBookThemeDetailActivity extends FenralixBaseActivity  implements View.OnClickListener
{
	// 전달받은 값
	public BookSettings theme;
	/**
	 * Must be non-null once onCreate has read the extras, because both preview URL choices call
	 * equals on it; it is also handed to ThemeLoader after a download.
	 */
	public String			coverSize = "";
	/**
	 * Must be non-null as well: the preview choices call equals on it, and only the value "H"
	 * selects the hard cover images.
	 */
	public String			coverType = "";
	/**
	 * The caller's list position for this theme, echoed back unchanged as the POS extra in every
	 * result Intent so the caller can find the entry to update.
	 */
	public int				position = 0;
	
	/**
	 * Incremented in DownloadTask.onPreExecute and decremented at the end of onPostExecute;
	 * finishActivity asks for confirmation while it is above zero.
	 */
	public int				activeDownloads = 0;
	/**
	 * Set after a confirmed delete or a completed download and returned as the changed extra, so
	 * the caller learns of a database write even though finishActivity always uses
	 * RESULT_CANCELED.
	 */
	public boolean			themeChanged = false;
	
	//상세보기
	public WebView	webView;
	
	/**
	 * Keeps the running task so that finishActivity can cancel it; onPostExecute clears it after a
	 * completed download.
	 */
	public DownloadTask		downloadTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobook_theme_detail);
	
		// The theme extra must be present, since its fields are read immediately below.
		Intent intent = getIntent();
		
		coverSize = intent.getStringExtra("CoverSize");
		coverType = intent.getStringExtra("CoverType");
		theme = (BookSettings)intent.getSerializableExtra("theme");
		position = Integer.valueOf(getIntent().getIntExtra("POS", 0));
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		// offsetY 0 and 1 are the only states in which delete is offered; onPostExecute shows the
		// button again after a download, and the delete handler hides it.
		if ( theme.offsetY == 0 || theme.offsetY == 1) 
		{
			findViewById(R.id.btn_DeleteTheme).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_DeleteTheme).setOnClickListener(this);
		}
		else
		{
			findViewById(R.id.btn_DeleteTheme).setVisibility(View.GONE);
		}
		
		((TextView)findViewById(R.id.txtTitle)).setText(theme.prefix);
		((TextView)findViewById(R.id.txtSize)).setText("파일크기 "+theme.letterSpacing+"MB");
		
		((TextView)findViewById(R.id.txtDetail)).setText(theme.note.replace("\\n", "\n"));
		
		// the server URL lookup result is not used; the preview address is fixed
		String imageUrl = null;
		// Four preview sizes are possible: cover type H uses 8x8 for the square sizes and 6x8
		// otherwise, and any other cover type uses 6x6 for square sizes and 5x7 otherwise. For
		// example, H with 10x10 gives top_8x8_ plus the theme suffix. Any coverSize outside the
		// four square values takes the non-square branch.
		if( coverType.equals("H") )
		{
			if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") )
			{
				AppUtils.getServerUrl(this);
				imageUrl = String.format("https://app.photobook.example//service/preview/img/top_8x8_%s.jpg", theme.suffix);
			}
			else
			{
				AppUtils.getServerUrl(this);
				imageUrl = String.format("https://app.photobook.example//service/preview/img/top_6x8_%s.jpg", theme.suffix);
			}
		}
		else
		{
			if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") )
			{
				AppUtils.getServerUrl(this);
				imageUrl = String.format("https://app.photobook.example//service/preview/img/top_6x6_%s.jpg", theme.suffix);
			}
			else
			{
				AppUtils.getServerUrl(this);
				imageUrl = String.format("https://app.photobook.example//service/preview/img/top_5x7_%s.jpg", theme.suffix);
			}
		}
		// The loaded top image passes through imageTransformation before it reaches imgMain, so it
		// spans the screen width less a 20dp margin.
		ImageRequest request = ImageLoader.getInstance().load(imageUrl);
		request.setTransformation(imageTransformation);
		request.into(findViewById(R.id.imgMain), null);
		
		// 테마존재 여부에 따른 문구수정
		if (theme.offsetY == 0 )
			((Button) this.findViewById(R.id.btnTheme)).setText("사용하기");
		else if (theme.offsetY == 1 )
		{
			((Button) this.findViewById(R.id.btnTheme)).setText("업데이트");
			((Button) this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
		}
		else if (theme.offsetY == 3 )
		{
			((Button) this.findViewById(R.id.btnTheme)).setText("다운로드");
			((Button) this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
		}
		else if (theme.offsetY == 5 )
		{
			((Button) this.findViewById(R.id.btnTheme)).setText("다운로드중");
			((Button) this.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
		}
		
		// The listener is set for every offsetY, but onClick acts only for 0 and for 1 to 4. With
		// offsetY 5 the button shows the downloading label and a tap has no effect.
		findViewById(R.id.btnTheme).setOnClickListener(this);
		findViewById(R.id.layoutDownload).setOnClickListener(this);
		
		webView = this.findViewById(R.id.webView);
		
		// JavaScript must stay enabled because the page built below resizes its image from a
		// window.onload script. File access is off, and the page only references the remote
		// contURL image.
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setLoadsImagesAutomatically(true);
		setting.setAllowFileAccess(false);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setSupportMultipleWindows(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		webView.setHorizontalScrollbarOverlay(false);
		
		String contURL = null;
		// The same four-way choice as the top preview, using the cont_ image prefix instead of
		// top_.
		if( coverType.equals("H") )
		{
			if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") )
			{
				AppUtils.getServerUrl(this);
				contURL = String.format("https://app.photobook.example//service/preview/img/cont_8x8_%s.jpg", theme.suffix);
			}
			else
			{
				AppUtils.getServerUrl(this);
				contURL = String.format("https://app.photobook.example//service/preview/img/cont_6x8_%s.jpg", theme.suffix);
			}
		}
		else
		{
			if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") )
			{
				AppUtils.getServerUrl(this);
				contURL = String.format("https://app.photobook.example//service/preview/img/cont_6x6_%s.jpg", theme.suffix);
			}
			else
			{
				AppUtils.getServerUrl(this);
				contURL = String.format("https://app.photobook.example//service/preview/img/cont_5x7_%s.jpg", theme.suffix);
			}
		}

		// After load, the script measures the viewport, trying body, then documentElement in
		// standards mode, then window.innerWidth. It shrinks every image wider than that width to
		// the width minus 5 pixels, and scales the height by width over image width. For example,
		// a 720 by 1080 image in a 360 wide view becomes 355 by round(1080 * 360 / 720) = 540.
		// Narrower images keep their size, and 630 by 460 is used only when no measurement is
		// available.
		final String IMAGE_SCRIPT = "<script type='text/javascript'> "+
                "window.onload = function(){ " +
                "var winW = 630, winH = 460; " +
                "if (document.body && document.body.offsetWidth) { winW = document.body.offsetWidth; winH = document.body.offsetHeight;}" +
                "if (document.compatMode=='CSS1Compat' &&document.documentElement &&document.documentElement.offsetWidth ) {winW = document.documentElement.offsetWidth; winH = document.documentElement.offsetHeight; }" +
                "if (window.innerWidth && window.innerHeight) { winW = window.innerWidth; winH = window.innerHeight; } " +
                "w=winW; " +
                "for( var i = 0; i < document.images.length; i++ ) { " +
                "var img = document.images[i]; " +
                "if( img.width > w) { "+
                "var het = Math.round( img.height * ( w/img.width ) ); " +
                "img.height = het + 'px'; "+
                "img.style.height = het + 'px'; "+
                "var wid = w-5; " +
                "img.width = wid + 'px'; "+
                "img.style.width = wid + 'px'; " +
                "img.style.display='block'; " +
                "}; " +
                "}" +
                "} " +
                "</script>";
        // The page is a single img tag followed by the script; contURL also serves as base URL and
        // history URL.
        String data = String.format("<img src='%s' />", contURL);
        data = PathUtil.concat(data, IMAGE_SCRIPT) ;
        webView.loadDataWithBaseURL(contURL, data, "text/html", "utf8", contURL );
	}
	
	@Override
	public void onBackPressed()
	{
		// The system back key takes the same exit as the on-screen back button, so a running
		// download triggers the same confirm dialog.
		finishActivity();
	}
	
	/**
	 * 클릭 이벤트
	 * 
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnBack ) 
		{
			finishActivity();
		}
		else if ( v.getId() == R.id.btnTheme )
		{
			// With offsetY 0 the theme is usable as is: the caller receives RESULT_OK with the
			// theme, its position and isuse set to 1, and the screen closes.
			if ( theme.offsetY == 0 ) 
			{
				Intent intent = new Intent();
				
				intent.putExtra("theme", theme);;
				intent.putExtra("POS", position);
				intent.putExtra( "isuse", 1);
				setResult(RESULT_OK, intent);
				
				finish();
			}
			else if ( theme.offsetY > 0 && theme.offsetY < 5 ) 
			{
				findViewById(R.id.btnTheme).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				
				downloadTask = new DownloadTask();
				downloadTask.progressBar = findViewById(R.id.progressBar);
				downloadTask.execute();
			}
		}
		else if ( v.getId() == R.id.btn_DeleteTheme )
		{
			// Removal only rewrites the theme's row: on confirmation offsetY becomes 3 and columns
			// 1 before insertTheme, so the label and a later tap treat the theme as downloadable.
			// This listener deletes no files itself.
			ConfirmDialog dlg = new ConfirmDialog(this,"테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)");
			dlg.show();
			// The listener is attached after show and runs on every dismissal; only a dialog whose
			// confirmed flag is set changes anything.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if ( ((ConfirmDialog)dialog).confirmed )
					{
						ThemeDbAdapter  	dbAdapter;
						dbAdapter = new ThemeDbAdapter(PhotoBookThemeDetailActivity.this);
						dbAdapter.open();
						theme.offsetY = 3;
						theme.columns = 1;
						dbAdapter.insertTheme(theme);
						// The helper is closed right after the single write, so no database handle
						// stays open while the screen is shown.
						dbAdapter.dbHelper.close();
						
						((Button) findViewById(R.id.btnTheme)).setText("다운로드");
						((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
						
						findViewById(R.id.btn_DeleteTheme).setVisibility(View.GONE);
						themeChanged = true;
					}
				}
			});
		}
	}
	
	/**
	 * Both lifecycle overrides only delegate to the superclass; nothing is refreshed on resume, so
	 * the screen keeps whatever onCreate and the click handlers last set.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Scales the top preview to the display width minus 20dp and keeps the aspect ratio. For
	 * example, on a 1080 pixel display where 20dp is 60 pixels the width is 1020, and an 800 by
	 * 600 bitmap becomes 1020 by (int)(1020 / 800f * 600) = 765. The source is recycled only when
	 * a different bitmap was returned, because createScaledBitmap can hand back the same instance.
	 */
	public ImageTransformation imageTransformation = new ImageTransformation()
	{
		@Override
		public Bitmap transform(Bitmap bitmap)
		{
			Bitmap newBitmap;
			// This is the full display width in pixels, not the measured width of imgMain.
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int desiredWidth = width - PageRenderer.dpToPx(PhotoBookThemeDetailActivity.this,20);
			int desiredHeight = (int)(desiredWidth / (float)bitmap.getWidth() * bitmap.getHeight());
			newBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
			if (newBitmap != bitmap) {
				bitmap.recycle();
			}

			return newBitmap;
		}

		@Override
		public String key()
		{
			// The key is a fixed string, so it does not vary with the display width the bitmap was
			// scaled for.
			return "transformation desiredWidth";
		}
	};
	
	/**
	 * 파일 다운로드 aSync
	 */
	public class DownloadTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * Assigned by onClick before execute; the callbacks that touch it, onPreExecute and
		 * onProgressUpdate, run on the UI thread.
		 */
		public ProgressBar progressBar;
		
		/**
		 * Running count of finished steps. It is incremented on the worker thread and passed to
		 * publishProgress after each step, and onPreExecute resets it to 0.
		 */
		public int progress = 0;
		
        /**
         * Set only when downloadFiles reaches its end without an early cancel return;
         * onPostExecute writes to the database only when it is true.
         */
        public boolean completed = false;
        
		/**
		 * Runs on the UI thread before downloadFiles. It counts the task in activeDownloads and
		 * creates the theme folder and its xml subfolder. mkdir creates a single level, so
		 * StoragePaths.themePath must already exist.
		 */
		public void onPreExecute()
		{
			activeDownloads++;
			
        	File file;
        	
			file = new File(StoragePaths.themePath+"/"+theme.suffix);
			if ( !file.isDirectory() )
				file.mkdir();
			
			file = new File(StoragePaths.themePath+"/"+theme.suffix+"/"+"xml");
			if ( !file.isDirectory() )
				file.mkdir();
			
			progressBar.setProgress(0);
			// The maximum matches the steps each branch of downloadFiles publishes. With maxLength
			// 68 there are 21 XML files at two steps each plus 3 shadow images, giving 45. With
			// 66, 88, 1010 or 1212 there are 30 XML files at two steps plus 2 shadow images,
			// giving 62. Any other maxLength leaves the bar's maximum unchanged.
			if ( theme.maxLength == 68 )
				progressBar.setMax(45);
			else if ( theme.maxLength == 66 || theme.maxLength == 88 || theme.maxLength == 1010 || theme.maxLength == 1212 )
				progressBar.setMax(62);
			
			progress = 0;
		}
		
		public Void doInBackground(Void... params)
		{
			// Runs on the worker thread; the outcome is carried by the completed field, not by the
			// return value.
			downloadFiles();
			
			return null;
		}
        
		/**
		 * Update the progress bar
		 */
        public void onProgressUpdate(Integer... progresses) 
        {
            // Receives the value of progress at the moment publishProgress was called, which may
            // lag behind the field by the time this runs.
            progressBar.setProgress(progresses[0]);
        }

        /**
         * Marks the downloaded themes as installed and shows the use button
         */
        public void onPostExecute(Void result) 
        {
        	// After a full download, every theme that PageRenderer.filterByOrientation returns
        	// from this coverSize's ThemeLoader list is written with offsetY 0, columns 2 and rows
        	// 2.
        	if (completed)
			{
				ThemeLoader themeLoader = new ThemeLoader(PhotoBookThemeDetailActivity.this, coverSize);
				ArrayList<BookSettings> selectedThemes = new ArrayList<BookSettings>();
				selectedThemes = PageRenderer.filterByOrientation(theme, themeLoader.themes);

				ThemeDbAdapter dbAdapter = new ThemeDbAdapter(PhotoBookThemeDetailActivity.this);
				dbAdapter.open();
				// The loop variable shadows the theme field, so these writes go to the filtered
				// entries. The field itself is set just after the loop and is inserted only if it
				// is one of those entries.
				for (BookSettings theme : selectedThemes)
				{
					theme.offsetY = 0;
					theme.columns = 2;
					theme.rows = 2;
					dbAdapter.insertTheme(theme);
				}
				theme.offsetY = 0;
				theme.columns = 2;
				dbAdapter.dbHelper.close();

				// The rows are written before this check, so a cancel seen here skips only the
				// screen update.
				if (isCancelled())
					return;

				// The screen now matches the offsetY 0 state built in onCreate: delete is visible,
				// the button carries the use label, and the progress layout is hidden.
				findViewById(R.id.btn_DeleteTheme).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_DeleteTheme).setOnClickListener(PhotoBookThemeDetailActivity.this);

				((TextView) findViewById(R.id.btnTheme)).setText("사용하기");
				findViewById(R.id.btnTheme).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutDownload).setVisibility(View.GONE);

				((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
				themeChanged = true;
				
				// Clearing the field means a later finishActivity has no finished task to cancel.
				downloadTask = null;
			}
			// The decrement sits outside the completed branch, so the count drops even when
			// completed is false.
			activeDownloads--;
        }

        /**
         * Runs on the background thread and fetches every file for the theme in a fixed order.
         * Each XML file adds two progress steps, one after DownloadAndMeasure.download and one after its PageLoader
         * call. Each shadow image adds one step.
         */
        public Void downloadFiles()
        {
			// the server URL lookup result is not used; the download address is fixed
			AppUtils.getServerUrl(PhotoBookThemeDetailActivity.this);
			// Remote XML comes from the theme's xml folder on the server and is saved into the
			// local xml folder; themeXmlUrl below is the relative path given to PageLoader for the
			// same file name.
			String xmlUrl = "https://app.photobook.example/" + "/download/photobook0617/" + theme.suffix + "/xml/";
			String xmlLocal = StoragePaths.themePath + theme.suffix + "/xml/";

			AppUtils.getServerUrl(PhotoBookThemeDetailActivity.this);
        	String imageUrl = "https://app.photobook.example/" + "/download/photobook0617/shadow/";
        	// Shadow images go to one shadow folder shared under themePath and carry the theme
        	// suffix in their file names instead.
        	String imageLocal = StoragePaths.themePath+"/shadow/";

			String themeXmlUrl = "/theme/" + theme.suffix + "/xml/";
        	String fileName;
			
        	// Adding or removing a file in either branch changes the total step count, so the
        	// matching maximum in onPreExecute (45 or 62) has to change with it.
        	if ( theme.maxLength == 68 )
        	{
        		// isCancelled is checked between files, so a cancel takes effect at the next file
        		// boundary, and the method returns before completed is set.
        		if (isCancelled())
					return null;

        		// 5x7 cover
        		fileName = "5x7_app_" + theme.suffix +"_cover001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

        		if (isCancelled())
					return null;

        		// 5x7 cover_s
        		fileName = "5x7_app_" + theme.suffix +"_cover_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				// 6x8 cover
				fileName = "6x8_app_" + theme.suffix +"_cover001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

				// 6x8 preview
				fileName = "6x8_app_" + theme.suffix +"_preview001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

				// 6x8 preview_s
				fileName = "6x8_app_" + theme.suffix +"_preview_s001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

				// 6x8S cover
				fileName = "6x8S_app_" + theme.suffix +"_cover001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

				// 6x8S cover_s
				fileName = "6x8S_app_" + theme.suffix +"_cover_s001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);


				if (isCancelled())
					return null;

        		// 8x11 prolog
        		fileName = "8x11_app_" + theme.suffix +"_prolog001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 8x11 epilog
        		fileName = "8x11_app_" + theme.suffix +"_epilog001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 8x11 epilogOff
        		fileName = "8x11_app_" + theme.suffix +"_epilog_off001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 8x11 page
        		for (int pageNum = 1; pageNum <= 11; pageNum++)
				{
					if (isCancelled())
						return null;

        			fileName = String.format("8x11_app_" + theme.suffix +"_page%03d.xml", pageNum);
        			DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
					progress++;
					publishProgress(progress);
					new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
					progress++;
					publishProgress(progress);

				}

				if (isCancelled())
					return null;
        	
	        	// 하드커버 shadow
        		fileName = "big_hard_shadow"+theme.suffix+".png";
        		// Three shadow images close this branch with one step each, ending at 45.
        		DownloadAndMeasure.download(imageLocal, fileName, PathUtil.concat(imageUrl, fileName) );
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
	        	
	        	// 소프트커버 shadow
        		fileName = "big_soft_shadow"+theme.suffix+".png";
        		DownloadAndMeasure.download(imageLocal, fileName, PathUtil.concat(imageUrl, fileName) );
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
	        	
	        	// 그림자 shadow
        		fileName = "photobook_paper_shadow_app"+theme.suffix+".png";
        		DownloadAndMeasure.download(imageLocal, fileName, PathUtil.concat(imageUrl, fileName) );
				progress++;
				publishProgress(progress);
        		
        	}
        	else if ( theme.maxLength == 66 || theme.maxLength == 88 || theme.maxLength == 1010 || theme.maxLength == 1212 )
        	{
        		// The square sizes share one file set: 12x12H, 10x10, 8x8, 8x8S, 6x6H and 6x6
        		// covers and previews, then the 10x10 prolog and epilogs, two shadow images and
        		// the 10x10 pages.
        		if (isCancelled())
					return null;

        		// 12x12H cover
        		fileName = "12x12H_app_" + theme.suffix +"_cover001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 12x12H preview
        		fileName = "12x12H_app_" + theme.suffix +"_preview001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 12x12H preview_s
        		fileName = "12x12H_app_" + theme.suffix +"_preview_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
				
        		// 10x10 cover
        		fileName = "10x10_app_" + theme.suffix +"_cover001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 10x10 preview
        		fileName = "10x10_app_" + theme.suffix +"_preview001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 10x10 preview_s
        		fileName = "10x10_app_" + theme.suffix +"_preview_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
				
				// 8x8 preview.xml
        		fileName = "8x8_app_" + theme.suffix +"_preview001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);
        		
        		if (isCancelled())
					return null;

        		// 8x8 cover.xml
				fileName = "8x8_app_" + theme.suffix +"_cover001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

        		// 8x8 preview_s.xml
        		fileName = "8x8_app_" + theme.suffix +"_preview_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 8x8S cover.xml
				fileName = "8x8S_app_" + theme.suffix +"_cover001.xml";
				DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

        		// 8x8S cover_s.xml
        		fileName = "8x8S_app_" + theme.suffix +"_cover_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 6x6
        		fileName = "6x6H_app_" + theme.suffix +"_preview001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;

				fileName = "6x6H_app_" + theme.suffix +"_cover001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		fileName = "6x6H_app_" + theme.suffix +"_preview_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
				
        		fileName = "6x6_app_" + theme.suffix +"_cover001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		fileName = "6x6_app_" + theme.suffix +"_cover_s001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 10x10 prolog
        		fileName = "10x10_app_" + theme.suffix +"_prolog001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 10x10 epilog
        		fileName = "10x10_app_" + theme.suffix +"_epilog001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
        		// 10x10 epilogOff
        		fileName = "10x10_app_" + theme.suffix +"_epilog_off001.xml";
        		DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
				progress++;
				publishProgress(progress);
				new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
        		
	        	// 10x10 그림자 shadow
        		fileName = "big_88_shadow"+theme.suffix+".png";
        		// After the two shadow images progress stands at 40, that is 19 XML files at two
        		// steps plus 2. The 22 page steps that follow bring it to 62.
        		DownloadAndMeasure.download(imageLocal, fileName, PathUtil.concat(imageUrl, fileName) );
				progress++;
				publishProgress(progress);

				if (isCancelled())
					return null;
	        	
	        	// 10x10 그림자 shadow
        		fileName = "photobook_paper_88_shadow_app"+theme.suffix+".png";
        		DownloadAndMeasure.download(imageLocal, fileName, PathUtil.concat(imageUrl, fileName) );
				progress++;
				publishProgress(progress);
        		
	        	// 10x10 page
        		for (int pageNum = 1; pageNum <= 11; pageNum++)
				{
					if (isCancelled())
						return null;

        			fileName = String.format("10x10_app_" + theme.suffix +"_page%03d.xml", pageNum);
        			DownloadAndMeasure.download(xmlLocal, fileName, PathUtil.concat(xmlUrl, fileName) );
					progress++;
					publishProgress(progress);

					// Unlike the 8x11 loop, this loop also checks for cancellation between a
					// page's download and its PageLoader step.
					if (isCancelled())
						return null;

					new PageLoader(PhotoBookThemeDetailActivity.this, theme.suffix, PathUtil.concat(themeXmlUrl, fileName)).downloadBackground();
					progress++;
					publishProgress(progress);
				}
        	}
        	
        	// Also reached directly when maxLength matches neither branch, so such a theme counts
        	// as completed with nothing downloaded.
        	completed = true;
        	return null;
        }
    }
	
	/**
	 * Every exit path returns RESULT_CANCELED with the theme, its POS and themeChanged, and the
	 * caller detects a change through the changed extra. While activeDownloads is above zero it
	 * asks first. A confirmed dialog cancels downloadTask and finishes, and a declined one leaves
	 * the screen and the download running.
	 */
	public final void finishActivity()
	{
		if ( activeDownloads > 0 )
		{
			ConfirmDialog dlg = new ConfirmDialog(this,"다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// cancel(true) may interrupt the worker, and downloadFiles returns at its next
					// isCancelled check. Because AsyncTask skips onPostExecute for a cancelled
					// task, no rows are written if the cancel lands before onPostExecute.
					if ( ((ConfirmDialog)dialog).confirmed )
					{
						// 현재 다운로드 취소
						if ( downloadTask != null )
							downloadTask.cancel(true);
						
						Intent intent = new Intent();
						// The returned theme carries any in-memory change made here, such as the
						// offsetY set by a delete or a completed download.
						intent.putExtra("theme", theme);;
						intent.putExtra("POS", position);
						intent.putExtra("changed", themeChanged);
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				}
			});
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("theme", theme);;
			intent.putExtra("POS", position);
			intent.putExtra("changed", themeChanged);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
}
