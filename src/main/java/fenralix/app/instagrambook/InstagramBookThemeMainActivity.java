/*
 * Lists the photobook design themes available for one cover type, lets the user download, update,
 * delete or preview each one, and opens the option screen for a downloaded theme. On start, a
 * background load fills the theme catalog and the skin sets. loadThemeStates then merges that
 * catalog with rows saved in the local database into the list the adapter shows. Each row's
 * `columns` value acts as its state: 0 is downloaded, 1 has a newer version, 3 is not downloaded,
 * and 5 is downloading. Download tasks run in parallel and are tracked in `_downLoadTasks` and
 * `_downCnt`. The back button and opening a theme both check that count before leaving.
 */
package fenralix.app.instagrambook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.media.TextAndTotals;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import app.cart.InstagramBookDb;
import app.model.BookmarkStore;
import app.network.ColorProfileUtil;
import app.network.MiscUtils;
import app.cydavo.PageData;
import app.cydavo.ValueUtil;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import app.text.CountTextFormatter;
import util.PathUtil;

import book.ThemeCatalog;
import book.ThemeDismissListener;
import book.ThemeEntry;
import book.ThemeInfo;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import imagecache.FileNameGenerator;

import java.util.ArrayList;

public class InstagramBookThemeMainActivity extends FenralixBaseActivity implements OnClickListener  {

	public ListView _listView;

    /**
     * Read from the "Cover" extra, or 1 if that extra is absent. Paper size and orientation are
     * both derived from it, and it is passed on to the screens opened next.
     */
    public int _coverType = 1;
	/**
	 * Only catalog themes whose `type` equals this value are shown, and saved rows must also match
	 * it.
	 */
	public String _paperSize = "";
	/**
	 * Part of the config lookup key. The value "H" also selects which preview image is used.
	 */
	public String _coverOrientation = "";

    /**
     * Static, so every instance shares it. It is set in onCreate, and each download task builds
     * its file URLs from it, so it must be set before any task starts.
     */
    public static String _baseUrl;

	public ThemeCatalog _themeLoader;

	/**
	 * Replaced by whichever theme was last opened, previewed or drawn. It is the extra sent to the
	 * next screen.
	 */
	public ThemeInfo _selectedTheme = new ThemeInfo();
	public ThemeEntry _selectedConfig;

	/**
	 * The full catalog for the cover type. loadThemeStates resets and rewrites the state and order
	 * of these same objects each time it runs.
	 */
	public ArrayList<ThemeInfo> _themes = new ArrayList<ThemeInfo>();
	/**
	 * Rows read from the database for the current paper size. They are used only while states are
	 * merged.
	 */
	public ArrayList<ThemeInfo> _tempThemes = new ArrayList<ThemeInfo>();
	/**
	 * This exact list object is handed to the adapter. It is only ever cleared and refilled in
	 * place, so the adapter always sees the current contents.
	 */
	public ArrayList<ThemeInfo> _viewThemes = new ArrayList<ThemeInfo>();
	
	public ThemeAdapter _adapter;
	/**
	 * Holds the tasks that cancelDownloads can cancel. A task removes itself from this list in
	 * onPostExecute.
	 */
	public ArrayList<ThemeDownloadTask> _downLoadTasks = new ArrayList<ThemeDownloadTask>();
	/**
	 * Counts the downloads running now: onPreExecute adds one and onPostExecute subtracts one. Any
	 * value above 0 makes leaving the screen or opening a theme ask for confirmation first.
	 */
	public int _downCnt = 0;

    /**
     * Skin sets. Each one is found by a key of the form type^orientation^path and supplies the
     * photo list that a download fetches.
     */
    public ArrayList<ThemeEntry> _configs = new ArrayList<ThemeEntry>();

    /**
     * Loads the catalog and skin sets off the UI thread while a loading dialog is shown. Theme
     * states are only computed afterwards, on the UI thread.
     */
    public class ThemeLoadTask extends AsyncTask<Void, Void, Void>
    {
    	public LoadingDialog _dialog;
    	
