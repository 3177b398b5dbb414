/*
 * A dialog that offers to download the partition print content and, on confirm, fetches it with
 * background tasks that share this dialog's counter and flags. XmlDownloadTask fetches icon.xml,
 * frame.xml, each product's xml and each frame's file. At the same time, ImageDownloadTask fetches
 * each product image, and both tasks advance the same progress counter and bar. When either task's
 * onPostExecute sees xmlReady and imagesReady both set, it starts ProductSaveTask. That task
 * re-fetches any missing or empty file, stores the server version and the product list as JSON in
 * preferences, then sets finished and dismisses.
 */
package app.partition.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.BookMeta;
import app.model.ContentItem;

import app.render.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

public class PartitionDownloadDialog extends Dialog {

	public Context context;
	/**
	 * Becomes true only at the end of ProductSaveTask, just before dismiss. It stays false when
	 * the close button dismisses the dialog.
	 */
	public boolean finished = false;
	/**
	 * Set when confirm is pressed; it is the denominator both tasks use to turn the progress count
	 * into a percent.
	 */
	public int totalCount;
	/**
	 * Incremented by both download tasks, with ++progress on their background threads. Each task
	 * publishes the value it just produced.
	 */
	public int progress = 0;
	public String message = "분할사진인화 서비스를\n업데이트 합니다.";
	/**
	 * Set by XmlDownloadTask after its last file. It is reset and set again by ProductSaveTask.
	 */
	public boolean xmlReady = false;
	public boolean imagesReady = false;

	public ArrayList<ContentItem> products = new ArrayList<ContentItem>();
	public ArrayList<BookMeta> frames = new ArrayList<BookMeta>();

	public ProgressBar progressBar;

	//====================================================================
    //= 생성자 : public.
    //====================================================================
	public PartitionDownloadDialog(Context context) {
		super(context);
		this.context = context;
	}

