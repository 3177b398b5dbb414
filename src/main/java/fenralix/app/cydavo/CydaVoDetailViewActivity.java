/*
 * Shows the details of one pack passed in through the intent as a ReaderSettings, and lets the
 * user download it or, once it is downloaded, pick it and return it to the caller. onCreate reads
 * the extras, labels the main button from themeInfo.autoPlay and starts ProductInfoTask, which
 * fetches product JSON and fills the text and preview images, and ThemeListTask, which fills
 * configList. A button click either returns the theme and config, or finds the PackInfo in
 * configList whose name matches the theme and runs DownloadTask. DownloadTask fetches the page XML
 * and the images each page uses, then saves the theme as downloaded. themeInfo, configInfo and
 * configList are shared by the tasks and the click handler, so a download can only start after
 * ThemeListTask has filled configList.
 */
package fenralix.app.cydavo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.NodeAndFile;

import app.cart.CydaVoThemeDbAdapter;

import util.PathUtil;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.io.IOException;
import java.util.ArrayList;

import model.PageLayoutImages;
import app.model.ReaderSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.cydavo.PackInfo;
import app.cydavo.PageData;
import app.cydavo.SkinItem;
import app.cydavo.CydaVoCatalog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.upload.LoadingDialog;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class CydaVoDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {

	ArrayList<ReaderSettings> themeList = new ArrayList<ReaderSettings>();
	/**
	 * Pack being shown. autoPlay picks the button state. encoding, lastBookPath and fontName build
	 * the skin set name, and volume chooses between the two request types, server folders and
	 * storage folders.
	 */
	public ReaderSettings themeInfo;
	/**
	 * Starts as the intent extra. Each download click replaces it with the matching configList
	 * entry, or null when none matches. It is the config returned to the caller when the pack is
	 * picked.
	 */
	public PackInfo configInfo;
	/**
	 * Empty until ThemeListTask replaces it from its background thread, so clicks made before then
	 * find no match.
	 */
	public ArrayList<PackInfo> configList = new ArrayList<PackInfo>();
	public CydaVoCatalog themeLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cydavo_packdetail);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,0);
			}
		});
		// Missing extras leave these null. A null themeInfo ends the screen below before any task
		// can read it.
		themeInfo = (ReaderSettings) getIntent().getSerializableExtra(
				"themeInfo");
		configInfo = (PackInfo) getIntent().getSerializableExtra(
				"configInfo");
		getIntent().getIntExtra("themeIdx", -1);

		if (themeInfo == null) {
			finish();
			overridePendingTransition(0, 0); 
		} else {
			// btnTheme and layoutDownload share this activity's onClick, while btnBack got its own
			// listener above.
			findViewById(R.id.btnTheme).setOnClickListener(this);
			findViewById(R.id.layoutDownload).setOnClickListener(this);
			// downloadState 0: download, 1: update, 2: downloaded, 5: downloading
			if (themeInfo.autoPlay == 2) {
				((Button) findViewById(R.id.btnTheme)).setText("선택하기");
				((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
			} else if (themeInfo.autoPlay == 1) {
				((Button) findViewById(R.id.btnTheme)).setText("업데이트");
				((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
			} else if (themeInfo.autoPlay == 0) {
				((Button) findViewById(R.id.btnTheme)).setText("다운로드");
				((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
			} else if (themeInfo.autoPlay == 5) {
				((Button) findViewById(R.id.btnTheme)).setText("다운로드중");
				((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
			}
			((TextView) findViewById(R.id.txtDetailTitle)).setText("포토팩상세보기");
			// Both tasks read themeInfo, so they are started only in this branch, where it is
			// known to be non-null.
			new ProductInfoTask().execute();
			new ThemeListTask().execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack)
			onBackPressed();
		else if (v.getId() == R.id.btnTheme) {
			// Already downloaded: give the theme and its chosen config back with RESULT_OK and
			// close.
			if (themeInfo.autoPlay == 2) {
				Intent intent = new Intent();
				intent.putExtra("theme", themeInfo);
				intent.putExtra("config", configInfo);
				setResult(RESULT_OK, intent);
				finish();
			} else if (themeInfo.autoPlay == 2 || themeInfo.autoPlay >= 5) {
				return;
			} else {
				// The button is swapped for the progress layout before the match is known. Both
				// visibilities are put back below if no config matches.
				findViewById(R.id.btnTheme).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

				DownloadTask task = new DownloadTask();
				// 스타일명
				configInfo = null;
				// Skin sets are matched by a caret-joined name. For example, encoding "A",
				// lastBookPath "B" and fontName "C" give "A^B^C", and only the first entry in
				// configList with exactly that name is used.
				String name = themeInfo.encoding + "^" + themeInfo.lastBookPath + "^" + themeInfo.fontName;
	
				for (int i = 0; i < configList.size(); i++) {
					if (name.equals(configList.get(i).name)) {
						configInfo = configList.get(i);
						break;
					}
				}
				// This may be null when no skin set name matches or configList is not loaded yet;
				// the button then comes back and no download starts. ThemeListTask fills the list.
				if (configInfo == null) {
					findViewById(R.id.btnTheme).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutDownload).setVisibility(View.GONE);
					return;
				}
				// All task fields must be set before execute, because onPreExecute already reads
				// config and progressBar.
				task.config = CydaVoDetailViewActivity.this.configInfo;
				
				task.progressBar = findViewById(R.id.progressBar);
				task.theme = themeInfo;
				task.execute();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_CANCELED tells the caller that nothing was picked, unlike the RESULT_OK path in
		// onClick.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Scales each preview to half the screen width minus 10dp and keeps the aspect ratio. For
	 * example, a 1080 px screen with dpToPx returning 30 gives a width of 510, so a 1020x1500
	 * bitmap gets scale 0.5 and becomes 510x750.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {

		@Override
		public String key() {
			// 식별자
			return "transformation desiredWidth";
		}

		@Override
		public Bitmap transform(Bitmap arg0) {
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth() / 2
					- PageRenderer.dpToPx(CydaVoDetailViewActivity.this,10.0F);
			float scale = (float) screenWidth / (float) arg0.getWidth();
			int desiredHeight = (int) (scale * arg0.getHeight());
			Bitmap bitmap = Bitmap.createScaledBitmap(arg0, screenWidth, desiredHeight, false);
			// createScaledBitmap can hand back the same bitmap when the size does not change. The
			// source is recycled only when a new bitmap was made, so the returned one stays
			// usable.
			if (bitmap != arg0)
				arg0.recycle();
			return bitmap;
		}
	};

	public class ProductInfoTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts empty so that a failed request leaves it empty, which onPostExecute treats as "no
		 * data".
		 */
		public String responseBody = "";
		public LoadingDialog dialog;
		
		@Override
		public void onPreExecute() {
			dialog = new LoadingDialog(CydaVoDetailViewActivity.this);
			dialog.show();
		}
		
		@Override
		public Void doInBackground(Void... arg0) {

			String url;  
			AppUtils.getServerUrl(CydaVoDetailViewActivity.this);
			// The query is built from encoding, lastBookPath and language, with book_type UT by
			// default. Volume 1 switches it to UZ below.
			url = "https://app100.photobook.example//api/preview.class.asp?mode=cydavo_information&book_type=UT&book_size="+themeInfo.encoding+"&book_cover="+themeInfo.lastBookPath+"&book_content="+themeInfo.language;
			if(themeInfo.volume == 1){
				AppUtils.getServerUrl(CydaVoDetailViewActivity.this);
				url = "https://app100.photobook.example//api/preview.class.asp?mode=cydavo_information&book_type=UZ&book_size="+themeInfo.encoding+"&book_cover="+themeInfo.lastBookPath+"&book_content="+themeInfo.language;
			}
			Log.e("CydaVoDetailUrl" , url);

			try {
				// On IOException the trace is printed and responseBody keeps its empty default.
				responseBody = AppUtils.getEucKrPage(CydaVoDetailViewActivity.this, url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			// An empty body, which is what remains when the request throws, only closes the
			// loading dialog.
			if (responseBody.equals(""))	{
				dialog.dismiss();
			} else {
				JSONObject json;
				try {
					json = new JSONObject(responseBody);
					// Any result other than "success" shows a toast and closes the screen.
					if (json.getString("result").equals("success")) {
						((TextView)findViewById(R.id.txtTitle)).setText(json.getString("product_name"));
						TextView txt = ((TextView)findViewById(R.id.txtOriginalPrice));
						txt.setText(json.getString("product_price"));
						// The strike-through flag is OR'ed into the existing paint flags, so the
						// other flags are kept.
						txt.setPaintFlags(txt.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);	
						txt = ((TextView)findViewById(R.id.txtSellingPrice));
						txt.setText("\u2192 " + json.getString("product_discount_price"));
						// book_size such as "20x20cm" becomes ["20","20"] after "cm" is removed
						// and the text is split on "x". Equal sides choose the first label and
						// unequal ones, as in "15x20cm", the second. With fewer than two parts the
						// size view is left untouched.
						String[] size = json.getString("book_size").replaceAll("cm", "").split("x");
						if (size.length > 1) {
							if (size[0].equals(size[1])) {
								txt = ((TextView)findViewById(R.id.txtProductSize));
								txt.setText("스퀘어" + " " + json.getString("book_size"));	
							} else {
								txt = ((TextView)findViewById(R.id.txtProductSize));
								txt.setText("폴라로이드" + " " + json.getString("book_size"));	
							}
							
						}
						txt = ((TextView)findViewById(R.id.txtProductMakeDay));
						txt.setText(json.getString("product_make_day"));
						txt = ((TextView)findViewById(R.id.txtDeliveryPrice));
						txt.setText(json.getString("delivery_price"));
						
						
						
						// Each preview key is optional. A missing cover back, cover front or
						// images 1 to 3 hides that view with GONE, which frees its space, while
						// missing images 4 to 16 use INVISIBLE, which keeps the grid's space.
						if (json.has("preview_img_cover_back")) {
							// The loader fetches the image and applies imageTransform before
							// setting it on the ImageView.
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_cover_back"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetailBack)), null);
						} else {
							 findViewById(R.id.imgDetailBack).setVisibility(View.GONE);
						}
						
						if (json.has("preview_img_cover_front")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_cover_front"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetailFront)), null);
						} else {
							 findViewById(R.id.imgDetailFront).setVisibility(View.GONE);
						}
						if (json.has("preview_img_1")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_1"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail1)), null);
						} else {
							 findViewById(R.id.imgDetail1).setVisibility(View.GONE);
						}
						if (json.has("preview_img_2")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_2"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail2)), null);
						} else {
							 findViewById(R.id.imgDetail2).setVisibility(View.GONE);
						}
						if (json.has("preview_img_3")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_3"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail3)), null);
						} else {
							 findViewById(R.id.imgDetail3).setVisibility(View.GONE);
						}
						if (json.has("preview_img_4")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_4"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail4)), null);
						} else {
							 findViewById(R.id.imgDetail4).setVisibility(View.INVISIBLE);
							 
						}
						if (json.has("preview_img_5")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_5"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail5)), null);
						} else {
							 findViewById(R.id.imgDetail5).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_6")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_6"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail6)), null);
						} else {
							 findViewById(R.id.imgDetail6).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_7")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_7"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail7)), null);
						} else {
							 findViewById(R.id.imgDetail7).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_8")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_8"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail8)), null);
						} else {
							 findViewById(R.id.imgDetail8).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_9")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_9"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail9)), null);
						} else {
							 findViewById(R.id.imgDetail9).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_10")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_10"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail10)), null);
						} else {
							 findViewById(R.id.imgDetail10).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_11")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_11"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail11)), null);
						} else {
							 findViewById(R.id.imgDetail11).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_12")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_12"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail12)), null);
						} else {
							 findViewById(R.id.imgDetail12).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_13")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_13"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail13)), null);
						} else {
							 findViewById(R.id.imgDetail13).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_14")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_14"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail14)), null);
						} else {
							 findViewById(R.id.imgDetail14).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_15")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_15"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail15)), null);
						} else {
							 findViewById(R.id.imgDetail15).setVisibility(View.INVISIBLE);
						}
						if (json.has("preview_img_16")) {
							ImageRequest r = ImageLoader.get().load(json.getString("preview_img_16"));
	
							r.transform(imageTransform);
							r.into((ImageView) (findViewById(R.id.imgDetail16)), null);
						} else {
							 findViewById(R.id.imgDetail16).setVisibility(View.INVISIBLE);
						}
					}
					else {
						Toast.makeText(CydaVoDetailViewActivity.this, "포토팩 상품정보가 등록되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						finish();
					}
				
				
				} catch (JSONException e) {
					// A malformed body only prints the trace. Whatever fields were set before the
					// error stay on screen.
					e.printStackTrace();
				}
				// Dismisses the dialog after both the success path and a JSON failure.
				dialog.dismiss();
			}
		}
	}
	
	// Loads the theme catalog and the skin set list for the current cover
	public class ThemeListTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog dialog;

		@Override
		public void onPreExecute() {
			dialog = new LoadingDialog(CydaVoDetailViewActivity.this);
			dialog.show();

		}

		@Override
		public Void doInBackground(Void... params) {
			// The catalog is built on the background thread from the cover path. Volume 1 reads
			// its iconThemes list and any other volume its themes list.
			themeLoader = new CydaVoCatalog(CydaVoDetailViewActivity.this, themeInfo.lastBookPath);
			ArrayList<ReaderSettings> themes;
			if (themeInfo.volume == 1) {
				themes = themeLoader.iconThemes;
			} else {
				themes = themeLoader.themes;
			}
			// Replaces the shared list that onClick searches on the UI thread.
			configList = themeLoader.listSkinSets(themeInfo.volume, themeInfo.lastBookPath, CydaVoDetailViewActivity.this);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			dialog.dismiss();
		}
	}
	
	// Downloads the pack's page XML files, then the backgrounds and icons each page layout refers to
	public class DownloadTask extends AsyncTask<Void, Integer, Void> {
		public ProgressBar progressBar;
		/**
		 * Counts two steps for each file fetched, to match the doubled maximum set in
		 * onPreExecute.
		 */
		public int progress = 0;
		/**
		 * Stays false when doInBackground returns early on cancel, so onPostExecute then skips
		 * saving the theme.
		 */
		public boolean finished = false;
		public ReaderSettings theme;
		public PackInfo config;

		@Override
		public Void doInBackground(Void... params) {
			
			// Makes sure all four target folders exist before any file is written into them.
			PageRenderer.ensureDirectory(StoragePaths.cydavoPath);
			PageRenderer.ensureDirectory(StoragePaths.cydavoIconPath);
			PageRenderer.ensureDirectory(StoragePaths.cydavoXmlPath);
			PageRenderer.ensureDirectory(StoragePaths.cydavoIconXmlPath);
			
			// An empty tag means this slot has no file, so it is skipped without counting
			// progress.
			if (!config.cover.tag.equals("")) {
				String url;
				String path;
				if (theme.volume == 0) {
					// Volume 0 uses baseUrl and cydavoXmlPath, any other volume the icon URL and
					// folder. The URL is the base, then fontName, "/xml/" and the tag.
					url = CydaVoThemeMainActivity.baseUrl + theme.fontName + "/xml/"+ config.cover.tag;
					path = StoragePaths.cydavoXmlPath;
				} else {
					url = CydaVoThemeMainActivity.baseIconUrl + theme.fontName + "/xml/"+ config.cover.tag;
					path = StoragePaths.cydavoIconXmlPath;
				}
				PathUtil.downloadTo(new StringBuilder().append(path), config.cover.tag, url);
				
				// Two increments per file keep the count in step with the maximum of twice the
				// file count.
				publishProgress(++progress);
				publishProgress(++progress);
			}
			if (!config.thumbnail.tag.equals("")) {
				String url;
				String path;
				if (theme.volume == 0) {
					url = CydaVoThemeMainActivity.baseUrl + theme.fontName + "/xml/"+ config.thumbnail.tag;
					path = StoragePaths.cydavoXmlPath;
				} else {
					url = CydaVoThemeMainActivity.baseIconUrl + theme.fontName + "/xml/"+ config.thumbnail.tag;
					path = StoragePaths.cydavoIconXmlPath;
				}
				PathUtil.downloadTo(new StringBuilder().append(path), config.thumbnail.tag, url);

				publishProgress(++progress);
				publishProgress(++progress);
			}

			for (SkinItem p : config.items) {
				String url;
				String path;
				if (theme.volume == 0) {
					url = CydaVoThemeMainActivity.baseUrl + theme.fontName + "/xml/" + p.tag;
					path = StoragePaths.cydavoXmlPath;
				} else {
					url = CydaVoThemeMainActivity.baseIconUrl + theme.fontName + "/xml/" + p.tag;
					path = StoragePaths.cydavoIconXmlPath;
				}
				PathUtil.downloadTo(new StringBuilder().append(path), p.tag, url);

				publishProgress(++progress);
				
				publishProgress(++progress);
				// Cancellation is checked only between items, so a file that is already
				// downloading finishes first.
				if (isCancelled())
					return null;
			}
						
			// Second pass over the page list. When the task is started from onClick, configInfo is
			// the same object as config.
			for (SkinItem p : configInfo.items) {
				String server;
				
				// The download root is chosen by volume, the same way as the local folder below.
				if(theme.volume==0) {
					AppUtils.getServerUrl(CydaVoDetailViewActivity.this);
					server = "https://app100.photobook.example//download/cydavo/";
				}					
				else {
					AppUtils.getServerUrl(CydaVoDetailViewActivity.this);
					server = "https://app100.photobook.example//download/cydavo_ic/";
				}
				
				String path;
				if (theme.volume == 0)
					path = StoragePaths.cydavoXmlPath;
				else
					path = StoragePaths.cydavoIconXmlPath;
				String pageLayoutPath = path + p.tag;
				
				// The page XML is downloaded only when the NodeAndFile check fails for its path. The
				// layout is then parsed from that local file, so the file must exist before
				// PageLayoutImages is built.
				if(pageLayoutPath!=null)
					if(!NodeAndFile.exists(pageLayoutPath))
						AppUtils.downloadFile(server + theme.fontName + "/xml/" + p.tag, pageLayoutPath);
				// The layout is parsed from the local file, so it has to be in place from the
				// check above or the first pass.
				PageLayoutImages pageLayout = new PageLayoutImages(pageLayoutPath);
			
				for (PageLayoutImages.BackgroundEntry b : pageLayout.backgrounds) {
					// Only entries with a non-empty local path are fetched. The URL is server,
					// fontName, "/background/" and the file name.
					if(!AppUtils.isNullOrEmpty(b.getLocalPath())){
						AppUtils.downloadFile(String.format("%s%s%s%s", server, theme.fontName,
								"/background/", b.fileName), b.getLocalPath());
					}
				
				}
				for (PageLayoutImages.IconEntry c : pageLayout.icons) {
					if(!AppUtils.isNullOrEmpty( c.getLocalPath())){
						
						// Icon URLs are built from the server root, "/icon/" and the file name.
						AppUtils.downloadFile(String.format("%s%s%s", server,
								"/icon/", c.fileName), c.getLocalPath());
					}
					
				}
			}
			finished = true;
			return null;
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground. For example, 3 items with a thumbnail
			// give (3+2)*2 = 10, which equals 2 for the cover, 2 for the thumbnail and 6 for the
			// items when the cover tag is non-empty.
			progressBar.setProgress(0);
			int max;
			if (config.thumbnail.tag.equals("")) {
				max = config.items.size() + 1;
			} else {
				max =  config.items.size() + 2;
			}
			max *= 2;
			progressBar.setMax(max);
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			// values[0] is the running count published by doInBackground.
			progressBar.setProgress(values[0]);
		}

		@Override
		public void onPostExecute(Void result) {
			if (finished) {
				// Marks the pack as downloaded. When the task is started from onClick, theme is
				// the themeInfo object itself, so the next click sees state 2 and returns the
				// pack.
				theme.autoPlay = 2;
				theme.scrollSpeed = 1;
				theme.volume = themeInfo.volume;
				CydaVoThemeDbAdapter db = new CydaVoThemeDbAdapter(
						CydaVoDetailViewActivity.this);
				db.open();
				// The theme is saved, then the adapter's database is closed straight away.
				db.saveTheme(theme);
				db.database.close();
				// The views are checked for null before the button is restored as the pick button
				// and the progress layout is hidden.
				if (findViewById(R.id.btnTheme) != null && findViewById(R.id.layoutDownload) != null) {
					((Button) findViewById(R.id.btnTheme)).setText("선택하기");
					findViewById(R.id.btnTheme).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
					findViewById(R.id.layoutDownload).setVisibility(View.GONE);
				}
			}
		}

	}
}
