/*
 * Dialog that, once confirmed, downloads every product's file in the background and then records
 * the product list and update version in preferences. onCreate loads the products through
 * PhotoService and shows their total size; the confirm button swaps the button area for the
 * progress area and starts ProductCopyTask. Each downloaded item publishes progress, and
 * ProgressUpdater refreshes the percent label on the main thread. When copying ends,
 * ProductInfoSaveTask retries missing or empty files, saves the version, writes the list as JSON,
 * sets finished and dismisses the dialog.
 */
package app.print;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.ContentItem;
import app.photo.PhotoService;
import app.render.AppUtils;
import app.text.TextFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

// 전체 상품 리스트 동기화를 위한 다이얼로그
public class ProductDownloadDialog extends Dialog
{
	public ArrayList<ContentItem> products = new ArrayList<ContentItem>();
	public ProductCopyTask downloadTask;
	public Context context;
	public ProgressBar progressBar;
	public int maxProgress;
	/**
	 * Becomes true only in the save task's onPostExecute, so closing through btnClose leaves it
	 * false.
	 */
	public boolean finished = false;

	/**
	 * Incremented once per downloaded product on the worker thread and published as the progress
	 * value.
	 */
	public int progressCount = 0;
	public String messageText = "증명사진인화 서비스를\n업데이트 합니다.";

	public ProductDownloadDialog(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the dialog do not close it while downloading.
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dlg_print_product_download);

		products.addAll(PhotoService.loadThemes(context));

		progressBar = findViewById(R.id.progressBar);

		// 다운로드 시작
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				maxProgress = products.size() - 1;
				progressBar.setMax(maxProgress);
				downloadTask = new ProductCopyTask();

				// Runs on the shared thread pool rather than the default serial executor, so it
				// does not wait behind other AsyncTasks.
				downloadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// 종료
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// 메시지
		TextView textMessage = findViewById(R.id.txtTitle);
		// The DecimalFormat returned here for the message is reused below to format the size
		// total.
		DecimalFormat sizeFormat = TextFormatter.showWithFormat(textMessage, messageText, "#,###.#");

		// 다운로드 용량
		TextView textSize = findViewById(R.id.txtDownLoadSize);
		StringBuilder downloadSize = android.support.v4.media.TextAndTotals.newBuilder("다운로드 사이즈 - ");

		// Sum of every product's contentSize, shown with an MB suffix.
		double size = 0;
		for (int i = 0; i < products.size(); i++)
			size += products.get(i).contentSize;

		textSize.setText(com.google.firebase.DisplayHelpers.appendFormatted(sizeFormat, size, downloadSize, "MB"));

		// The download area starts hidden; the confirm click shows it.
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}

	// 다운로드
	public class ProductCopyTask extends AsyncTask<Void, Integer, Void>
	{
		public final ProductDownloadDialog dialog = ProductDownloadDialog.this;
		public Handler handler;
		public float percent;

		public ProductCopyTask()
		{
			// Created in the constructor, which runs inside onClick on the main thread, so
			// anything posted to this handler runs on the UI thread; ProgressUpdater relies on
			// that.
			handler = new Handler();
		}

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{
			for (ContentItem product : products)
			{
				String xmlUrl = product.xmlUrl;
				// Each product's xmlUrl is downloaded to the local path that
				// PhotoService.buildIconUrl derives from it.
				AppUtils.downloadFile(xmlUrl, PhotoService.buildIconUrl(xmlUrl));

				// 진행도 증가
				publishProgress(++progressCount);

				// Cancellation is checked only after the current file has finished.
				if (isCancelled())
					break;
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values)
		{
			progressBar.setProgress(values[0]);
			// Stored for ProgressUpdater, which reads it later on the UI thread and truncates it
			// to int.
			percent = values[0] * 100.0f / maxProgress;

			// 대략적으로 진행 상태를 업데이트.
			new Thread(new ProgressUpdater(this)).start();
		}

		@Override
		public void onPostExecute(Void result)
		{
			// Saving starts only after copying completes; a cancelled task skips onPostExecute, so
			// nothing is saved in that case.
			new ProductInfoSaveTask().execute();
		}
	}

	// 상품 정보 알아둔다.
	public class ProductInfoSaveTask extends AsyncTask<Void, Void, Void>
	{
		public ProductInfoSaveTask()
		{
		}

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{
			for (ContentItem product : products)
			{
				File iconFile = new File(PhotoService.buildIconUrl(product.xmlUrl));
				// Downloads again only the files that are absent or zero bytes after the copy
				// pass.
				if ((iconFile.exists() && iconFile.length() > 0) == false)
				{
					String xmpUrl = product.xmlUrl;
					AppUtils.downloadFile(xmpUrl, PhotoService.buildIconUrl(xmpUrl));
				}
			}

			// 최신 업데이트 버전 정보를 기록 해둔다.
			String latestVersion = PhotoService.loadUpdateVersion(context);
			try
			{
				// A failure to store the version is ignored and does not stop the JSON save.
				AppUtils.setPrefString(context, "printID_updated_product_info_version", latestVersion);
			}
			catch (Exception ignore)
			{
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			try
			{
				// Runs on the main thread in onPostExecute; each product becomes one JSON object
				// with fixed keys.
				JSONArray array = new JSONArray();
				for (ContentItem product : products)
				{
					JSONObject o = new JSONObject();
					o.put("id", product.contentId);
					o.put("name", product.contentName);
					o.put("path", product.contentPath);
					o.put("size", product.contentSize);
					o.put("version", product.contentVersion);
					o.put("hot", product.hotness);
					o.put("desc", product.description);
					o.put("img", product.imageUrl);
					o.put("xml", product.xmlUrl);
					o.put("book_size", product.bookSize);
					o.put("book_type", product.bookType);
					array.put(o);
				}

				// 상품 정보를 기록 해둔다.
				AppUtils.setPrefString(context, "printID_updated_product_info", array.toString());
			}
			catch (Exception e)
			{
			}

			// Reached even when building or storing the JSON threw.
			finished = true;
			dismiss();
		}
	}
}