	//====================================================================
    //= override android method.
    //====================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dlg_print_product_download);
		// Products and frames are loaded here, before either button is pressed. The size estimate
		// below and totalCount on confirm both depend on these lists.
		products.addAll(PartitionLoader.loadPartitions(context));
		frames.addAll(PartitionLoader.loadThemes(context));
		progressBar = findViewById(R.id.progressBar);
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Replaces the confirm and close buttons with the progress area, so confirm cannot
				// be pressed again while downloading.
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				// an image and an xml per product, icon.xml and frame.xml, and one file per frame
				totalCount = products.size() * 2 + 2 + frames.size();
				// With 3 products and 2 frames, the maximum is 3*2+2+2 = 10. This equals the
				// number of increments both tasks make together when neither is cancelled.
				progressBar.setMax(totalCount);
				// Using THREAD_POOL_EXECUTOR lets the two tasks run concurrently instead of one
				// after the other on the default serial executor.
				new XmlDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
				new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		((TextView)this.findViewById(R.id.txtTitle)).setText(message);
		DecimalFormat fm = new DecimalFormat("#,###.#");
		StringBuilder builder = new StringBuilder("다운로드 사이즈 - ");
		// The estimate is 0.05 MB per product and frame. For example, 30 items give 1.5, which the
		// pattern shows as "1.5", while 40 items give "2".
		builder.append(fm.format((products.size() + frames.size()) * 0.05F));
		builder.append("MB");
		((TextView)this.findViewById(R.id.txtDownLoadSize)).setText(builder.toString());
		// The progress area stays hidden until confirm is pressed.
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}

	//====================================================================
	//= public inner class definition : XmlDownloadTask.
	//====================================================================
	public class XmlDownloadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Created on the thread that constructs the task, so XmlPercentUpdater can post label
		 * changes back to it.
		 */
		public Handler handler = new Handler();
		public float percent;
		// dialog that owns this task, used by XmlPercentUpdater
		public final PartitionDownloadDialog owner = PartitionDownloadDialog.this;

		@Override
		public Void doInBackground(Void... p) {
			AppUtils.getServerUrl(context);
			// Maps the remote icon.xml URL to the local path it is stored under. ProductSaveTask
			// later checks that same path.
			String iconPath = PartitionLoader.localXmlPath("https://app100.photo-print.example//download/partition/icon/icon.xml");
			AppUtils.getServerUrl(context);
			AppUtils.downloadFile("https://app100.photo-print.example//download/partition/icon/icon.xml", iconPath);
			// publishProgress hands the new count to onProgressUpdate on the main thread, which
			// updates the bar and the percent label.
			publishProgress(++progress);
			// A cancelled task returns here without setting xmlReady, so its onPostExecute never
			// starts the save.
			if(isCancelled()) return null;
			AppUtils.getServerUrl(context);
			String framePath = PartitionLoader.localXmlPath("https://app100.photo-print.example//download/partition/frame.xml");
			AppUtils.getServerUrl(context);
			AppUtils.downloadFile("https://app100.photo-print.example//download/partition/frame.xml", framePath);
			publishProgress(++progress);
			if(isCancelled()) return null;
			for (ContentItem pd : products) {
				AppUtils.downloadFile(pd.xmlUrl, PartitionLoader.localXmlPath(pd.xmlUrl));
				publishProgress(++progress);
				if(isCancelled()) return null;
			}

			for (BookMeta fm: frames) {
				// Each frame's file is fetched from its subtitle URL and stored under the base
				// path, using the file name taken from that URL.
				AppUtils.downloadFile(fm.subtitle, PartitionLoader.prefixBasePath(AppUtils.getFileName(fm.subtitle)));
				publishProgress(++progress);
				if(isCancelled()) return null;
			}
			// Set only after every xml and frame file has been attempted.
			xmlReady = true;
			return null;
		}
		@Override public void onPreExecute() {}
		@Override public void onPostExecute(Void result) {
			// Runs on the main thread; the save starts only after the other task has also set its
			// flag.
			if(xmlReady && imagesReady) new ProductSaveTask().execute();
		}

		//====================================================================
    	//= override method definition.
    	//====================================================================
		@Override
		public void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			// With a count of 4 and totalCount 10, the percent is 4*100/10 = 40.0.
			percent = (Float.valueOf(values[0]) * 100) / Float.valueOf(totalCount);
			// A new thread is started for each update; it only posts back to this task's handler.
			Thread thrd = new Thread(new XmlPercentUpdater(this));
			thrd.start();
		}
	}

	//====================================================================
	//= public inner class definition : ImageDownloadTask.
	//====================================================================
	public class ImageDownloadTask extends AsyncTask<Void, Integer, Void> {
		public float percent;
		public Handler handler = new Handler();
		// dialog that owns this task, used by ImagePercentUpdater
		public final PartitionDownloadDialog owner = PartitionDownloadDialog.this;

		@Override
		public Void doInBackground(Void... p) {
			if(isCancelled()) return null;
			// Each product image is saved under the base path with the file name from its URL, the
			// same path ProductSaveTask checks.
			for (ContentItem pd : products) {
				AppUtils.downloadFile(pd.imageUrl, PartitionLoader.prefixBasePath(AppUtils.getFileName(pd.imageUrl)));
				publishProgress(++progress);
				if(isCancelled()) return null;
			}
			// Stays false if the loop returned early on cancellation.
			imagesReady = true;
			return null;
		}

		@Override public void onPreExecute() {}
		@Override public void onPostExecute(Void result) {
			if(xmlReady && imagesReady) new ProductSaveTask().execute();
		}

		//====================================================================
    	//= override method definition.
    	//====================================================================
		@Override
		public void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			percent = (Float.valueOf(values[0]) * 100) / Float.valueOf(totalCount);
			Thread thrd = new Thread(new ImagePercentUpdater(this));
			thrd.start();
		}
	}

	//====================================================================
	//= public inner class definition : ProductSaveTask.
	//====================================================================
	public class ProductSaveTask extends AsyncTask<Void, Void, Void> {

		//====================================================================
		//= process method definition.
		//====================================================================
		@Override
		public Void doInBackground(Void... param) {
			//**************************************************************************************//
			//** Bitmap 파일 체크){
			//**************************************************************************************//
			for (ContentItem pd : products){
				File img = new File(PartitionLoader.prefixBasePath(AppUtils.getFileName(pd.imageUrl)));
				// Only images that are absent or zero bytes are fetched again; existing non-empty
				// files are kept as they are.
				if(!img.exists() || img.length() == 0) AppUtils.downloadFile(pd.imageUrl, PartitionLoader.prefixBasePath(AppUtils.getFileName(pd.imageUrl)));
			}
			// Set again because onPreExecute cleared it; onPostExecute needs both flags to
			// dismiss.
			imagesReady = true;
			//**************************************************************************************//
			//** XML 파일 체크){
			//**************************************************************************************//
			AppUtils.getServerUrl(context);
			String iconPath = PartitionLoader.localXmlPath("https://app100.photo-print.example//download/partition/icon/icon.xml");
			File icongf = new File(iconPath);
			// A zero-length file counts as missing, so a download that left an empty file is
			// retried here.
			if(!icongf.exists() || icongf.length() == 0) {
				AppUtils.getServerUrl(context);
				AppUtils.downloadFile("https://app100.photo-print.example//download/partition/icon/icon.xml", iconPath);
			}

			AppUtils.getServerUrl(context);
			String framePath = PartitionLoader.localXmlPath("https://app100.photo-print.example//download/partition/frame.xml");
			File framegf = new File(framePath);
			if(!framegf.exists() || framegf.length() == 0) {
				AppUtils.getServerUrl(context);
				AppUtils.downloadFile("https://app100.photo-print.example//download/partition/frame.xml", framePath);
			}

			for (ContentItem pd : products){
				File ifile = new File(PartitionLoader.localXmlPath(pd.xmlUrl));
				// Each product xml is re-fetched to the same localXmlPath that XmlDownloadTask
				// wrote.
				if(!ifile.exists() || ifile.length() == 0) AppUtils.downloadFile(pd.xmlUrl, PartitionLoader.localXmlPath(pd.xmlUrl));
			}
			for (BookMeta fm: frames) {
				File framefile = new File(PartitionLoader.prefixBasePath(AppUtils.getFileName(fm.subtitle)));
				if(!framefile.exists() || framefile.length() == 0) AppUtils.downloadFile(fm.subtitle, PartitionLoader.prefixBasePath(AppUtils.getFileName(fm.subtitle)));
			}
			//---------------------------------------------------------------------------------------------------------
			// 서버 버전값 저장
			//---------------------------------------------------------------------------------------------------------
			String _lv = PartitionLoader.loadServerVersion(context);
			try {
				// The version is stored before the product list. An exception here is swallowed,
				// and the task carries on.
				AppUtils.setPrefString(context, "printPartition_updated_product_info_version", _lv);
			} catch (Exception lfe) {}
			xmlReady = true;
			return null;
		}

		@Override
		public void onPreExecute() {
			// Both flags are cleared on the main thread before the check pass starts.
			// onPostExecute then sees them true only if this task's doInBackground ran to its end.
			imagesReady = false;
			xmlReady = false;
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				// Builds one JSON object per product with the keys below, then stores the whole
				// array as a single string preference.
				JSONArray array = new JSONArray();
				for (ContentItem pd : products) {
					JSONObject object = new JSONObject();
					object.put("category_no", pd.categoryNo);
					object.put("category_name", pd.categoryName);
					object.put("id", pd.contentId);
					object.put("name", pd.contentName);
					object.put("path", pd.contentPath);
					object.put("size", pd.contentSize);
					object.put("version", pd.contentVersion);
					object.put("hot", pd.hotness);
					object.put("desc", pd.description);
					object.put("img", pd.imageUrl);
					object.put("xml", pd.xmlUrl);
					array.put(object);
				}
				AppUtils.setPrefString(context, "printPartition_updated_product_info", array.toString());
			} catch (Exception lfe) {}
			// finished is set before dismiss, so any dismiss listener sees it already true.
			if(xmlReady && imagesReady) {
				finished = true;
				dismiss();
			}
		}
	}
}
