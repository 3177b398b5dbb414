/*
 * Shows the photobook themes for one cover size, lets the user download or update a theme's page
 * XML files and shadow images, and then either starts a new project with the chosen theme or
 * returns the choice to the caller. On first resume a ThemeLoadTask merges themes stored in the
 * local THEME_INFO table with those from ThemeLoader. refreshThemeList then sorts them and groups
 * them by category into themesByCategory, which ThemeAdapter reads for the selected category. Each
 * theme's offsetY acts as a state code that the adapter maps to a button: 0 use, 1 update, 3
 * download, 5 downloading. Download tasks run one per row, share activeDownloads and downloadTasks
 * with the activity, and write finished themes back to the database.
 */
package fenralix.app.photobook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.network.MiscUtils;

import util.PathUtil;

import java.io.File;
import java.util.ArrayList;

import app.model.PageLoader;
import app.model.Project;
import app.model.Attachment;
import app.model.BookSettings;
import app.model.BookmarkStore;

import app.cart.ThemeDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import app.background.ThemeSettingDialog;

import app.catalog3.ThemeLoader;

import image.ImageTransformation;
import imageloader.ImageLoader;
import image.ImageRequest;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class PhotoBookThemeMainActivity extends FenralixBaseActivity implements View.OnClickListener{

	/**
	 * The list that gets grouped into categories. After a load or refresh it is the same list
	 * object as cachedThemes or dbThemes, so sorting or clearing it changes that list too.
	 */
	public ArrayList<BookSettings> displayedThemes = new ArrayList<BookSettings>();
	/**
	 * Merged result of the last ThemeLoadTask. refreshThemeList uses it when the list is not
	 * limited to downloaded themes.
	 */
	public ArrayList<BookSettings> cachedThemes = new ArrayList<BookSettings>();
	/**
	 * Themes stored locally for coverSizeCode. Both loading paths reread it from
	 * ThemeDbAdapter.getThemes.
	 */
	public ArrayList<BookSettings> dbThemes = new ArrayList<BookSettings>();
	/**
	 * Full theme list from ThemeLoader. A finished download takes the rows it inserts into the
	 * database from here.
	 */
	public ArrayList<BookSettings> serverThemes = new ArrayList<BookSettings>();
	
	public ArrayList<Attachment> categories = new ArrayList<Attachment>();
	/**
	 * One list per entry of categories, in the same order, each holding the displayed themes whose
	 * fontName equals that category's path. The adapter and the download task index it with
	 * selectedCategory.
	 */
	public ArrayList<ArrayList<BookSettings>> themesByCategory = new ArrayList<ArrayList<BookSettings>>();
	
	/**
	 * Running download tasks, kept so cancelDownloads can reach them. A task removes itself in
	 * onPostExecute.
	 */
	public ArrayList<ThemeDownloadTask> downloadTasks = new ArrayList<ThemeDownloadTask>();
	
	public ListView themeListView;
	public LinearLayout categoryLayout;

	public Project photoBook;
	/**
	 * Index into themesByCategory and categories. onCreate sets it to 0.
	 */
	public int selectedCategory;
	/**
	 * Passed to refreshThemeList as hotSelected and to the settings dialog: true sorts by offsetX,
	 * false by colorIndex.
	 */
	public boolean sortAscending = true;
	/**
	 * When true, refreshThemeList shows only the locally stored dbThemes instead of the merged
	 * list.
	 */
	public boolean showDownloaded = false;
	/**
	 * Incremented in a download's onPreExecute and decremented in its onPostExecute. While it is
	 * above zero, exiting or using a theme asks for confirmation first.
	 */
	public int activeDownloads = 0;
	public String coverSize = "";
	/**
	 * The default of 3 matches the intent extra's default. The code selects the size label, the
	 * pattern letter, the stored database rows and the photoSizeFlags entry for a new project.
	 */
	public int coverSizeCode = 3;
	public String coverType = "";
	public String themeName;
	
	/**
	 * True when the caller passed themeName "-1". Choosing a theme then starts
	 * PhotoSelectMainActivity for a new project instead of returning the theme as a result.
	 */
	public boolean newMake;
	
	public ThemeAdapter themeAdapter;
	
	
	/**
	 * Starts the theme load only once the display reports a positive width, rechecking every 100
	 * ms. Removing pending messages first keeps a queued retry from starting a second load.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// thumbnailTransform divides by and scales to this width, so loading waits until it is
			// known.
			if(getWindowManager().getDefaultDisplay().getWidth() > 0) {
				refreshHandler.removeMessages(0);
				new ThemeLoadTask().execute();
			} else {
				refreshHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	/**
	 * Scales each preview image to the display width less 20 dp, keeping the aspect ratio. With a
	 * 1080-pixel display and dpToPx returning 60, the width is 1020, so a 500 by 300 source gives
	 * a height of 1020 / 500 * 300 = 612.
	 */
	public ImageTransformation thumbnailTransform = new ImageTransformation() {
		@Override
		public Bitmap transform(Bitmap input) {
			int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(PhotoBookThemeMainActivity.this, 20.0F);
			// The division is done in float before truncating, so narrow sources do not round
			// their ratio to zero.
			int desiredHeight = (int)(desiredWidth / (float)input.getWidth() * input.getHeight());
			
			Bitmap scaledAspect = Bitmap.createScaledBitmap(input, desiredWidth, desiredHeight, false);
			// The source is recycled only when createScaledBitmap returned a new bitmap. When the
			// size already matches it can return the same object, which must stay usable as the
			// result.
			if(scaledAspect != input) {
				input.recycle();
			}
			return scaledAspect;
		}
		
		@Override
		public String getKey() {
			// The key is a fixed string and does not include the computed width.
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobook_theme_main);

		
		// A missing CoverSize extra falls back to 3. The code yields both the pattern letter used
		// for preview URLs and the size label, such as "6x6" or "10x10", that later comparisons
		// test.
		coverSizeCode = getIntent().getIntExtra("CoverSize", 3);
		coverType = PageRenderer.getPatternLetter(coverSizeCode);
		
		coverSize = PageRenderer.getSizeLabel4(coverSizeCode);
		
		// The extra must be present: equals below would throw on null. Besides marking a new book
		// with "-1", the value is compared with each theme's suffix to show the selection mark.
		themeName = getIntent().getStringExtra("themeName");
		
		if(themeName.equals("-1"))
		{
			newMake = true;
		}
		else
		{
			newMake = false;
		}
		
		
		findViewById(R.id.btn_setting).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		categoryLayout = findViewById(R.id.layoutCategory);
		selectedCategory = 0;

		themeListView = findViewById(R.id.layoutList);
		// The adapter reads themesByCategory directly, so the list stays empty until ThemeLoadTask
		// fills it.
		themeAdapter = new ThemeAdapter();
		themeListView.setAdapter(themeAdapter);
		

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when nothing is loaded yet, so returning from the detail or photo screens
		// keeps the current lists, grouping and sort order.
		if(displayedThemes.size() == 0 || categories.size() == 0) {
			refreshHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}
	

	/**
	 * Rereads the locally stored themes, picks the downloaded-only or the merged list, sorts it in
	 * place and rebuilds themesByCategory. Its callers notify the adapter afterwards. Database
	 * work runs on the calling thread, which for both callers here is the UI thread.
	 */
	public static void refreshThemeList(PhotoBookThemeMainActivity activity, boolean hotSelected, boolean onlyDownloaded) {
		ThemeDbAdapter dbAdapter = new ThemeDbAdapter(activity);
		dbAdapter.open();
		// The adapter is opened, queried and its helper closed right away, so no connection stays
		// open between refreshes.
		activity.dbThemes = dbAdapter.getThemes(activity.coverSizeCode);
		dbAdapter.dbHelper.close();

		
		// Assigned by reference, so the sort below reorders dbThemes or cachedThemes themselves.
		activity.displayedThemes = onlyDownloaded ? activity.dbThemes : activity.cachedThemes;
		

		
		// Selection sort with the largest key first: for each i, the largest offsetX from i onward
		// is swapped into position i. Keys 3, 7, 5 become 7, 3, 5 after i = 0 and 7, 5, 3 after i
		// = 1. A self-swap happens when i already holds the largest key.
		if(hotSelected) {
			for(int i = 0; i < activity.displayedThemes.size(); i++) {
				int bestValue = activity.displayedThemes.get(i).offsetX;
				int bestIndex = i;
				for(int j = i + 1; j < activity.displayedThemes.size(); j++) {
					if(bestValue < activity.displayedThemes.get(j).offsetX) {
						bestValue = activity.displayedThemes.get(j).offsetX;
						bestIndex = j;
					}
				}
				BookSettings pi = activity.displayedThemes.get(i);
				BookSettings pj = activity.displayedThemes.get(bestIndex);
				activity.displayedThemes.set(i, pj);
				activity.displayedThemes.set(bestIndex, pi);
			}
		} else {
			// The same selection sort on colorIndex, the field ThemeLoadTask uses to match a
			// stored theme with a server theme.
			for(int i = 0; i < activity.displayedThemes.size(); i++) {
				int bestValue = activity.displayedThemes.get(i).colorIndex;
				int bestIndex = i;
				for(int j = i + 1; j < activity.displayedThemes.size(); j++) {
					if(bestValue < activity.displayedThemes.get(j).colorIndex) {
						bestValue = activity.displayedThemes.get(j).colorIndex;
						bestIndex = j;
					}
				}
				BookSettings pi = activity.displayedThemes.get(i);
				BookSettings pj = activity.displayedThemes.get(bestIndex);
				activity.displayedThemes.set(i, pj);
				activity.displayedThemes.set(bestIndex, pi);
			}
		}
		// Rebuilt from categories in their order, so index selectedCategory lines up with the
		// category list. A theme whose fontName matches no category path ends up in no group.
		activity.themesByCategory.clear();

		for (Attachment category : activity.categories) {
			ArrayList<BookSettings> themeList = new ArrayList<BookSettings>();
			
			for (BookSettings layout : activity.displayedThemes) {
				// Compares category path with the theme's fontName, which ThemeLoadTask keeps in
				// step with the server value.
				if (category.path.equals(layout.fontName)) { 
					themeList.add(layout);
				}
			}
			activity.themesByCategory.add(themeList);
		}
	}

	/**
	 * Downloads one theme's XML pages and shadow images in the background, advancing the row's
	 * progress bar by one step per fetched file and per PageLoader.downloadBackground call.
	 * position and progressBar must be set before execute, because onPreExecute reads the theme
	 * and resets the bar.
	 */
	public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void> {
		public final PhotoBookThemeMainActivity activity = PhotoBookThemeMainActivity.this;
		
		public int position = 0;
		public BookSettings theme;
		public ProgressBar progressBar;
		public int count = 0;
		
		/**
		 * Set at the very end of downloadFiles. A run that returns early on cancellation leaves it
		 * false.
		 */
		public boolean completed = false;

		@Override
		public void onPreExecute() {
			// Runs on the UI thread inside execute, so it reads the grouping as it stood at the
			// click.
			theme = themesByCategory.get(selectedCategory).get(position);
			activeDownloads++;
            // Creates the theme folder and its xml subfolder. mkdir makes only one level, so
            // themePath itself must already exist.
            File file = new File(StoragePaths.themePath+"/"+theme.suffix);
            if(!file.isDirectory())
            {
                file.mkdir();
            }
            File file2 = new File(StoragePaths.themePath+"/"+theme.suffix + "/xml" );
            if(!file2.isDirectory())
            {
                file2.mkdir();
            }
			count = 0;
			
			progressBar.setProgress(0);
			// Step totals per branch of downloadFiles. Type 68 has 10 cover, preview and prolog
			// files plus 11 pages at two steps each, plus 3 shadows: 20 + 22 + 3 = 45. Types 66,
			// 88, 1010 and 1212 have 19 such files plus 11 pages at two steps, plus 2 shadows: 38
			// + 22 + 2 = 62. Any other type leaves the bar's max unchanged and downloads nothing.
			if(theme.maxLength == 68)
			{
				progressBar.setMax(45);
			}
			else if(theme.maxLength == 66 || theme.maxLength == 88 || theme.maxLength == 1010 || theme.maxLength == 1212)
			{
				progressBar.setMax(62);
			}
		}
		
		@Override
		public Void doInBackground(Void... arg0) {
			downloadFiles();
			return null;
		}
		
		/**
		 * Runs on the background thread. Each XML file is first fetched into dlPathP with
		 * DownloadAndMeasure.download. Then a PageLoader built for the same file, addressed by
		 * dlPathXML, runs downloadBackground. count rises after each of the two. isCancelled is
		 * checked between files, so cancelDownloads stops the run before the next file.
		 */
		public Void downloadFiles()
		{

            AppUtils.getServerUrl(PhotoBookThemeMainActivity.this);
            String dlURLP = "https://photobook-server.example/"+"/download/photobook0617/";
            // The theme's remote xml folder. File names are appended with PathUtil.join.
            String dlURLServerP = dlURLP + theme.suffix + "/xml/";
            String dlPathP = StoragePaths.themePath + theme.suffix + "/xml/";

            AppUtils.getServerUrl(PhotoBookThemeMainActivity.this);
            String dlURLShadow = "https://photobook-server.example/"+"/download/photobook0617/shadow/";
            // Shadow images of all themes share one local folder, so the theme suffix is part of
            // each shadow file name.
            String dlPathShadow = StoragePaths.themePath + "/shadow/";

            // PageLoader receives this path, which starts at /theme/, rather than the storage path
            // the file was written to.
            String dlPathXML = "/theme/" + theme.suffix + "/xml/";




			// Type 68 fetches the 5x7, 6x8, 6x8S and 8x11 layouts. The page loop below uses the
			// 8x11 names.
			if(theme.maxLength == 68)
			{

                if(isCancelled()) return null;

                // Names follow size, "_app_", the theme suffix, then the page role and a
                // three-digit number. For example, suffix abc gives 5x7_app_abc_cover001.xml.
                String _tempcover5x7 = "5x7_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover5x7,PathUtil.join(dlURLServerP, _tempcover5x7));
                count++;
                publishProgress(count);
                PageLoader loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover5x7));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                _tempcover5x7 = "5x7_app_" + theme.suffix + "_cover_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover5x7,PathUtil.join(dlURLServerP, _tempcover5x7));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover5x7));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                String _tempcover6x8 = "6x8_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover6x8,PathUtil.join(dlURLServerP, _tempcover6x8));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover6x8));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover6x80 = "6x8_app_" + theme.suffix + "_preview001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover6x80,PathUtil.join(dlURLServerP, _tempcover6x80));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover6x80));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover6x800 = "6x8_app_" + theme.suffix + "_preview_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover6x800,PathUtil.join(dlURLServerP, _tempcover6x800));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover6x800));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                String _tempcover6x8S = "6x8S_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover6x8S,PathUtil.join(dlURLServerP, _tempcover6x8S));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover6x8S));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover6x8S0 = "6x8S_app_" + theme.suffix + "_cover_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover6x8S0,PathUtil.join(dlURLServerP, _tempcover6x8S0));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover6x8S0));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                String _tempcover8x11 = "8x11_app_" + theme.suffix + "_prolog001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover8x11,PathUtil.join(dlURLServerP, _tempcover8x11));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover8x11));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover8x110 = "8x11_app_" + theme.suffix + "_epilog001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover8x110,PathUtil.join(dlURLServerP, _tempcover8x110));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover8x110));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover8x1100 = "8x11_app_" + theme.suffix + "_epilog_off001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover8x1100,PathUtil.join(dlURLServerP, _tempcover8x1100));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover8x1100));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                // Pages 1 to 11 are formatted with three digits, so page 1 becomes ..._page001.xml
                // and page 11 becomes ..._page011.xml. The suffix is part of the format string
                // itself.
                for(int PageCnt = 1; PageCnt <= 11 ; PageCnt++)
                {
                    if(isCancelled()) return null;

                    String _temppage =  String.format("8x11_app_" + theme.suffix + "_page%03d.xml", PageCnt);
                    DownloadAndMeasure.download(dlPathP,_temppage, PathUtil.join(dlURLServerP, _temppage));
                    count++;
                    publishProgress(count);
                    loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _temppage));
                    loader.downloadBackground();
                    count++;
                    publishProgress(count);
                }


                if(isCancelled()) return null;

                // The shadow PNGs are fetched only, with no PageLoader step, so each adds one to
                // count.
                String _shadow3 = "big_hard_shadow" + theme.suffix + ".png";
                DownloadAndMeasure.download(dlPathShadow,_shadow3,PathUtil.join(dlURLShadow, _shadow3));
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _shadow2 = "big_soft_shadow" + theme.suffix + ".png";
                DownloadAndMeasure.download(dlPathShadow,_shadow2,PathUtil.join(dlURLShadow, _shadow2));
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _shadow1 = "photobook_paper_shadow_app" + theme.suffix + ".png";
                DownloadAndMeasure.download(dlPathShadow,_shadow1,PathUtil.join(dlURLShadow, _shadow1));
                count++;
                publishProgress(count);


			}
            else if(theme.maxLength == 66 || theme.maxLength == 88 || theme.maxLength == 1010 || theme.maxLength == 1212)
            {
                //12
                if(isCancelled()) return null;

                // Square types all fetch one shared set, whatever the exact type: 12x12H, 10x10,
                // 8x8, 8x8S, 6x6H and 6x6 layouts, then the 10x10 prolog, epilog and pages.
                String _tempcover1212 = "12x12H_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover1212,PathUtil.join(dlURLServerP, _tempcover1212));
                count++;
                publishProgress(count);
                PageLoader loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover1212));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                _tempcover1212 = "12x12H_app_" + theme.suffix + "_preview001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover1212,PathUtil.join(dlURLServerP, _tempcover1212));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover1212));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                String _tempcover1212S = "12x12H_app_" + theme.suffix + "_preview_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover1212S,PathUtil.join(dlURLServerP, _tempcover1212S));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover1212S));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                //10
                String _tempcover1010 = "10x10_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover1010,PathUtil.join(dlURLServerP, _tempcover1010));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover1010));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover10100 = "10x10_app_" + theme.suffix + "_preview001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover10100,PathUtil.join(dlURLServerP, _tempcover10100));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover10100));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                String _tempcover1010S = "10x10_app_" + theme.suffix + "_preview_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover1010S,PathUtil.join(dlURLServerP, _tempcover1010S));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover1010S));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                //8,8

                String _tempcover88 = "8x8_app_" + theme.suffix + "_preview001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover88,PathUtil.join(dlURLServerP, _tempcover88));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover88));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover88SS = "8x8_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover88SS,PathUtil.join(dlURLServerP, _tempcover88SS));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover88SS));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover88S = "8x8_app_" + theme.suffix + "_preview_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover88S,PathUtil.join(dlURLServerP, _tempcover88S));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover88S));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                //S
                String _tempcover8x8S = "8x8S_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover8x8S,PathUtil.join(dlURLServerP, _tempcover8x8S));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover8x8S));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover8x8S0 = "8x8S_app_" + theme.suffix + "_cover_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover8x8S0,PathUtil.join(dlURLServerP, _tempcover8x8S0));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover8x8S0));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                //6x6H
                String _temppreview66H = "6x6H_app_" + theme.suffix + "_preview001.xml";
                DownloadAndMeasure.download(dlPathP,_temppreview66H,PathUtil.join(dlURLServerP, _temppreview66H));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _temppreview66H));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover66H = "6x6H_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover66H,PathUtil.join(dlURLServerP, _tempcover66H));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover66H));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover66HS = "6x6H_app_" + theme.suffix + "_preview_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover66HS,PathUtil.join(dlURLServerP, _tempcover66HS));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover66HS));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                // 6x6
                String _tempcover66 = "6x6_app_" + theme.suffix + "_cover001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover66,PathUtil.join(dlURLServerP, _tempcover66));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover66));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempcover660 = "6x6_app_" + theme.suffix + "_cover_s001.xml";
                DownloadAndMeasure.download(dlPathP,_tempcover660,PathUtil.join(dlURLServerP, _tempcover660));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempcover660));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;


                // The prolog, epilog and page files for every square type come from the 10x10
                // names.
                String _tempprolog = "10x10_app_" + theme.suffix + "_prolog001.xml";
                DownloadAndMeasure.download(dlPathP,_tempprolog,PathUtil.join(dlURLServerP, _tempprolog));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempprolog));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempepilog = "10x10_app_" + theme.suffix + "_epilog001.xml";
                DownloadAndMeasure.download(dlPathP,_tempepilog,PathUtil.join(dlURLServerP, _tempepilog));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempepilog));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                String _tempepilog10x10 = "10x10_app_" + theme.suffix + "_epilog_off001.xml";
                DownloadAndMeasure.download(dlPathP,_tempepilog10x10,PathUtil.join(dlURLServerP, _tempepilog10x10));
                count++;
                publishProgress(count);
                loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _tempepilog10x10));
                loader.downloadBackground();
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                // Square books use the 88 shadow names, two images instead of the three of type
                // 68.
                String _shadow = "big_88_shadow" + theme.suffix + ".png";
                DownloadAndMeasure.download(dlPathShadow,_shadow,PathUtil.join(dlURLShadow, _shadow));
                count++;
                publishProgress(count);

                if(isCancelled()) return null;

                _shadow = "photobook_paper_88_shadow_app" + theme.suffix + ".png";
                DownloadAndMeasure.download(dlPathShadow,_shadow,PathUtil.join(dlURLShadow, _shadow));
                count++;
                publishProgress(count);


                if(isCancelled()) return null;

                for(int PageCnt = 1; PageCnt <= 11 ; PageCnt++)
                {
                    if(isCancelled()) return null;

                    String _temppre =  String.format("10x10_app_" + theme.suffix + "_page%03d.xml", PageCnt);
                    DownloadAndMeasure.download(dlPathP,_temppre, PathUtil.join(dlURLServerP, _temppre));
                    count++;
                    publishProgress(count);
                    // This loop also checks for cancellation between each page's download and its
                    // PageLoader step.
                    if(isCancelled()) return null;

                    loader = new PageLoader(PhotoBookThemeMainActivity.this, theme.suffix, PathUtil.join(dlPathXML, _temppre));
                    loader.downloadBackground();
                    count++;
                    publishProgress(count);
                }
            }
            // Reached only when every step above ran, so onPostExecute records the theme only
            // after a full download.
            completed = true;
            return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			// Runs on the UI thread with the latest count, which the bar's max set in onPreExecute
			// bounds.
			progressBar.setProgress(values[0]);
		}
		
		@Override
		public void onPostExecute(Void result) {			
			// Only a completed run records the theme. Each server theme that
			// PageRenderer.filterByOrientation returns for it is inserted with offsetY 0, shown as
			// ready to use, and with columns 2 and rows 2.
			if(completed) {
				Log.d("TEST", "count="+count);
				ArrayList<BookSettings> sameThemes = new ArrayList<BookSettings>();
				sameThemes = PageRenderer.filterByOrientation(theme, serverThemes);
				ThemeDbAdapter dbAdapter = new ThemeDbAdapter(PhotoBookThemeMainActivity.this);
				dbAdapter.open();
				
				for(BookSettings r : sameThemes) {                    
					r.offsetY = 0;
					r.columns = 2;
					r.rows = 2;
					dbAdapter.insertTheme(r);
				}

				dbAdapter.dbHelper.close();

				// ThemeNotifyRunnable receives this task and runs on the UI thread.
				runOnUiThread(new ThemeNotifyRunnable(this));
				
				if(isCancelled()) return;

				findViewById(R.id.theme_delete).setVisibility(View.VISIBLE);
			}
			// The decrement and removal run whether or not the download completed, so a failed run
			// still frees the exit confirmation.
			activeDownloads--;
			downloadTasks.remove(this);
		}
	}
	
	/**
	 * Builds the merged theme list behind a loading dialog that cannot be dismissed, so the user
	 * cannot act on a half-built list.
	 */
	public class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
		public final PhotoBookThemeMainActivity activity = PhotoBookThemeMainActivity.this;

		public LoadingDialog progressDialog;

		
		@Override
		public void onPreExecute() {			
			progressDialog = new LoadingDialog(PhotoBookThemeMainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... arg0) {
			// The ThemeLoader created here supplies the filtered list for this cover size, the
			// full list and the categories. serverThemes is replaced on the background thread.
			ThemeLoader loader = new ThemeLoader(PhotoBookThemeMainActivity.this, coverSize);
			ArrayList<BookSettings> suitableThemes = loader.filteredThemes;
			serverThemes = loader.themes;
			
			ThemeDbAdapter dbAdapter = new ThemeDbAdapter(PhotoBookThemeMainActivity.this);
			dbAdapter.open();
			
			// The database adapter stays open through both merge loops, because they write
			// fontName changes and query THEME_INFO.
			dbThemes = dbAdapter.getThemes(coverSizeCode);
			
			// Joins the size label and the pattern letter; for example, "6x6" and "H" give "6x6H".
			String pageType = coverSize + coverType;
			
			// Clears the list in place. After an earlier load this is the same object as
			// cachedThemes, which therefore empties too.
			displayedThemes.clear();
			
			// For each stored theme, finds the server theme with the same colorIndex. A changed
			// fontName, the category key, is written back to the database. When a match exists,
			// the server object replaces the stored one in the list and carries the computed
			// state. A stored theme with no match is listed unchanged.
			for(BookSettings r : dbThemes) {
				for(BookSettings r0 : suitableThemes) {
					if(r.colorIndex != r0.colorIndex) continue;
					if(!r.fontName.equals(r0.fontName)) {
						r.fontName = r0.fontName;
						dbAdapter.insertTheme(r);
					}
					
					// textSize is the count shown in the row's image-count label. A change marks
					// the stored theme updatable only for the 6x6, 10x10 and 12x12 labels.
					if(r.textSize != r0.textSize) {
						r.textSize = r0.textSize;
						if(coverSize.equals("6x6") || coverSize.equals("10x10") || coverSize.equals("12x12"))
						{
							r.offsetY = 1; // updatable
							r.columns = 2;
						}
					}
					
					// A do/while(false) block that break can leave: the first rule that applies
					// sets the state and skips the rest. Rule one: the stored theme is marked, or
					// its lineSpacing is lower than the server's, so the server entry becomes
					// updatable. Rule two: rows other than 2 on 6x6H, 6x8S or 8x8S pages also mark
					// it updatable and set rows to 2.
					do {
						if(r.offsetY == 1 || r.lineSpacing < r0.lineSpacing) {
							r0.offsetY = 1;
							r0.columns = 2;
							break;
						}
						
						if(r.rows != 2) {
							if(pageType.equals("6x6H") || pageType.equals("6x8S") || pageType.equals("8x8S")) {
								r0.offsetY = 1; // updatable
								r0.rows = 2;
								break;
							}
						}
						
						// When neither rule applies, the stored columns carry over and offsetY
						// keeps whatever ThemeLoader set.
						r0.columns = r.columns;						
					} while(false);
					// Changes only the loop variable, so the add below puts the server entry in
					// place of the stored one. The break keeps only the first colorIndex match.
					r = r0;
					
					break;
				}			
				displayedThemes.add(r);
			}

			// Adds the server themes whose colorIndex is not listed yet. offsetY becomes 1
			// (update) if THEME_INFO already has a row with the same path for a compatible type,
			// and 3 (download) otherwise.
			for(BookSettings r0 : suitableThemes) {
				boolean alreadyExists = false;
				for(BookSettings r : displayedThemes) {
					if(r.colorIndex == r0.colorIndex) {
						alreadyExists = true;
						break;
					}
				}
				if(!alreadyExists) {
					r0.columns = 2;					
					
					String path = r0.suffix;
					String CoverSize = PageRenderer.getSizeLabel4(coverSizeCode);
					
					String query = "";
					
					// Square sizes match any square type; all other sizes match only type 68. This
					// mirrors the two branches of ThemeDownloadTask.
					if(CoverSize.equals("6x6") ||CoverSize.equals("8x8") || CoverSize.equals("10x10") || CoverSize.equals("12x12"))
					{
						query = "path=? AND (type=66 OR type=88 OR type=1010 OR type=1212)";
					}
					else
					{
						query = "path=? AND (type=68)";						
					}
					
					String [] columns = new String[]{"idx", "category_code", "name"
							, "path", "updatedate", "version"
							, "islocal", "islocaltwin", "hot", "type", "img_count"};
							
					
					// a missing path matches no stored theme
					Cursor innerterThemeCursor = path == null ? null : dbAdapter.database.query("THEME_INFO", columns,
				        		  query, new String[]{path},
				                  null, null, null);
					
					boolean isInserted = false;
					
					if (innerterThemeCursor != null) {
						innerterThemeCursor.moveToFirst();
						// Only the row count decides; the row's contents are not read.
						isInserted = (innerterThemeCursor.getCount() > 0);
					}
					
					if(isInserted)
					{
						r0.offsetY = 1;	
					}
					else
					{
						r0.offsetY = 3;	
					}
					
					displayedThemes.add(r0);
				}
			}
			
			dbAdapter.dbHelper.close();
			// cachedThemes now refers to the same list as displayedThemes, which refreshThemeList
			// sorts later.
			cachedThemes = displayedThemes;
			// Grouped here on the background thread with categories from ThemeLoader.
			// refreshThemeList regroups after sorting anyway.
			themesByCategory.clear();
			categories = loader.categories;
			for (Attachment category : categories) {
				ArrayList<BookSettings> themeList = new ArrayList<BookSettings>();
				
				for (BookSettings layout : displayedThemes) {
					if (category.path.equals(layout.fontName)) { 
						themeList.add(layout);
					}
				}
				themesByCategory.add(themeList);
			}
			
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			if(isCancelled()) return;
						
			
			// Sorts and regroups with the current settings before closing the dialog.
			// ThemeRefreshRunnable then receives this task.
			refreshThemeList(PhotoBookThemeMainActivity.this, sortAscending, showDownloaded); // sorting
			
			progressDialog.dismiss();
			runOnUiThread(new ThemeRefreshRunnable(this));
		}
	}

	/**
	 * Rows come from themesByCategory at selectedCategory. visibleThemes keeps that list for the
	 * click handlers, which index it with the row position stored in each view's tag.
	 */
	public class ThemeAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public ArrayList<BookSettings> visibleThemes = new ArrayList<BookSettings>();
		
		public ThemeAdapter() {
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Before the first load themesByCategory is empty, so the initially empty
			// visibleThemes gives zero rows.
			if(themesByCategory.size() != 0)
			{
				visibleThemes = themesByCategory.get(selectedCategory);
			}			
			
			return visibleThemes.size();
		}

		@Override
		public Object getItem(int arg0) {
			// No item objects are exposed; rows reach their themes through visibleThemes.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null) {
				view = inflater.inflate(R.layout.photobook_theme_main_item, null);
			}
			
			// Reread on every row, so a regroup between getCount and getView still gives the
			// current list.
			visibleThemes = themesByCategory.get(selectedCategory);
			
			final BookSettings item = visibleThemes.get(position);
			
			// The selection mark appears on the theme whose suffix equals the themeName the caller
			// passed.
			if(item.suffix.equals(themeName))
			{
				view.findViewById(R.id.theme_select).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(R.id.theme_select).setVisibility(View.GONE);
			}
			
			TextView tv = view.findViewById(R.id.txtTitle);
			tv.setText(item.prefix);
			// New books show the theme's minimum photo count and allow deleting a downloaded
			// (offsetY 0) theme. When an existing book is edited, both are hidden.
			if(newMake)
			{
				TextView tvImgCnt = view.findViewById(R.id.txtImgCnt);
				tvImgCnt.setVisibility(View.VISIBLE);
				
				tvImgCnt = view.findViewById(R.id.txtImgCnt);
				tvImgCnt.setText("(사진 " + item.textSize + "장~)");
				
				if(item.offsetY == 0)
				{
					view.findViewById(R.id.theme_delete).setVisibility(View.VISIBLE);
				}
				else
				{
					view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
				}
				
			}
			else
			{
				TextView tvImgCnt = view.findViewById(R.id.txtImgCnt);
				tvImgCnt.setVisibility(View.GONE);
				
				view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
			}
			
			// The row position and the row view are stored as tags and read back in the click
			// listener, which may belong to a recycled row.
			view.findViewById(R.id.theme_delete).setTag(position);
			view.findViewById(R.id.theme_delete).setTag(R.string.KEY_PARAM_2, view);
			// After confirmation, deletes the THEME_INFO row matching the theme's path and type,
			// resets the row's button to the download label, and reruns ThemeLoadTask so the
			// states are rebuilt.
			view.findViewById(R.id.theme_delete).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final int num = (Integer)v.getTag();
					final BookSettings theme = visibleThemes.get(num);
					final View view = (View)v.getTag(R.string.KEY_PARAM_2);
					
					Dialog dialog = new ConfirmDialog(PhotoBookThemeMainActivity.this, "테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)");
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							ConfirmDialog dialog2 = (ConfirmDialog)dialog;
							if(dialog2.confirmed) {							

								SQLiteOpenHelper dbHelper = new ThemeDbAdapter.DatabaseHelper(PhotoBookThemeMainActivity.this);
								SQLiteDatabase database = dbHelper.getWritableDatabase();

								String themeName = theme.suffix;

								int typeCode = theme.maxLength;


								// The type is the int maxLength appended to the clause; the path
								// goes in as a bound argument.
								database.delete("THEME_INFO", "path=? and " +
												"type=" + typeCode,
									    new String[]{themeName});		



								dbHelper.close();
									
									((Button)view.findViewById(R.id.btnTheme)).setText("다운로드");
									((Button)view.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);	
									view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
									
									// A full reload recomputes offsetY for the deleted theme from
									// the remaining database rows.
									new ThemeLoadTask().execute();
								}	
								
							}
					});		
				
				}
			});
			
			Button btnTheme = view.findViewById(R.id.btnTheme);
			
			// Maps offsetY to the button. 0, 1 and 3 show it with the use, update or download
			// label and hide the download layout. 5 hides the button and shows the download layout
			// with its progress bar.
			switch(item.offsetY) {
				case 0:
					btnTheme.setText("사용하기");
					btnTheme.setVisibility(View.VISIBLE);
					btnTheme.setTextColor(Color.WHITE);
					view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
					break;
				case 1:
					btnTheme.setText("업데이트");
					btnTheme.setVisibility(View.VISIBLE);
					btnTheme.setTextColor(Color.WHITE);
					view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
					break;
				case 3:
					btnTheme.setText("다운로드");
					btnTheme.setTextColor(Color.WHITE);
					btnTheme.setVisibility(View.VISIBLE);
					view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
					break;
				case 5:
					btnTheme.setVisibility(View.GONE);
					view.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
					break;
			}
			// Position, progress bar and row view ride on the button's tags, so the listener works
			// on the row it was clicked in.
			btnTheme.setTag(position);
			btnTheme.setTag(R.string.KEY_PARAM_1, (ProgressBar)view.findViewById(R.id.progressBar));
			btnTheme.setTag(R.string.KEY_PARAM_2, view);
			btnTheme.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int i = (Integer)v.getTag();
					ProgressBar progressBar = (ProgressBar)v.getTag(R.string.KEY_PARAM_1);
					View view = (View)v.getTag(R.string.KEY_PARAM_2);
					
					final BookSettings theme = visibleThemes.get(i);
					// Values 1 to 4 (update or download) move the theme to 5 and start a
					// ThemeDownloadTask on this row's progress bar. A theme already at 5 ignores
					// clicks, and since offsetY is now 5 the check for 0 below cannot also fire.
					if(theme.offsetY > 0 &&  theme.offsetY < 5) {
						theme.offsetY = 5;
						view.findViewById(R.id.btnTheme).setVisibility(View.GONE);
						view.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
						
						
						ThemeDownloadTask downloadTask = new ThemeDownloadTask();
						
						downloadTask.position = i;
						downloadTask.progressBar = progressBar;
						downloadTask.execute();
						
						// Tracked after execute so cancelDownloads can reach it.
						downloadTasks.add(downloadTask);
						
					}
					// Using a ready theme while downloads run asks first, and confirming cancels
					// all of them. A new book gets a Project built from the theme and goes to
					// PhotoSelectMainActivity with request 11. Otherwise the theme's suffix,
					// columns and prefix are returned to the caller.
					if(theme.offsetY == 0) {
					   	if(activeDownloads > 0) {
							Dialog dialog = new ConfirmDialog(PhotoBookThemeMainActivity.this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
							dialog.show();
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									ConfirmDialog dialog2 = (ConfirmDialog)dialog;
									if(dialog2.confirmed) {
										cancelDownloads(PhotoBookThemeMainActivity.this);
										
										if(newMake)
										{
											photoBook = new Project();
											photoBook.layoutType = coverSizeCode;
											// itemCount comes from StoragePaths.photoSizeFlags
											// indexed by the cover size code, so the code must be
											// within that array.
											photoBook.itemCount = StoragePaths.photoSizeFlags[photoBook.layoutType];
											
											photoBook.pageLimit = theme.textSize;
											photoBook.title = theme.suffix;
											photoBook.margin = theme.columns;
											
											// Empties the shared BookmarkStore list so the new
											// project starts with no bookmarks.
											BookmarkStore.bookmarks.clear();
											
											Intent intent = new Intent(PhotoBookThemeMainActivity.this, PhotoSelectMainActivity.class);
											intent.putExtra("PHOTO_BOOK", photoBook);
											intent.putExtra("NEW_MAKE", newMake);
											startActivityForResult(intent, 11);
										}
										else
										{
											Intent mIntent = new Intent();
											mIntent.putExtra("themename", theme.suffix);
											mIntent.putExtra("islocal", theme.columns);
											mIntent.putExtra("strthemename", theme.prefix);
											setResult(Activity.RESULT_OK, mIntent);
											finish();
										}
									}
								}
							});
					   	}
						else
						{
							if(newMake)
							{
								photoBook = new Project();
								photoBook.layoutType = coverSizeCode;
								photoBook.itemCount = StoragePaths.photoSizeFlags[photoBook.layoutType];
								
								photoBook.pageLimit = theme.textSize;
								photoBook.title = theme.suffix;
								photoBook.margin = theme.columns;
								
								BookmarkStore.bookmarks.clear();
								
								Intent intent = new Intent(PhotoBookThemeMainActivity.this, PhotoSelectMainActivity.class);
								intent.putExtra("PHOTO_BOOK", photoBook);
								intent.putExtra("NEW_MAKE", newMake);
								startActivityForResult(intent, 11);
							}
							else
							{
								Intent mIntent = new Intent();
								mIntent.putExtra("themename", theme.suffix);
								mIntent.putExtra("islocal", theme.columns);
								mIntent.putExtra("strthemename", theme.prefix);
								setResult(Activity.RESULT_OK, mIntent);
								finish();
							}
						}
					}
				}
				
			});
			
			String imgFileName;
			ImageView iv = view.findViewById(R.id.imgTheme);
			
			// The preview image depends on pattern letter and size. "H" uses top_8x8 for square
			// sizes and top_6x8 for others. Any other letter uses top_6x6 for square sizes and
			// top_5x7 otherwise, each formatted with the theme suffix.
			if(coverType.equals("H"))
			{
				if(coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12")) {
					AppUtils.getServerUrl(PhotoBookThemeMainActivity.this);
					imgFileName = String.format("https://photobook-server.example/" + "/service/preview/img/top_8x8_%s.jpg", item.suffix);
				} else {
					AppUtils.getServerUrl(PhotoBookThemeMainActivity.this);
					imgFileName = String.format("https://photobook-server.example/" + "/service/preview/img/top_6x8_%s.jpg", item.suffix);
				}
			}
			else
			{
				if(coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12")) {
					AppUtils.getServerUrl(PhotoBookThemeMainActivity.this);
					imgFileName = String.format("https://photobook-server.example/" + "/service/preview/img/top_6x6_%s.jpg", item.suffix); 
				} else {
					AppUtils.getServerUrl(PhotoBookThemeMainActivity.this);

					imgFileName = String.format("https://photobook-server.example/" + "/service/preview/img/top_5x7_%s.jpg", item.suffix);
				}
			}
			
			// The loaded image is scaled by thumbnailTransform before it is shown.
			ImageRequest request = ImageLoader.getInstance().load(imgFileName);
			request.transform(thumbnailTransform);
			request.into(iv, null);
			
			
			// The detail button's click reads the row position back from the view tag.
			View relatedView = MiscUtils.tagAndFindView(position, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail);
			relatedView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Rereads the current list, then opens PhotoBookThemeDetailActivity with the
					// theme, cover size, type and position. Its result returns with request code
					// 10.
					int position = (Integer)v.getTag();
					visibleThemes = themesByCategory.get(selectedCategory);
					BookSettings i = visibleThemes.get(position);
					Intent dt = new Intent(PhotoBookThemeMainActivity.this, PhotoBookThemeDetailActivity.class);
					dt.putExtra("theme", i);
					dt.putExtra("CoverSize", coverSize);
					dt.putExtra("CoverType", coverType);
					dt.putExtra("POS", position);
					startActivityForResult(dt, 10);
					overridePendingTransition(0, 0);
				}
			});
			
			return view;
		}
	}

	/**
	 * Request 10 returns from the detail screen with a chosen theme, which is handled like a click
	 * on a ready theme. Request 11 returns from photo selection with the filled project, which
	 * goes on to PhotoBookCoverActivity before this screen closes. Results other than RESULT_OK
	 * are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent outIntent) {
		super.onActivityResult(requestCode, resultCode, outIntent);

		if(resultCode != Activity.RESULT_OK) return;
		switch(requestCode) {
			case 10: {
				// POS and changed feed the branch that puts a modified theme back into the
				// selected category at that position.
				int i = outIntent.getIntExtra("POS", 0);
				BookSettings layout = (BookSettings)outIntent.getSerializableExtra("theme");
				boolean modified = outIntent.getBooleanExtra("changed", false);
				if(resultCode == Activity.RESULT_OK) {

					if(newMake)
					{
						photoBook = new Project();
						photoBook.layoutType = coverSizeCode;
						photoBook.itemCount = StoragePaths.photoSizeFlags[photoBook.layoutType];
						
						
						photoBook.pageLimit = layout.textSize;
						photoBook.title = layout.suffix;
						photoBook.margin = layout.columns;

						BookmarkStore.bookmarks.clear();
						Intent intent = new Intent(PhotoBookThemeMainActivity.this, PhotoSelectMainActivity.class);
						intent.putExtra("PHOTO_BOOK", photoBook);
						intent.putExtra("NEW_MAKE", newMake);
						startActivityForResult(intent, 11);
					}
					else
					{
						Intent mIntent = new Intent();
						mIntent.putExtra("themename", layout.suffix);
						mIntent.putExtra("islocal", layout.columns);
						mIntent.putExtra("strthemename", layout.prefix);
						setResult(Activity.RESULT_OK, mIntent);						
						finish();
						overridePendingTransition(0, 0);
					}
				}
				else if(modified) {
					themesByCategory.get(selectedCategory).set(i, layout);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							themeAdapter.notifyDataSetChanged();
						}
					});
				}
				break;
			}
			case 11:
			{
				// The project comes back from PhotoSelectMainActivity and is handed to the cover
				// screen together with newMake.
				photoBook = (Project)outIntent.getSerializableExtra("PHOTO_BOOK");
				Intent intent = new Intent(this, PhotoBookCoverActivity.class);
				intent.putExtra("PHOTO_BOOK", photoBook);
				intent.putExtra("NEW_MAKE", newMake);
				startActivity(intent);
				finish();
				
				overridePendingTransition(0, 0);
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through confirmExit, so running downloads are not dropped without asking.
		confirmExit();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.btnBack) {
			confirmExit();
		} else if(id == R.id.btn_setting) {
			// The settings dialog starts with the current sort and filter. On dismiss, whatever
			// values it holds are applied, the list is re-sorted and regrouped, and the adapter is
			// refreshed.
			ThemeSettingDialog dialog = new ThemeSettingDialog(this);
			dialog.hotSelected = sortAscending;
			dialog.onlyDownload = showDownloaded;
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ThemeSettingDialog dialog2 = (ThemeSettingDialog)dialog;
					
					sortAscending = dialog2.hotSelected;
					showDownloaded = dialog2.onlyDownload;
					refreshThemeList(PhotoBookThemeMainActivity.this, sortAscending, showDownloaded); // sorting
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							themeAdapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Requests cancellation, with interruption, of each tracked task that is not already
	 * cancelled. The tasks notice it through isCancelled between files.
	 */
	public static void cancelDownloads(PhotoBookThemeMainActivity activity) {
		for(AsyncTask task : activity.downloadTasks) {
			if(!task.isCancelled()) {
				task.cancel(true);
			}
		}
	}
	
	/**
	 * While downloads run, exiting needs confirmation, and confirming cancels them before
	 * finishing. With none running, the screen finishes at once.
	 */
	public final void confirmExit() {
		if(activeDownloads > 0) {
			Dialog dialog = new ConfirmDialog(this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ConfirmDialog dialog2 = (ConfirmDialog)dialog;
					if(dialog2.confirmed) {
						cancelDownloads(PhotoBookThemeMainActivity.this);
						finish();
					}
				}
			});
		} else {
			finish();
		}
	}
}