		@Override
        public Void doInBackground(Void... params)
        {
			// This replaces `_themes` and `_configs` with new lists. The adapter is built on
			// `_viewThemes`, so it is not affected by the swap.
			_themeLoader = new ThemeCatalog(InstagramBookThemeMainActivity.this, _coverType);
			_themes = _themeLoader.themesOfType;
			_configs = _themeLoader.loadSkinSets(InstagramBookThemeMainActivity.this);

            return null;
        }
		
		@Override
		public void onPostExecute(Void result)
		{	
			// The merge and the first refreshList both run here, so the list is only created once
			// the catalog exists.
			loadThemeStates();

			_dialog.dismiss();
		}
		
		@Override
		public void onPreExecute()
		{
			_dialog = new LoadingDialog(InstagramBookThemeMainActivity.this);
			_dialog.show();
		}
    }
    
    /**
     * Rebuilds `_viewThemes` from `_themes`, keeping only themes whose type equals `_paperSize`.
     * Every theme first drops to state 3 and order 0. A saved row with the same id and paper size
     * then supplies its order and state. If the catalog version is higher than the saved one, the
     * state becomes 1. A theme downloading now (state 5) keeps that state.
     */
    public final void loadThemeStates()
    {
    	_tempThemes.clear();
    	
		InstagramBookDb db = new InstagramBookDb(this);
    	db.open();
    	// The query returns a new list, which replaces the one cleared just above.
    	_tempThemes = db.getThemesByType(_paperSize);
    	db.dbHelper.close();
		
		_viewThemes.clear();
		
		for(ThemeInfo theme : _themes)
        {
			// The downloading state is captured before the reset below wipes it. A row still
			// downloading therefore shows progress instead of falling back to its saved state.
			boolean downloading = theme.columns == 5;
			theme.columns = 3;
			theme.order = 0;
			
			// Themes of other paper sizes keep the reset values of state 3 and order 0, but they
			// are never added to the visible list.
			if(_paperSize.equals(theme.type))
			{				
				for(ThemeInfo sTheme : _tempThemes)
				{
					// Only the first saved row with a matching id supplies values. For example, a
					// catalog version of 3 against a saved version of 2 turns a saved state 0 into
					// 1.
					if(theme.id == sTheme.id && sTheme.type.equals(_paperSize))
					{
						theme.order = sTheme.order;
						theme.columns = sTheme.columns;
						
						// 새 버전이 있음
						if(theme.version > sTheme.version)
							theme.columns = 1;					
						
						break;
					}
				}
				
				// State 5 wins over any saved or new-version state.
				if(downloading)
					theme.columns = 5;

				_viewThemes.add(theme);
			}		
        }
			
		// On first use this creates the adapter. After that it only notifies it of changes.
		refreshList();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);

        // States are recomputed on every return from another screen, for any request code and
        // whether or not it succeeded.
        loadThemeStates();
        refreshList();

    	if (resultCode == RESULT_OK)
    	{
    		// Request code 10 is the preview screen started from the detail button. On success it
    		// returns the chosen theme and config as extras.
    		if (requestCode == 10)
    		{
                _selectedTheme = (ThemeInfo)data.getSerializableExtra("theme");
				_selectedConfig = (ThemeEntry)data.getSerializableExtra("config");

				// 수정할 사진 초기화.
				BookmarkStore.bookmarks.clear();

                Intent i = new Intent(InstagramBookThemeMainActivity.this, InstagramBookOptionSelectActivity.class);
				i.putExtra("themeInfo", _selectedTheme);
				i.putExtra("configInfo", _selectedConfig);
                i.putExtra("Cover", _coverType);

                startActivity(i);

                // This screen closes, so going back from the option screen does not land here.
                finish();
    		}
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.photobook_theme_main);
    	
    	((RelativeLayout)findViewById(R.id.categoryLayout)).setVisibility(View.GONE);
    	
