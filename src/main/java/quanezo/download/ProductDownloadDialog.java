/*
 * Lets the user update print design resources in two background passes after confirming.
 * ResourceCheckTask fetches each product's layout XML and preview image when they are absent or
 * when the product's pageCount exceeds the value stored under its preference key, and it reports
 * two progress steps per product. If that pass completes without being cancelled,
 * ResourceDownloadTask fetches files that are still missing or empty, records serverVersion, sets
 * updated and dismisses the dialog. Both tasks share the products list, the context and the step
 * counters held on the dialog.
 */
package quanezo.download;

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

import androidx.appcompat.widget.FileDownloader;
import androidx.fragment.app.UrlBuilder;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import util.PathUtil;
import app.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class ProductDownloadDialog extends Dialog
{
	// 서버버전
	public int serverVersion;

	// 업데이트 여부
	public boolean updated = false;

	public ProgressBar progressBar;

	public int m_step = 0;
	public String updateMessage = "인생컷 서비스를 업데이트 합니다.";
	
	public boolean downloadFinished = false;

	public Context context;

	/**
	 * Filled once in onCreate. Both tasks read coverItems.get(0), so every product needs at least
	 * one cover item.
	 */
	public ArrayList<BookData> products = new ArrayList<BookData>();

	public ProductDownloadDialog(Context context)
	{
		super(context);
		this.context = context;

	}

	/**
	 * Two steps per product, XML then preview, so 3 products give a maximum of 6. With no products
	 * it is 0, but then no progress is ever published.
	 */
	public int totalSteps;

	/**
	 * Compares canonical paths, so '..' segments are resolved, and requires the base plus a
	 * separator as the prefix. With base /a/xml, 'p.xml' passes while '../p.xml' (giving /a/p.xml)
	 * fails, and the separator stops a sibling such as /a/xmlx from matching. An IOException
	 * counts as outside, so the file is skipped.
	 */
	private static boolean isInsideDirectory(String directory, String fileName)
	{
		try
		{
			File base = new File(directory).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			String basePath = base.getPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.getPath().startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 타이틀바 제거
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 배경 투명화
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
		// 다이얼로그 밖을 터치해도 닫히지 않게
        this.setCanceledOnTouchOutside(false);
        
        
		setContentView(R.layout.dlg_print_product_download);

		// configVersion is read only after this call, because parsing the config is what sets it.
		products.addAll(ProductListParser.loadProducts(context, false));
		serverVersion = ProductListParser.configVersion;

		progressBar = findViewById(R.id.progressBar);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				
				progressBar.setProgress(0);
				totalSteps = products.size() * 2;
				progressBar.setMax(totalSteps);
				// AsyncTask 생성해서 수행
				new ResourceCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView txtTitle = findViewById(R.id.txtTitle);
		DecimalFormat fmt = TextFormatter.showWithFormat(txtTitle, updateMessage, "#,###.#");
		TextView txtDownLoadSize = findViewById(R.id.txtDownLoadSize);
		
		// Sums each product's scale and divides by 1024, so 512 and 1536 give 2 before formatting.
		float scaleSize = 0;
		for(BookData bookdata : products)
		{
			scaleSize = scaleSize + bookdata.scale;
		}
		String filesize = fmt.format(scaleSize / 1024) + "MB";
		String downloadString = "다운로드 사이즈 - " + filesize;
		txtDownLoadSize.setText(downloadString);
		
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
		
	}

	public class ResourceDownloadTask extends AsyncTask<Void, Integer, Void>
	{

		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{

			String XmlDirectory = StoragePaths.quaneZoXmlPath;
			String PreviewDirectory = StoragePaths.quaneZoPreviewPath;

			String prefKey = "";
			String xmlItemfile = "";
			String previewItemfile = "";

			for (BookData bookdata : products)
			{
				prefKey = "printQuaneZoPhotoDesignUpdate_" + bookdata.fontStyle;
				// xml 파일을 먼저 받는다
				xmlItemfile = bookdata.coverItems.get(0).attrName;
				File f = new File(PathUtil.combinePath(XmlDirectory, xmlItemfile));
				if (isInsideDirectory(XmlDirectory, xmlItemfile) && (!f.exists() || f.length() == 0))
				{
					StringBuilder sb = new StringBuilder();
					FileDownloader.download(XmlDirectory, xmlItemfile, UrlBuilder.buildUrl(context, sb, "https://files.cutstudio.example/", "/download/4cut_fancy/xml/", xmlItemfile));
				}

				// 썸네일
				previewItemfile = bookdata.coverItems.get(0).attrImage;
				f = new File(PathUtil.combinePath(PreviewDirectory, previewItemfile));
				if (isInsideDirectory(PreviewDirectory, previewItemfile) && (!f.exists() || f.length() == 0))
				{
					StringBuilder sb = new StringBuilder();
					FileDownloader.download(PreviewDirectory, previewItemfile, UrlBuilder.buildUrl(context, sb, "https://files.cutstudio.example/", "/download/4cut_fancy/preview/", previewItemfile));
				}

				AppUtils.setPrefInt(context, prefKey, bookdata.pageCount);

			}
			// Reached only if the loop finishes without throwing. onPostExecute records the
			// version only when this flag is set.
			downloadFinished = true;
			return null;

		}

		@Override
		public void onPostExecute(Void result)
		{
			if (downloadFinished)
			{
				AppUtils.setPrefInt(context, "printQuaneZoPhotoUpdate", serverVersion);
				updated = true;
				dismiss();
			}
		}

	}

	/**
	 * Runs on the thread pool from the confirm button. A cancel check after each step lets a
	 * cancelled run stop before it records that product's pageCount. onPostExecute, which starts
	 * the second pass, is not called for a cancelled task.
	 */
	public class ResourceCheckTask extends AsyncTask<Void, Integer, Void>
	{
		public float progressPercent;

		/**
		 * Created during field initialization, so it posts to the looper of the thread that builds
		 * the task, which is the UI thread in the confirm handler.
		 */
		public Handler handler = new Handler();
        
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{

			String CoverDirectory = StoragePaths.quaneZoBackgroundPath;
			String XmlDirectory = StoragePaths.quaneZoXmlPath;
			String PreviewDirectory = StoragePaths.quaneZoPreviewPath;

			PageRenderer.ensureDirectory(CoverDirectory);
			PageRenderer.ensureDirectory(XmlDirectory);
			PageRenderer.ensureDirectory(PreviewDirectory);

			String prefKey = "";
			String xmlItemfile = "";
			String previewItemfile = "";

			for (BookData bookdata : products)
			{
				prefKey = "printQuaneZoPhotoDesignUpdate_" + bookdata.fontStyle;
				// xml 파일을 먼저 받는다
				xmlItemfile = bookdata.coverItems.get(0).attrName;
				File f = new File(PathUtil.combinePath(XmlDirectory, xmlItemfile));

				// A stored pageCount lower than the product's marks its files as outdated, forcing
				// a fresh download even when they exist.
				if (isInsideDirectory(XmlDirectory, xmlItemfile) && (!f.exists() || bookdata.pageCount > AppUtils.getPrefInt(context, prefKey)))
				{
					StringBuilder sb = new StringBuilder();
					FileDownloader.download(XmlDirectory, xmlItemfile, UrlBuilder.buildUrl(context, sb, "https://files.cutstudio.example/", "/download/4cut_fancy/xml/", xmlItemfile));
				}

				m_step++;
				publishProgress(m_step);
				if (isCancelled())
				{
					break;
				}
				// 썸네일
				previewItemfile = bookdata.coverItems.get(0).attrImage;
				f = new File(PathUtil.combinePath(PreviewDirectory, previewItemfile));

				if (isInsideDirectory(PreviewDirectory, previewItemfile) && (!f.exists() || bookdata.pageCount > AppUtils.getPrefInt(context, prefKey)))
				{
					StringBuilder sb = new StringBuilder();
					FileDownloader.download(PreviewDirectory, previewItemfile, UrlBuilder.buildUrl(context, sb, "https://files.cutstudio.example/", "/download/4cut_fancy/preview/", previewItemfile));
				}

				m_step++;
				publishProgress(m_step);
				if (isCancelled())
				{
					break;
				}

				// Stored only after both files are handled, so a break on cancel keeps the old
				// value.
				AppUtils.setPrefInt(context, prefKey, bookdata.pageCount);

			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			new ResourceDownloadTask().execute();
		}

		@Override
		public void onProgressUpdate(Integer... values)
		{
			progressBar.setProgress(values[0]);
			// For 4 of 6 steps, 400 / 6 = 66.67.
			progressPercent = (values[0] * 100.f) / totalSteps;

			// PercentUpdater runs on its own thread but only posts back through handler, so the
			// label is still set on the UI thread.
			new Thread(new PercentUpdater(this)).start();
		}
		
		public ProductDownloadDialog getDialog() { return ProductDownloadDialog.this; }
	}
}
