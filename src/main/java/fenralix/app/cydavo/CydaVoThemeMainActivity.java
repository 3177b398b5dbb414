/*
 * Lets the user browse photo-book themes for one page size, download their layout files, and start
 * the photo flow with a downloaded theme. LoadThemesTask fills allThemes, themeConfigs and the two
 * version numbers in the background, then refreshThemeView merges the catalog with the rows saved
 * in CydaVoThemeDbAdapter and sortThemes orders the result into shownThemes, which ThemeAdapter
 * draws. Each row's stage lives in ReaderSettings.autoPlay: 0 download, 1 update, 2 use, 5
 * downloading. A download runs DownloadThemeTask, which saves the theme with stage 2 and refreshes
 * the list. Using a theme goes through request code 20 to image selection and then to the photo
 * setting screen; the detail screen returns through request code 10.
 */
package fenralix.app.cydavo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.NodeAndFile;

import app.cydavo.PackInfo;
import app.cydavo.PageData;
import app.cydavo.SkinItem;
import app.cydavo.CydaVoCatalog;

import app.network.MiscUtils;

import model.PageLayoutImages;
import app.model.ReaderSettings;
import app.model.BookmarkStore;

import app.cart.CydaVoThemeDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import app.background.ThemeSettingDialog;

import util.PathUtil;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CydaVoThemeMainActivity extends FenralixBaseActivity implements View.OnClickListener {
	public ListView themeListView;
	public ThemeAdapter themeAdapter;

	/**
	 * Static, so the value is shared by every instance; DownloadThemeTask appends the theme folder
	 * (fontName) and "/xml/" plus a tag to it for standard themes (volume 0).
	 */
	public static String baseUrl;
	/**
	 * Counterpart of baseUrl used when the theme's volume is not 0 and for config.xml when
	 * privateIc is 1.
	 */
	public static String baseIconUrl;
	public CydaVoCatalog themeLoader;

	/**
	 * A value of 1 also picks the catalog's iconThemes list, the icon config.xml URL, and hides
	 * the 5x5 tab.
	 */
	public int privateIc = 0;		// 0:표준, 1:특수
	public String coverType = "H";	// 표지타입
	/**
	 * Compared with ReaderSettings.encoding to choose which catalog and saved entries are shown,
	 * and decides the image count: 40 for "3x5", 16 otherwise.
	 */
	public String sizeType = "3x5";    // 페이지 사이즈. 3x5, 5x5
	/**
	 * update_version read from the remote config.xml, or 0 when it cannot be read; a saved theme
	 * whose margin is below it falls back to stage 0.
	 */
	public int configVersion = 0;
	/**
	 * Catalog updateVersion; a saved theme whose lineSpacing is below it falls back to stage 0.
	 */
	public int themeVersion = 0;

	/**
	 * Catalog entries for the current privateIc; autoPlay and scrollSpeed on these objects are
	 * overwritten on every refresh.
	 */
	public ArrayList<ReaderSettings> allThemes = new ArrayList<ReaderSettings>();
	public ArrayList<ReaderSettings> downloadedThemes = new ArrayList<ReaderSettings>();
	public ArrayList<ReaderSettings> unsortedThemes = new ArrayList<ReaderSettings>();
	/**
	 * The list ThemeAdapter reads; it is reassigned rather than copied, so it can be the same
	 * object as unsortedThemes or downloadedThemes.
	 */
	public ArrayList<ReaderSettings> shownThemes = new ArrayList<ReaderSettings>();
	/**
	 * Layout packs looked up by name with the key encoding^lastBookPath^fontName of a theme.
	 */
	public ArrayList<PackInfo> themeConfigs = new ArrayList<PackInfo>();

	public PackInfo selectedConfig = new PackInfo();
	public ReaderSettings selectedTheme = new ReaderSettings();

	/**
	 * Each download started from a row is appended here.
	 */
	public ArrayList<DownloadThemeTask> downloadTasks = new ArrayList<DownloadThemeTask>();

	/**
	 * sortByOrder true sorts by brightness, false by layoutMode; sortByName true limits the list
	 * to saved themes.
	 */
	public boolean
			sortByOrder = true,
			sortByName = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//layout of theme select activity
		setContentView(R.layout.cydavo_theme_main);

		AppUtils.getServerUrl(this);
		baseUrl = "https://files.photobook.example//download/cydavo/";
		AppUtils.getServerUrl(this);
		baseIconUrl = "https://files.photobook.example//download/cydavo_ic/";

		Intent intent = getIntent();
		// Defaults to 0, the standard set, when the caller passes no extra.
		privateIc = intent.getIntExtra("PRIVATE_IC", 0);

		String ct = intent.getStringExtra("PACK_COVER_TYPE");
		if (ct == null) {
			ct = "H";
		}
		this.coverType = ct;

		themeListView = findViewById(R.id.layoutList);
		findViewById(R.id.btnTabPolaroid).setOnClickListener(this);
		findViewById(R.id.btnTabSquare).setOnClickListener(this);
		
		if (privateIc == 1) {
			findViewById(R.id.btnTabSquare).setVisibility(View.GONE);    // 특수 아이콘은 5x5 지원 안한다.!
		}
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btn_setting).setOnClickListener(this);

		// First load; onResume may queue another through reloadHandler while allThemes is still
		// empty.
		LoadThemesTask itask = new LoadThemesTask();
		itask.execute();
	}

	/**
	 * Rebuilds shownThemes from the themes saved in the database, with their stored stage copied
	 * onto the matching catalog entries, except for a theme that is downloading (stage 5). As in
	 * refreshThemeView, a catalog version (fontSize) above the stored one gives stage 1, and a saved
	 * theme whose recorded theme version (lineSpacing) or config version (margin) is lower than the
	 * current one drops back to stage 0, so it has to be downloaded again. When isOrderByName is
	 * true only downloaded themes are shown; otherwise the full list built by refreshThemeView is
	 * used.
	 */
	public final void sortThemes(boolean isOrderByOrder, boolean isOrderByName) {

		// 다운로드 받은 테마 가져오기 - db table에서 가져오기
		CydaVoThemeDbAdapter dbAdapter = new CydaVoThemeDbAdapter(CydaVoThemeMainActivity.this);
		// The adapter is opened and its database closed again within this method, so no connection
		// outlives the call.
		dbAdapter.open();
		ArrayList<ReaderSettings> imsiThemes = new ArrayList<ReaderSettings>();
		imsiThemes = dbAdapter.getThemes(this.privateIc, this.coverType); // 0:standard, 1;private
		dbAdapter.database.close();

		// Cleared and refilled in place, so any list that aliases downloadedThemes changes too.
		this.downloadedThemes.clear();
		for (ReaderSettings rs1 : imsiThemes) {
			// Only saved rows and catalog entries of the current size take part; matching is by
			// layoutMode and stops at the first catalog hit.
			if (rs1.encoding.equals(sizeType)) {
				for (ReaderSettings rs2 : allThemes) {
					if (rs2.encoding.equals(sizeType)) {
						if (rs1.layoutMode == rs2.layoutMode) {
							rs2.scrollSpeed = rs1.scrollSpeed;
							// Checks run in order and the last one that fires wins, so a version
							// drop to 0 overrides an update flag of 1. Example: catalog fontSize 3
							// over saved 2 gives 1, then themeVersion 5 over saved lineSpacing 4
							// gives 0.
							if (rs2.autoPlay != 5) { // 다운로드 중이면 그대로
								rs2.autoPlay = rs1.autoPlay;
								if (rs2.fontSize > rs1.fontSize) {
									rs2.autoPlay = 1; // 업데이트 필요
								}
								if (this.themeVersion > rs1.lineSpacing) {
									rs2.autoPlay = 0; // 업데이트 필요
								}
								if (this.configVersion > rs1.margin) {
									rs2.autoPlay = 0;
								}
							}
							// The catalog object itself is added, so stage changes made later on
							// it show in every list that holds it.
							this.downloadedThemes.add(rs2);
							break;
						}
					}
				}
			}
		}

		// No copy is made: the sort below reorders downloadedThemes or unsortedThemes in place.
		this.shownThemes = isOrderByName ? this.downloadedThemes : this.unsortedThemes;
		if (isOrderByOrder) { // order
	        int min;
	        int minIndex;
	        // Selection sort, ascending by brightness: brightness 3, 1, 2 becomes 1, 3, 2 after i
	        // = 0 and 1, 2, 3 after i = 1. Equal keys may change their relative order.
	        for (int i = 0; i < shownThemes.size(); i++) {
	            min = shownThemes.get(i).brightness;
	            minIndex = i;
	            for (int j = i + 1; j < shownThemes.size(); j++) {
	                if (min > shownThemes.get(j).brightness) {
	                    min = shownThemes.get(j).brightness;
	                    minIndex = j;
	                }
	            }
	
	            ReaderSettings temp1 = shownThemes.get(i);
	            ReaderSettings temp2 = shownThemes.get(minIndex);
	
	            shownThemes.set(i, temp2);
	            shownThemes.set(minIndex, temp1);
	        }
		} else { // ABC
	        int min;
	        int minIndex;
	        // Same selection sort keyed on layoutMode instead of brightness.
	        for (int i = 0; i < shownThemes.size(); i++) {
	            min = shownThemes.get(i).layoutMode;
	            minIndex = i;
	            for (int j = i + 1; j < shownThemes.size(); j++) {
	                if (min > shownThemes.get(j).layoutMode) {
	                    min = shownThemes.get(j).layoutMode;
	                    minIndex = j;
	                }
	            }
	
	            ReaderSettings temp1 = shownThemes.get(i);
	            ReaderSettings temp2 = shownThemes.get(minIndex);
	
	            shownThemes.set(i, temp2);
	            shownThemes.set(minIndex, temp1);
	        }			
		}
	}
	
	/**
	 * Restyles the size tabs, rebuilds the unsorted list for sizeType from allThemes and the saved
	 * rows, sorts it, and binds or notifies the list adapter.
	 */
	public final void refreshThemeView() {
		//button around
		((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setClickable(true);
		((RelativeLayout) findViewById(R.id.btnTabSquare)).setClickable(true);
		((TextView) findViewById(R.id.txtTabPolaroid)).setTextColor(Color.parseColor("#313431"));
		((TextView) findViewById(R.id.txtTabSquare)).setTextColor(Color.parseColor("#313431"));

		// The active tab is made unclickable and highlighted, so tapping it again does nothing.
		if (sizeType.equals("3x5")) {
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setClickable(false);
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setBackgroundResource(R.drawable.tab_btn);
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setBackgroundResource(R.drawable.tab_btn_h);
			((TextView) findViewById(R.id.txtTabPolaroid)).setTextColor(Color.parseColor("#ff5014"));
		} else if (sizeType.equals("5x5")) {
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setClickable(false);
			((RelativeLayout) findViewById(R.id.btnTabSquare)).setBackgroundResource(R.drawable.tab_btn);
			((RelativeLayout) findViewById(R.id.btnTabPolaroid)).setBackgroundResource(R.drawable.tab_btn_h);
			((TextView) findViewById(R.id.txtTabSquare)).setTextColor(Color.parseColor("#ff5014"));
		}
		
		// 다운로드 받은 테마 가져오기 - db table에서 가져오기
		CydaVoThemeDbAdapter dbAdapter = new CydaVoThemeDbAdapter(CydaVoThemeMainActivity.this);
		dbAdapter.open();
		// Reassigns downloadedThemes to a new list from the database; the previous list object may
		// still be shownThemes and is cleared on the next line.
		downloadedThemes = dbAdapter.getThemes(this.privateIc, this.coverType); // 0:standard, 1;private
		dbAdapter.database.close();

		shownThemes.clear();

		AppUtils.getPrefInt(this, "photopac_updated_theme_info_version"); // 테마 업데이트 리스트
		AppUtils.getPrefInt(this, "cydavo_updated_config_xml_version");

		// Every catalog entry starts at stage 0 with scrollSpeed 0 and takes the saved values only
		// when a saved row of the same size and layoutMode exists.
		for (ReaderSettings rs1 : allThemes) {
			// Applies to all catalog entries, including those of the other size and any whose
			// download is still running.
			rs1.autoPlay = 0;
			rs1.scrollSpeed = 0;
			if (sizeType.equals(rs1.encoding)) {
				for (ReaderSettings rs2 : downloadedThemes) {
					if (rs1.layoutMode == rs2.layoutMode) {
						if (rs2.encoding.equals(sizeType)) {
							rs1.scrollSpeed = rs2.scrollSpeed;
							rs1.autoPlay = rs2.autoPlay;
							if (rs1.fontSize > rs2.fontSize) { // 업데이트가 필요한 경우
								rs1.autoPlay = 1; // 업데이트 필요
							}
							
							if (this.themeVersion > rs2.lineSpacing) { // 업데이트가 필요한 경우
								rs1.autoPlay = 0; // 업데이트 필요
							}
							
							if (this.configVersion > rs2.margin) { // 업데이트가 필요한 경우
								rs1.autoPlay = 0; // 업데이트 필요
							}
							
							break;
						}
					}					
				}
				// Each entry of the current size is shown whether or not it was saved.
				shownThemes.add(rs1);
			}
		}
		
		// unsortedThemes and shownThemes become the same list object, which sortThemes then sorts
		// in place.
		this.unsortedThemes = shownThemes;
		sortThemes(sortByOrder, sortByName);

		// The adapter is created once; later refreshes only notify it because it reads shownThemes
		// directly.
		if (this.themeAdapter == null) {
			this.themeAdapter = new ThemeAdapter(this);
			this.themeListView.setAdapter(this.themeAdapter);
		} else {
			this.themeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Runs for every result, including cancelled ones, so stages updated on other screens
		// appear at once.
		refreshThemeView();

		if (resultCode != RESULT_OK)
			return;
		// Request 10 comes back from the detail screen, 20 from image selection.
		if (requestCode == 10) {
			selectedTheme = (ReaderSettings) intent.getSerializableExtra("theme");
			selectedConfig = (PackInfo) intent.getSerializableExtra("config");

			// The config passed back is replaced by the one found in themeConfigs under this key;
			// it ends up null when no name matches.
			String key = selectedTheme.encoding + "^" + selectedTheme.lastBookPath + "^" + selectedTheme.fontName;
			selectedConfig = null;
			for (int i = 0; i < themeConfigs.size(); i++) {
				if (key.equals(themeConfigs.get(i).name)) {
					selectedConfig = themeConfigs.get(i);
					break;
				}
			}

			// Example: "5x5" with a cover-enabled config asks for 16 + 1 = 17 images; "3x5"
			// without a cover asks for 40.
			int imgCount = 0;
			if (sizeType.equals("3x5")) {
				imgCount = 40;
			} else {
				imgCount = 16;
			}
			if (this.selectedConfig != null) {
				if (this.selectedConfig.cover.enabled) {
					imgCount++;
				}
			}
			
			// Cleared before each image selection starts.
			BookmarkStore.bookmarks.clear();

			Intent selectImageIntent = new Intent(this, CydaVoSelectImageActivity.class);
			selectImageIntent.putExtra("IMG_COUNT", imgCount);
			selectImageIntent.putExtra("CHANGE_PHOTO", false);
			selectImageIntent.putExtra("MIN_WIDTH", AppUtils.scaleWidth(sizeType, 100));
			selectImageIntent.putExtra("MIN_HEIGHT", AppUtils.scaleHeight(sizeType, 100));
			selectImageIntent.putExtra("SEL_CONFIG", selectedConfig);
			selectImageIntent.putExtra("SEL_THEME", selectedTheme);
			startActivityForResult(selectImageIntent, 20);
		} else if (requestCode == 20) {
			// After images are chosen, the setting screen takes over and this activity finishes,
			// so the user does not return to the theme list.
			Intent settingIntent = new Intent(this, CydaVoPhotoSettingActivity.class);
			settingIntent.putExtra("SEL_COVER", this.coverType);
			settingIntent.putExtra("SEL_SIZE", this.sizeType);
			settingIntent.putExtra("SEL_CONFIG", this.selectedConfig);
			settingIntent.putExtra("SEL_THEME", this.selectedTheme);

			startActivity(settingIntent);

			CydaVoThemeMainActivity.this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes without waiting for running downloads.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		// Switching size only changes sizeType and rebuilds the list; no network request is made.
		case R.id.btnTabPolaroid:
			if (sizeType == "3x5") return;
			sizeType = "3x5";
			refreshThemeView();
			break;
		case R.id.btnTabSquare:
			if (sizeType == "5x5") return;
			sizeType = "5x5";
			refreshThemeView();
			break;
		// The dialog starts from the current sort flags and writes its choices back when
		// dismissed.
		case R.id.btn_setting:
			ThemeSettingDialog set = new ThemeSettingDialog(this);
			set.hotSelected = this.sortByOrder;
			set.onlyDownload = this.sortByName;
			set.show();
			
			// Only re-sorts the existing lists; stages still come from the database through
			// sortThemes.
			set.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface view) {
					ThemeSettingDialog set2 = (ThemeSettingDialog) view;
					sortByOrder = set2.hotSelected; // true: bright, false:abc.
					sortByName = set2.onlyDownload; // true: DN, false: All
					sortThemes(sortByOrder, sortByName);
			
					runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							if (themeAdapter == null) {
								themeAdapter = new ThemeAdapter(CydaVoThemeMainActivity.this);
								themeListView.setAdapter(themeAdapter);
							} else {
								themeAdapter.notifyDataSetChanged();
							}							
						}
					});
				}
			});

			break;			
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty catalog, such as after a failed load, triggers another load on each resume.
		if (allThemes.size() == 0) {
			reloadHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Retries every 100 ms until the default display reports a width above 0, then starts
	 * LoadThemesTask.
	 */
	public Handler reloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (CydaVoThemeMainActivity.this.getWindowManager().getDefaultDisplay().getWidth() > 0) {
				// Drops any still queued retry so only one load starts from this message.
				reloadHandler.removeMessages(0);
				LoadThemesTask itask = new LoadThemesTask();
				itask.execute();
			} else {
				reloadHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	public class LoadThemesTask extends AsyncTask<Void,Void,Void> {

		public LoadingDialog progressDialog;

		@Override
		public Void doInBackground(Void... params) {
			// Runs on a worker thread; the fields written here are read in onPostExecute on the
			// main thread.
			themeLoader = new CydaVoCatalog(CydaVoThemeMainActivity.this, coverType);

			themeVersion = themeLoader.updateVersion;

			// allThemes is replaced, not merged, so any stages set on the old objects are lost
			// until refreshThemeView reads the database again.
			allThemes = (privateIc == 1) ? themeLoader.iconThemes : themeLoader.themes;
			themeConfigs = themeLoader.listSkinSets(privateIc, coverType, CydaVoThemeMainActivity.this);

			AppUtils.getServerUrl(CydaVoThemeMainActivity.this);
			AppUtils.getServerUrl(CydaVoThemeMainActivity.this);

			String versionUrl;
			InputStream in = null;
			int version = 0;

			// A null stream, a missing update_version element or an I/O or parser error leaves
			// version at 0.
			try {
				if (privateIc == 1) versionUrl = baseIconUrl + "config.xml";
				else versionUrl = baseUrl + "config.xml";

				in = AppUtils.openUrlStream(versionUrl);
				if (in != null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(in);
					Element docElem = doc.getDocumentElement();
					NodeList nl = docElem.getChildNodes();

					// Only direct children of the root element are scanned, and the first
					// update_version element wins.
					for (int i = 0; i < nl.getLength(); i++) {
						if (nl.item(i).getNodeType() == Element.ELEMENT_NODE) {
							if (nl.item(i).getNodeName().equals("update_version")) {
								version = Integer.parseInt(nl.item(i).getTextContent());
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// With 0 here, the check configVersion > margin cannot push back a saved theme whose
			// margin is 0 or more.
			configVersion = version;

			return null;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(CydaVoThemeMainActivity.this);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result) {
			// The dialog shown in onPreExecute is dismissed before the result is checked.
			progressDialog.dismiss();

			// A null or empty catalog counts as a failed load and shows a toast instead of the
			// list.
			Boolean isSuccess = (allThemes == null || allThemes.size() == 0) ? false : true;
			if(!isSuccess) {
				Toast.makeText(CydaVoThemeMainActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요." , Toast.LENGTH_SHORT).show();
			} else {
				refreshThemeView();
			}
		}

	}

	/**
	 * Downloads a theme's cover, thumbnail and page XML files, then the background and icon images
	 * those pages name, and on success saves the theme as stage 2.
	 */
	public class DownloadThemeTask extends AsyncTask<Void,Integer,Void> {

		/**
		 * theme, config and progressBar must be set before execute, because onPreExecute and
		 * doInBackground read them at once.
		 */
		public ReaderSettings theme;
		public PackInfo config;
		public ProgressBar progressBar;
		public int progressCount = 0;
		/**
		 * Stays false when the task returns early after cancellation, so no database row is
		 * written.
		 */
		public boolean finished = false;

		@Override
		public Void doInBackground(Void... params) {
			String url = "";

			// All four folders are ensured, whichever set this theme uses.
			PageRenderer.ensureDirectory(StoragePaths.cydavoPath);
			PageRenderer.ensureDirectory(StoragePaths.cydavoIconPath);
			PageRenderer.ensureDirectory(StoragePaths.cydavoXmlPath);
			PageRenderer.ensureDirectory(StoragePaths.cydavoIconXmlPath);

			// An empty cover tag skips the cover download and its two progress steps.
			if (!config.cover.tag.equals("")) {
				// 표지 xml 다운로드
				if (theme.volume == 0) {
					url = baseUrl + theme.fontName + "/xml/" + config.cover.tag;
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.cydavoXmlPath), config.cover.tag, url);
				} else {
					url = baseIconUrl + theme.fontName + "/xml/" + config.cover.tag; // special 일 경우의 url다름
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.cydavoIconXmlPath), config.cover.tag, url);
				}
				// Each file adds two steps, matching the doubling in onPreExecute.
				progressCount++;
				publishProgress(progressCount);
				progressCount++;
				publishProgress(progressCount);
			}

			if (!config.thumbnail.tag.equals("")) {
				// 썸네일 xml 다운로드
				if (theme.volume == 0) {
					url = baseUrl + theme.fontName + "/xml/" + config.thumbnail.tag;
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.cydavoXmlPath), config.thumbnail.tag, url);
				} else {
					url = baseIconUrl + theme.fontName + "/xml/" + config.thumbnail.tag; // special 일 경우의 url다름
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.cydavoIconXmlPath), config.thumbnail.tag, url);
				}
				progressCount++;
				publishProgress(progressCount);
				progressCount++;
				publishProgress(progressCount);
			}

			// volume 0 picks the standard URL and XML folder; any other value picks the icon ones.
			for (SkinItem item : config.items) {
				// 페이지 xml 다운로드
				if (theme.volume == 0) {
					url = baseUrl + theme.fontName + "/xml/" + item.tag;
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.cydavoXmlPath), item.tag, url);
				} else {
					url = baseIconUrl + theme.fontName + "/xml/" + item.tag; // special 일 경우의 url다름
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.cydavoIconXmlPath), item.tag, url);
				}
				progressCount++;
				publishProgress(progressCount);
				progressCount++;
				publishProgress(progressCount);

				// Cancellation is checked only after each page XML, not during the image loop
				// below.
				if (isCancelled()) {
					return null;
				}
			}

			// Second pass over the same pages, fetching the images each page XML names.
			for (SkinItem item: config.items) {
				// 추가: 페이지의 background, icon images 다운로드
				String baseUrl_;
				if (theme.volume == 0) {
					AppUtils.getServerUrl(CydaVoThemeMainActivity.this);
					baseUrl_ = "https://files.photobook.example//download/cydavo/";
				} else {
					AppUtils.getServerUrl(CydaVoThemeMainActivity.this);
					baseUrl_ = "https://files.photobook.example//download/cydavo_ic/";
				}

				// The path this XML was saved to in the first pass: folder plus tag.
				String localPath = (theme.volume == 0 ? StoragePaths.cydavoXmlPath + item.tag : StoragePaths.cydavoIconXmlPath + item.tag);

				// A page XML that is not found at the local path is fetched again, because
				// PageLayoutImages parses it from that path on the next line.
				if (localPath != null && !NodeAndFile.exists(localPath)) {
					url = baseUrl_ + theme.fontName + "/xml/" + item.tag; // special 일 경우의 url다름
					AppUtils.downloadFile(url, localPath);
				}

				// Parsed from the local file, so the backgrounds and icons come from the copy just
				// stored.
				PageLayoutImages pageLt = new PageLayoutImages(localPath);

				/* Template Background Images */
				for (PageLayoutImages.BackgroundEntry bgInfo : pageLt.backgrounds) {
					String filename = bgInfo.fileName;
					String dest = bgInfo.getLocalPath();
					if (!AppUtils.isNullOrEmpty(dest)) {
						// Example: fontName "spring" and filename "bg1.jpg" give baseUrl_ +
						// "spring/background/bg1.jpg".
						String relPath = String.format("%s%s%s%s", baseUrl_, theme.fontName, "/background/", filename);
						AppUtils.downloadFile(relPath, dest);
					}
				}
				/* Template icon entry에 대한 데이터 다운로드  */
				for (PageLayoutImages.IconEntry icon : pageLt.icons) {
					String name = icon.fileName;
					String dest = icon.getLocalPath();
					if (!AppUtils.isNullOrEmpty(dest)) {
						// Unlike backgrounds, the icon URL has no fontName segment: baseUrl_ +
						// "/icon/" + name.
						String relPath = String.format("%s%s%s", baseUrl_, "/icon/", name);
						AppUtils.downloadFile(relPath, dest);
					}
				}
			}

			// Set only after both passes finish.
			finished = true;

			return null;
		}

		@Override
		public void onPreExecute() {
			progressBar.setProgress(0);
			// Example: 10 pages and a non-empty thumbnail tag give (10 + 2) * 2 = 24; an empty
			// thumbnail tag gives (10 + 1) * 2 = 22.
			int max = (config.thumbnail.tag.equals("") ? config.items.size() + 1 : config.items.size() + 2);
			max *= 2; // 다운로드 하고, 파일 저장하고
			progressBar.setMax(max);
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		@Override
		public void onPostExecute(Void result) {
			// The stored theme records the versions of this load, so later refreshes compare
			// future versions against these.
			if (finished) {
				theme.autoPlay = 2;
				theme.scrollSpeed = 1;
				// volume then follows the set the theme was downloaded from, which picks the URLs
				// and folders in later downloads.
				theme.volume = privateIc;
				theme.lineSpacing = themeVersion;
				theme.margin = configVersion;

				CydaVoThemeDbAdapter dbAdapter = new CydaVoThemeDbAdapter(CydaVoThemeMainActivity.this);
				dbAdapter.open();
				dbAdapter.saveTheme(theme);
				dbAdapter.database.close();

				refreshThemeView();
			}
		}
	}

	/**
	 * Binds shownThemes to rows and routes each row's button to a download, to image selection, or
	 * to the detail screen.
	 */
	public class ThemeAdapter extends BaseAdapter {
		public Context context;
		public LayoutInflater inflater;
		/**
		 * One shared loader instance; each new adapter calls init on it with the configuration
		 * built below.
		 */
		public ad.SharedImageLoader imageLoader = ad.SharedImageLoader.getInstance();
		public ad.DisplayImageOptions displayOptions;

		/**
		 * Left and right padding in pixels for the thumbnail; top and bottom use 10.
		 */
		public int thumbPadding = 50;

		public ThemeAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ad.DisplayImageOptions.Builder displayBuilder = new ad.DisplayImageOptions.Builder();
			displayBuilder.cacheOnDisk = true;
			displayBuilder.cacheInMemory = true;
			displayBuilder.retryCount = 5;
			displayBuilder.resetViewBeforeLoading = false;
			displayOptions = displayBuilder.build();

			ad.ImageLoaderConfiguration.Builder configBuilder = new ad.ImageLoaderConfiguration.Builder(context.getApplicationContext());
			configBuilder.defaultDisplayImageOptions = displayOptions;
			configBuilder.diskCacheFileNameGenerator = new zc.HashCodeFileNameGenerator();
			// Disk cache size of 100 * 1024 * 1024 bytes, that is 100 MB.
			configBuilder.diskCacheSize(100 * 1024 * 1024);

			ad.ImageLoaderConfiguration config = configBuilder.build();
			imageLoader.init(config);
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			// Recycled rows keep their old views, so every visible field below is reset for the
			// new position.
			if (view == null) {
				view = inflater.inflate(R.layout.photobook_theme_main_item, null);
			}

			ReaderSettings thumb = shownThemes.get(pos);
			((TextView) view.findViewById(R.id.txtImgCnt)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.txtTitle)).setText(thumb.theme);

			Button buy = view.findViewById(R.id.btnTheme);
			// Stages other than 0, 1, 2 and 5 leave the button as the recycled row had it.
			int stage = thumb.autoPlay;

			if (stage == 2) {	// 사용하기
				buy.setText("사용하기");
				buy.setVisibility(View.VISIBLE);
				buy.setTextColor(Color.WHITE);
				view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

			} else if (stage == 1) {	// 업데이트
				buy.setText("업데이트");
				buy.setVisibility(View.VISIBLE);
				buy.setTextColor(Color.WHITE);
				view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

			} else if (stage == 0) {	// 다운로드
				buy.setText("다운로드");
				buy.setTextColor(Color.WHITE);
				buy.setVisibility(View.VISIBLE);
				view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

			} else if (stage == 5) { // 다운로드 중
				buy.setVisibility(View.GONE);
				view.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				buy.setText("다운로드 중");
			}

			// Position, progress bar and row view are stored on the button so the listener reads
			// the current row, not the one captured when the listener was made.
			buy.setTag(pos);
			buy.setTag(R.string.KEY_PARAM_1, view.findViewById(R.id.progressBar)); // progress
			buy.setTag(R.string.KEY_PARAM_2, view); // parent

			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int curPos = (Integer) v.getTag();
					ProgressBar pg = (ProgressBar) v.getTag(R.string.KEY_PARAM_1);
					View parent = (View) v.getTag(R.string.KEY_PARAM_2);
					ReaderSettings curSelTheme = shownThemes.get(curPos);
					int installStage = curSelTheme.autoPlay; // installStage -> theme: autoPlay(0:구매전, 1:업데이트, 2:다운받음, 5:다운중)

					// 다운로드 클릭하였을 경우
					if (installStage == 2 || installStage >= 5) {
						// do nothing.
					} else {
						// Marked as downloading before the lookup so a second tap is ignored by
						// the check above.
						curSelTheme.autoPlay = 5;
						parent.findViewById(R.id.btnTheme).setVisibility(View.GONE);
						parent.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

						String key = curSelTheme.encoding + "^" + curSelTheme.lastBookPath + "^" + curSelTheme.fontName;
						selectedConfig = null;
						for (int i = 0; i < themeConfigs.size(); i++) {
							if (key.equals(themeConfigs.get(i).name)) {
								selectedConfig = themeConfigs.get(i);
								break;
							}
						}

						// Without a matching config the previous stage and button are restored and
						// nothing is downloaded.
						if (selectedConfig == null) {
							curSelTheme.autoPlay = installStage;
							parent.findViewById(R.id.btnTheme).setVisibility(View.VISIBLE);
							parent.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
							return;
						}

						// Stage 1 also lands here, so an update re-downloads all files of the
						// theme.
						DownloadThemeTask dtt = new DownloadThemeTask();
						dtt.progressBar = pg;
						dtt.theme = curSelTheme;
						dtt.config = selectedConfig;
						dtt.execute();
						// Each started task is appended; no task is cancelled from this screen.
						downloadTasks.add(dtt);
					}

					// Reached only when the stage was already 2 on tap, since a download just
					// started leaves it at 5.
					if (curSelTheme.autoPlay == 2) { // 다운로드 받은 후 상태
						String key = curSelTheme.encoding + "^" + curSelTheme.lastBookPath + "^" + curSelTheme.fontName;
						selectedConfig = null;
						for (int i = 0; i < themeConfigs.size(); i++) {
							if (key.equals(themeConfigs.get(i).name)) {
								selectedConfig = themeConfigs.get(i);
								break;
							}
						}
						if (selectedConfig == null) {
							return;
						}
						selectedTheme = curSelTheme;

						// Same count as for request code 10: 40 or 16, plus one for an enabled
						// cover.
						int imgCount = 0;
						if (sizeType.equals("3x5")) {
							imgCount = 40;
						} else {
							imgCount = 16;
						}
						if (selectedConfig.cover.enabled) {
							imgCount++;
						}
						BookmarkStore.bookmarks.clear();

						Intent intent = new Intent(CydaVoThemeMainActivity.this, CydaVoSelectImageActivity.class);
						intent.putExtra("IMG_COUNT", imgCount);
						intent.putExtra("CHANGE_PHOTO", false);
						intent.putExtra("SEL_THEME", selectedTheme);
						intent.putExtra("MIN_WIDTH", AppUtils.scaleWidth(sizeType, 100));
						intent.putExtra("MIN_HEIGHT", AppUtils.scaleHeight(sizeType, 100));
						intent.putExtra("SEL_CONFIG", selectedConfig);

						// The result comes back to onActivityResult with code 20.
						startActivityForResult(intent, 20);
					}
				}
			});

			// The first entry of pageOrder serves as the row thumbnail URL.
			String url = thumb.pageOrder[0];
			ImageView imgLibThumb = view.findViewById(R.id.imgTheme);
			imageLoader.displayImage(url, imgLibThumb, displayOptions);
			imgLibThumb.setAdjustViewBounds(true);
			imgLibThumb.setPadding(thumbPadding, 10, thumbPadding, 10);

			// 상세 메뉴로 이동
			View v = view.findViewById(R.id.btnThemeDetail);
			// The click handler below reads the row position from this view's tag.
			v = MiscUtils.tagAndFindView(pos, v, view, R.id.btnThemeDetail);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null selectedConfig is passed on unchanged when no pack matches the key.
					int curPos = (Integer) view.getTag();
					ReaderSettings curSelTheme2 = shownThemes.get(curPos);
					String key = curSelTheme2.encoding + "^" + curSelTheme2.lastBookPath + "^" + curSelTheme2.fontName;
					selectedConfig = null;
					for (int i = 0; i < themeConfigs.size(); i++) {
						if (key.equals(themeConfigs.get(i).name)) {
							selectedConfig = themeConfigs.get(i);
							break;
						}
					}
					selectedTheme = curSelTheme2;

					Intent detailInfoIntent = new Intent(CydaVoThemeMainActivity.this, CydaVoDetailViewActivity.class);
					detailInfoIntent.putExtra("themeInfo", selectedTheme);
					detailInfoIntent.putExtra("configInfo", selectedConfig);
					detailInfoIntent.putExtra("themeIdx", curPos);

					// The detail screen answers with request code 10, which can go straight on to
					// image selection.
					startActivityForResult(detailInfoIntent, 10);
					// Passing 0 for both animations opens the detail screen with no transition.
					overridePendingTransition(0, 0);
				}
			});

			return view;
		}

		/**
		 * Reads shownThemes live, so reassigning that field needs notifyDataSetChanged to take
		 * effect.
		 */
		@Override
		public int getCount() {
			return shownThemes.size();
		}

		@Override
		public Object getItem(int pos) {
			return shownThemes.get(pos);
		}

		/**
		 * The position doubles as the id, so ids change when the list is re-sorted.
		 */
		@Override
		public long getItemId(int pos) {
			return pos;
		}
	}
}