    	Intent intent = getIntent();
		
		_coverType = intent.getIntExtra("Cover", 1);

		// Both values depend only on the cover type, so they stay fixed for the life of this
		// activity.
		_coverOrientation = PageRenderer.getCoverTypeCode2(_coverType);
		_paperSize = PageRenderer.getSizeLabel3(_coverType);

    	((Button)findViewById(R.id.btn_setting)).setVisibility(View.INVISIBLE);
    	// The settings button is hidden but still gets the listener; onClick acts only on the back
    	// button.
    	findViewById(R.id.btn_setting).setOnClickListener(this);
    	findViewById(R.id.btnBack).setOnClickListener(this);

        _listView = findViewById(R.id.layoutList);

    	AppUtils.getServerUrl(this);
    	_baseUrl = "https://app.photobook.example//download/snsbook/instagram/";

        // The load runs asynchronously, so `_themes` stays empty until its onPostExecute runs.
        new ThemeLoadTask().execute();
    }
    
    @Override
    public void onClick(View v)
    {
    	switch(v.getId())
    	{
    	case R.id.btnBack:
    		onBackPressed();
    		break;
    	}
    }

	@Override
	public void onBackPressed()
	{
		// While any download runs, the user is asked to confirm first, and the dismiss listener
		// decides what happens next. With no downloads, the screen closes at once.
		if(_downCnt > 0)
		{
			ConfirmDialog cDialog = new ConfirmDialog(InstagramBookThemeMainActivity.this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
			cDialog.show();
			cDialog.setOnDismissListener(new ThemeDismissListener(InstagramBookThemeMainActivity.this));
		}
		else
		{
			finish();
		}
	}

    /**
     * The adapter is created lazily and bound to `_viewThemes`. Later calls only notify it, which
     * works because the list is refilled in place.
     */
    public final void refreshList()
    {
        if (_adapter == null)
        {
            _adapter = new ThemeAdapter(this, _viewThemes);
           _listView.setAdapter(_adapter);
        }
        else
        {
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads one theme's cover XML files, per-photo XML and thumbnails, and three shared shadow
     * images, reporting each step on its row's progress bar. The caller must set `_progressBar`,
     * `_theme` and `_config` before calling execute.
     */
    public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void>
    {
    	public ProgressBar _progressBar;
    	public ThemeInfo _theme;
		public ThemeEntry _config;
    	
    	/**
    	 * Goes up by one per file downloaded. It is the value sent to onProgressUpdate.
    	 */
    	public int _currentCnt = 0;
    	
    	public boolean _completed = false;
        
		@Override
        public Void doInBackground(Void... params)
        {
			// XML files go to <theme>/xml/ and sample thumbnails to <theme>/sample/, both under
			// the Instagram storage path.
			String basePath = CartAndText.append(new StringBuilder().append(StoragePaths.instagramPath), _theme.path, "/xml/");
			String basePath2 = CartAndText.append(new StringBuilder().append(StoragePaths.instagramPath), _theme.path, "/sample/");
			
			// The theme folder is created before its two subfolders.
			PageRenderer.ensureDirectory(StoragePaths.instagramPath + _theme.path);
			PageRenderer.ensureDirectory(basePath);
			PageRenderer.ensureDirectory(basePath2);
			
			// Cover XML files use the indexes 2, 3 and 4, so three files are fetched here. These
			// do not advance the progress count.
			for (int i = 2; i <= 4;i++)
			{
				String coverURL = ViewUtils.buildString(new StringBuilder().append(_baseUrl).append(_theme.path).append("/xml/")
						.append(PageRenderer.getSizeLabel3(_coverType)).append("_insta_cover_"), _theme.path, "00", i, ".xml");
				String coverPath = ViewUtils.buildString(TextAndTotals.newBuilder(basePath).append(PageRenderer.getSizeLabel3(_coverType))
						.append("_insta_cover_"), _theme.path, "00", i, ".xml");
				
				AppUtils.downloadFile(coverURL, coverPath);
			}
			
			// Each photo entry fetches its `tag` file into xml and its `description` file, taken
			// from the server's thumb folder, into sample. That is two progress steps per entry,
			// so 4 entries reach 8.
			for(PageData photoInfo : _config.photos)
			{
				String sURL = _baseUrl + _theme.path + "/xml/" + photoInfo.tag;
        		PathUtil.downloadTo(TextAndTotals.newBuilder(basePath), photoInfo.tag, sURL);
				
        		this.publishProgress(++_currentCnt);
        		
				sURL = _baseUrl + _theme.path + "/thumb/" + photoInfo.description;
        		PathUtil.downloadTo(TextAndTotals.newBuilder(basePath2), photoInfo.description, sURL);
				
				this.publishProgress(++_currentCnt);
				
				// Cancellation is checked only after both files of an entry are done, so an entry
				// is never left half fetched.
				if(this.isCancelled())
        			return null;
			}
        	
        	AppUtils.getServerUrl(InstagramBookThemeMainActivity.this);
    	    
        	String fileName;
        	// Shadow images go to one shared shadow folder, not a per-theme one, and each file
        	// name carries the theme path.
        	String sURL = "https://app.photobook.example//download/snsbook/instagram/shadow/";
        	String path = StoragePaths.instagramPath + "shadow/";

        	PageRenderer.ensureDirectory(path);

        	// There is a cancel check before each shadow file. These three files add three steps,
        	// so 4 photo entries end at 11.
        	if(this.isCancelled()) return null;

        	fileName = CartAndText.append(TextAndTotals.newBuilder("big_hard_shadow"), _theme.path, ".png");
        	DownloadAndMeasure.download(path, fileName, PathUtil.join(sURL, fileName));
        	this.publishProgress(++_currentCnt);

        	if(this.isCancelled()) return null;

        	fileName = CartAndText.append(TextAndTotals.newBuilder("big_soft_shadow"), _theme.path, ".png");
        	DownloadAndMeasure.download(path, fileName, PathUtil.join(sURL, fileName));
        	this.publishProgress(++_currentCnt);

        	if(this.isCancelled()) return null;

        	fileName = CartAndText.append(CountTextFormatter.builderOf("instabook_paper_", 86, "_shadow_app"), _theme.path, ".png");
        	DownloadAndMeasure.download(path, fileName, PathUtil.join(sURL, fileName));
        	this.publishProgress(++_currentCnt);

        	// The flag is set only when the loop and all three shadow files finish without a
        	// cancel return.
        	_completed = true;
        	
        	return null;
        }
		
		@Override
		public void onProgressUpdate(Integer... values)
		{
			_progressBar.setProgress(values[0]);
		}

		@Override
		public void onPostExecute(Void result)
		{	
			// On success the theme is saved as downloaded: state 0, order 1. In the reload below,
			// the downloading flag is false because state was already set to 0, so the saved row
			// decides the state.
			if(_completed == true)
			{
				_theme.columns = 0;
                _theme.order = 1;

				InstagramBookDb db = new InstagramBookDb(InstagramBookThemeMainActivity.this);
				db.open();
				db.saveTheme(_theme);
                db.dbHelper.close();
				
				loadThemeStates();
				
				refreshList();

			}
			
			// This runs whether or not the task completed, keeping `_downCnt` in step with
			// `_downLoadTasks`.
			_downCnt--;
			_downLoadTasks.remove(this);
		}
		
		@Override
		public void onPreExecute()
		{
			_progressBar.setProgress(0);

			// The bar's maximum comes from the number of photo entries in the config, with 2 and 3
			// as the arguments.
			int goalCnt = ColorProfileUtil.sizeTimesOffset(_config.photos, 2, 3);
			
			_progressBar.setMax(goalCnt);
			
			// The count goes up on the UI thread before the background work starts, so a click
			// made right after this sees the download.
			_downCnt++;
		}
    }

    /**
     * Builds one row per entry of `_viewThemes`. Each row shows a preview image, a state-dependent
     * action button, a delete button and a detail button, and row positions are passed to the
     * click handlers through view tags.
     */
    public class ThemeAdapter extends BaseAdapter
    {
        public Context context;

        public ArrayList<ThemeInfo> _themes = new ArrayList<ThemeInfo>();

        public ImageLoader _loaderImpl = ImageLoader.getInstance();

        public LayoutInflater vi;

        public int _padding = 50;

        public DisplayOptions _tempDisplayOptions;

        public ThemeAdapter(Context context, ArrayList<ThemeInfo> cartArray)
        {
            this.context = context;

            _themes.clear();
            // After this the adapter reads the same list object the activity refills, not a copy.
            _themes = cartArray;

            vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Preview images are cached in memory and on disk, and the view keeps its old image
            // while a new one loads.
            DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
            builder.cacheOnDisk = true;
            builder.cacheInMemory = true;
            builder.imageScaleType = 5;
            builder.resetViewBeforeLoading = false;

            _tempDisplayOptions = builder.build();

            // This configures the shared ImageLoader singleton each time an adapter is built.
            // refreshList builds only one adapter per activity.
            ImageLoaderConfig.ImageLoaderConfigBuilder builder2 = new ImageLoaderConfig.ImageLoaderConfigBuilder(context.getApplicationContext());
            builder2.defaultDisplayOptions = _tempDisplayOptions;
            builder2.fileNameGenerator = new FileNameGenerator();
            builder2.cacheSize(104857600);
            ImageLoaderConfig config = builder2.build();
            _loaderImpl.init(config);

            // The dip-based padding replaces the default of 50 before any row is drawn.
            _padding = AppUtils.dipToPx(context, 40.0F);
        }

        public int getCount()
        {

            return _themes.size();
        }

        public Object getItem(int position)
        {

            return _themes.get(position);
        }

        public long getItemId(int position)
        {
            // Rows have no stable id, so the position is used.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Recycled rows keep their old tags and listeners. Every one is set again below so
                // that none of them points at a stale position.
                convertView = vi.inflate(R.layout.photobook_theme_main_item, null);
            }


			ThemeInfo theme = _themes.get(position);
            _selectedTheme = theme;

			TextView txtImgCnt = ((TextView)convertView.findViewById(R.id.txtImgCnt));
			txtImgCnt.setVisibility(View.GONE);
			((TextView)convertView.findViewById(R.id.txtTitle)).setText(theme.name);

			// 다운로드 완료(0) 또는 새 버전(1)일 때만 삭제 가능
			if (theme.columns == 0 || theme.columns == 1)
			{
				convertView.findViewById(R.id.theme_delete).setVisibility(View.VISIBLE);
			}
			else
			{
				convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);			
			}

			// The position and the row view are both stored on the delete button, so the shared
			// handler can find its theme and update that row.
			convertView.findViewById(R.id.theme_delete).setTag(position);
			convertView.findViewById(R.id.theme_delete).setTag(R.string.KEY_PARAM_2, convertView);
			convertView.findViewById(R.id.theme_delete).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					// The tag is turned into a string and parsed back, which recovers the integer
					// position stored above.
					int pos = Integer.parseInt("" + v.getTag());
					final ThemeInfo theme = _themes.get(pos);
					final View convertView = (View)v.getTag(R.string.KEY_PARAM_2);
					
					ConfirmDialog cDialog = new ConfirmDialog(InstagramBookThemeMainActivity.this, "테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)");
					cDialog.show();
					cDialog.setOnDismissListener(new OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ConfirmDialog dialog2 = (ConfirmDialog)dialog;
							if (dialog2.confirmed == true)
							{
								InstagramBookDb.InstagramBookDbHelper mOpenHelper = new InstagramBookDb.InstagramBookDbHelper(InstagramBookThemeMainActivity.this);
								SQLiteDatabase db = mOpenHelper.getWritableDatabase();
								// Deletes the saved row by theme id. With no saved row, the reload
								// below puts the theme back to state 3.
								db.delete("INSTAGRAMBOOK_THEME_INFO", ValueUtil.concatWithNumber("idx='", theme.id, "'"), null);
								mOpenHelper.close();
								
								((Button)convertView.findViewById(R.id.btnTheme)).setText("다운로드");
								((Button)convertView.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
								convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);
								
								loadThemeStates();
                        		refreshList();
							}
						}
					});
				}
			});

			Button btnTheme = ((Button)convertView.findViewById(R.id.btnTheme));

			// Each state chooses the button label and whether the progress layout is shown. State
			// 5 hides the button, so it cannot be clicked during a download.
			switch(theme.columns)
			{
			case 1:
				btnTheme.setText("업데이트");
				btnTheme.setVisibility(View.VISIBLE);
				btnTheme.setTextColor(Color.WHITE);
				convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
				break;
			case 0:
				btnTheme.setText("사용하기");
				btnTheme.setVisibility(View.VISIBLE);
				btnTheme.setTextColor(Color.WHITE);
				convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
				break;
			case 3: 
				btnTheme.setText("다운로드");
				btnTheme.setTextColor(Color.WHITE);
				btnTheme.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
				break;
			case 5:
				btnTheme.setVisibility(View.GONE);
				convertView.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				btnTheme.setText("다운로드 중");
			}			
							
			btnTheme.setTag(position);
			btnTheme.setTag(R.string.KEY_PARAM_1, (ProgressBar)convertView.findViewById(R.id.progressBar));
			btnTheme.setTag(R.string.KEY_PARAM_2, convertView);
			btnTheme.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int position = Integer.parseInt("" + v.getTag());
					ProgressBar progressBar = (ProgressBar) v.getTag(R.string.KEY_PARAM_1);
					View convertView = (View) v.getTag(R.string.KEY_PARAM_2);
					ThemeInfo theme = _themes.get(position);

					// For example, type "8x8", orientation "H" and path "abc" give "8x8^H^abc". If
					// no skin set matches, `_selectedConfig` stays null.
					String key = theme.type + "^" + _coverOrientation + "^" + theme.path;

					_selectedConfig = null;

					for (int i = 0; i < _configs.size(); i++)
					{
						if (key.equals(_configs.get(i).key))
						{
							_selectedConfig = _configs.get(i);
							break;
						}
					}

					// States 1 to 4 start a download when a config matches. The state is set to 5
					// before the check below, so a download click never also opens the theme.
					if(theme.columns > 0 && theme.columns < 5 && _selectedConfig != null)
					{				
						theme.columns = 5;
						
						convertView.findViewById(R.id.btnTheme).setVisibility(View.GONE);
						convertView.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
						
						ThemeDownloadTask newTask = new ThemeDownloadTask();					
						newTask._progressBar = progressBar;		
						newTask._theme = theme;
						newTask._config = _selectedConfig;
						newTask.execute();
						
						_downLoadTasks.add(newTask);
					}
					
					// State 0 opens the option screen. If a config lookup failed, it opens with a
					// null config.
					if (theme.columns == 0)
					{
						// Opening a theme with downloads running asks for confirmation. Confirming
						// cancels every download before this screen is closed.
						if(_downCnt > 0)
						{
							ConfirmDialog cDialog = new ConfirmDialog(context, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
							cDialog.show();
							cDialog.setOnDismissListener(new OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									ConfirmDialog dialog2 = (ConfirmDialog)dialog;
									if (dialog2.confirmed == true)
									{	
										cancelDownloads(InstagramBookThemeMainActivity.this);
										
										_selectedTheme = theme;

										// 수정할 사진 초기화.
										BookmarkStore.bookmarks.clear();

										Intent i = new Intent(InstagramBookThemeMainActivity.this, InstagramBookOptionSelectActivity.class);
										i.putExtra("themeInfo", _selectedTheme);
										i.putExtra("configInfo", _selectedConfig);
                                        i.putExtra("Cover", _coverType);

										startActivity(i);

										finish();
									}
								}

							});
						}
						else
						{
							_selectedTheme = theme;

							// 수정할 사진 초기화.
							BookmarkStore.bookmarks.clear();
							
							Intent i = new Intent(InstagramBookThemeMainActivity.this, InstagramBookOptionSelectActivity.class);
							i.putExtra("themeInfo", _selectedTheme);
							i.putExtra("configInfo", _selectedConfig);
                            i.putExtra("Cover", _coverType);

							startActivity(i);

							finish();
						}
					}
				}
			});
			
			ImageView imgView = ((ImageView) convertView.findViewById(R.id.imgTheme));
			
			String imgUrl;
			
			// The preview image depends on the cover: "H" orientation gets one image, the square
			// sizes 6x6, 8x8, 10x10 and 12x12 get another, and every other size gets a third. Each
			// is named after the theme path.
			if(_coverOrientation.equals("H"))
			{
				AppUtils.getServerUrl(InstagramBookThemeMainActivity.this);
				imgUrl = String.format("https://app.photobook.example//service/preview/img/top_8x6_insta_%s.jpg", theme.path);
			}
			else if(_paperSize.equals("6x6") || _paperSize.equals("8x8") || _paperSize.equals("10x10") || _paperSize.equals("12x12"))
			{
				AppUtils.getServerUrl(InstagramBookThemeMainActivity.this);
				imgUrl = String.format("https://app.photobook.example//service/preview/img/top_6x6_%s.jpg", theme.path);
			}
			else
			{
				AppUtils.getServerUrl(InstagramBookThemeMainActivity.this);
				imgUrl = String.format("https://app.photobook.example//service/preview/img/top_5x7_%s.jpg", theme.path);
			}

			_loaderImpl.displayImage(imgUrl, imgView, _tempDisplayOptions);

			// Side padding comes from the dip-based value set in the constructor.
			imgView.setAdjustViewBounds(true);
			imgView.setPadding(_padding, 0, _padding, 0);

            // 디자인 미리보기
			View btnDetail = MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.btnThemeDetail), convertView, R.id.btnThemeDetail);
			btnDetail.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int pos = Integer.parseInt("" + v.getTag());
					// The detail handler reads `_viewThemes`, which is the same list the adapter
					// holds.
					final ThemeInfo theme = _viewThemes.get(pos);

					_selectedTheme = theme;

					String key = theme.type + "^" + _coverOrientation + "^" + theme.path;

					_selectedConfig = null;

					for (int i = 0; i < _configs.size(); i++)
					{
						if (key.equals(_configs.get(i).key))
						{
							_selectedConfig = _configs.get(i);
							break;
						}
					}

					// 디자인 미리보기
					Intent intent = new Intent(InstagramBookThemeMainActivity.this, InstagramBookThemeDetailViewActivity.class);
                    intent.putExtra("Cover", _coverType);
                    intent.putExtra("themeInfo", _selectedTheme);
					intent.putExtra("configInfo", _selectedConfig);
					// Request code 10 routes the preview's result back to onActivityResult. There
					// the chosen theme is opened directly.
					InstagramBookThemeMainActivity.this.startActivityForResult(intent, 10);
					InstagramBookThemeMainActivity.this.overridePendingTransition(0, 0);
				}
			});

            return convertView;
        }
    }
	
	/**
	 * Static, and takes the activity explicitly so it can be called from the dialog handlers.
	 */
	public static void cancelDownloads(InstagramBookThemeMainActivity activity)
	{
		for(ThemeDownloadTask task : activity._downLoadTasks)
		{						
			if(task.isCancelled() == false)
			{
				// Cancelling with true lets a running download be interrupted. The task then stops
				// at its next cancel check.
				task.cancel(true);
			}
		}
	}
}
