/*
 * Shows a confirm dialog for updating metal-frame resources, then downloads them while showing
 * progress. Pressing confirm starts ProductInfoSaveTask (icon and product XML) and
 * ImageDownloadTask (product images) in parallel. When the image task ends it runs
 * ResourceSyncTask, which fetches any file still missing or empty. Both download tasks share
 * downloadedCount to drive the progress bar, and the two phase flags decide when the dialog
 * dismisses itself with complete set to true. The products list must be filled before the dialog
 * is shown, because onCreate uses its size.
 */
package app.download;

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

import androidx.activity.MetalFrameCatalog;

import app.model.BookResource;

import app.network.ColorProfileUtil;

import app.render.AppUtils;

import app.text.TextFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

/** 메탈액자 다운로드 다이얼로그 */
public class DownloadDialog extends Dialog 
{
	// 필드
	public ArrayList<BookResource> products;
	/**
	 * The Handler is created along with the dialog, so it posts to the Looper of the thread that
	 * constructs the dialog; PercentUpdater uses it to change the percent text from a worker
	 * thread.
	 */
	public Handler handler = new Handler();
	public ProgressBar progressBar;
	public Context context;
	public boolean firstPhaseDone;		// 아이콘, 제품 xml 다운로드 완료 여부
	public boolean secondPhaseDone;	// 제품 이미지 다운로드 완료 여부
	/**
	 * Both download tasks share this counter; each downloaded file raises it by one before the new
	 * value is published as progress.
	 */
	public int downloadedCount;
	public int totalCount;
	/**
	 * This is set true only just before a self-dismiss after both phases, so a dismiss listener
	 * can tell a finished update apart from the close button.
	 */
	public boolean complete = false;
	public String message;

	// 생성자
	public DownloadDialog(Context context)
	{
		super(context);
		this.downloadedCount = 0;
		this.message = "메탈액자 서비스를\n업데이트 합니다.";
		this.products = new ArrayList<BookResource>();
		this.firstPhaseDone = false;
		this.secondPhaseDone = false;
		this.context = context;
	}

	// 메서드
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dlg_print_product_download);
		
		// progressBar 세팅
		this.progressBar = this.findViewById(R.id.progressBar);
		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() 
		{
			// 다운로드 버튼
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) 
			{
				//버튼 숨김
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				//프로그레스바 보임				
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				
				// progressBar 세팅
				progressBar.setProgress(0);
				// The maximum is computed from the product count. Progress moves one step per
				// file: the icon, then one XML and one image for each product.
				totalCount = ColorProfileUtil.sizeTimesOffset(products, 2, 2);
				progressBar.setMax(totalCount);
				// 다운로드 시작
				new ProductInfoSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		// 닫기 버튼
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Closing through this button leaves complete false.
				DownloadDialog.this.dismiss();
			}
		});
		
		// 업데이트 문구 설정
		TextView txtTitle = findViewById(R.id.txtTitle);
		DecimalFormat dec = TextFormatter.showWithFormat(txtTitle, this.message, "#,###.#");
		// 다운로드 사이즈 문구 설정
		TextView txtDownloadSize = findViewById(R.id.txtDownLoadSize);
		// Size is estimated at 0.05 MB per product; for example, 12 products give 0.6, shown as
		// "0.6MB" with the #,###.# pattern.
		float totalSize = (float) this.products.size() * 0.05f;
		String str = dec.format(Float.valueOf(totalSize));
		txtDownloadSize.setText("다운로드 사이즈 - " + str + "MB");
		
		// 다운로드중 레이아웃은 안보이게
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}

	/**
	 * First phase: the common icon, then each product's XML, with a cancel check after every file.
	 */
	public class ProductInfoSaveTask extends AsyncTask<Void, Integer, Void> 
	{
		@Override
		public void onPreExecute() 
		{
			
		}
		
		@Override
		public Void doInBackground(Void... params) 
		{
			// common icon
			AppUtils.getServerUrl(DownloadDialog.this.context);
			String iconUrl = "https://app100.photoprint.example//download/metalframe_s2/icon/icon.xml";
			String iconPath = MetalFrameCatalog.localPathOfUrl(iconUrl);
			AppUtils.getServerUrl(DownloadDialog.this.context);
			AppUtils.downloadFile(iconUrl, iconPath);
			// 프로그레스바 업데이트
			publishProgress(++DownloadDialog.this.downloadedCount);
		
			//전체 다운로드가 완료되기 전에 브래킷으로 이전화면으로 나갔을 경우
			if (isCancelled())
			{
				return null;
			}
			
			// product xml
			for (BookResource p : DownloadDialog.this.products) 
			{
				String url = p.xmlName;
				String path = MetalFrameCatalog.localPathOfUrl(url);
				AppUtils.downloadFile(url, path);
				// 프로그레스바 업데이트
				publishProgress(++DownloadDialog.this.downloadedCount);
				
				//전체 다운로드가 완료되기 전에 브래킷으로 이전화면으로 나갔을 경우
				if (isCancelled()) 
				{ 
					return null;
				}
			}
			
			// This is set only when the loop runs to the end; a cancelled run returns earlier and
			// leaves it false.
			DownloadDialog.this.firstPhaseDone = true;
			
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) 
		{
			// 프로그레스바, 퍼센트 업데이트
			DownloadDialog.updateProgress(DownloadDialog.this, values[0]);
		}

		@Override
		public void onPostExecute(Void result) 
		{
			Context context = DownloadDialog.this.context;
			ArrayList<BookResource> products = DownloadDialog.this.products;
			
			// 업데이트한 리소스 정보 저장
			JSONArray jArr = new JSONArray();
			try
			{
				for (BookResource product : products)
				{
					JSONObject jObj = new JSONObject();
					jObj.put("id", product.id);
					jObj.put("name", product.name);
					jObj.put("path", product.path);
					jObj.put("type", product.type);
					jObj.put("size", product.size);
					jObj.put("version", product.version);
					jObj.put("sort", product.sort);
					jObj.put("img", product.imageName);
					jObj.put("sort", product.sort);
					
					jArr.put(jObj);
				}
				// The product metadata is saved under this preference key as one JSON array
				// string, whether or not the downloads succeeded.
				AppUtils.setPrefString(context, "MetalFrame_updated_product_info", jArr.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The dialog dismisses only if both flags are set at this moment; otherwise
			// ResourceSyncTask makes the same check when it completes.
			if (DownloadDialog.this.firstPhaseDone && DownloadDialog.this.secondPhaseDone) 
			{
				DownloadDialog.this.complete = true;
				DownloadDialog.this.dismiss();
			}
		}
	}

	/**
	 * Second phase: one image per product, saved under its file name.
	 */
	public class ImageDownloadTask extends AsyncTask<Void, Integer, Void> 
	{
		@Override
		public void onPreExecute() 
		{

		}

		@Override
		public Void doInBackground(Void... params) 
		{ 
			//전체 다운로드가 완료되기 전에 브래킷으로 이전화면으로 나갔을 경우
			if (isCancelled()) 
			{ 
				return null;
			}
			
			for (BookResource p : DownloadDialog.this.products) 
			{
				String url = p.imageName;
				String path = MetalFrameCatalog.localPath(AppUtils.getFileName(url));
				AppUtils.downloadFile(url, path);
				// 프로그레스바 업데이트
				publishProgress(++DownloadDialog.this.downloadedCount);
				
				//전체 다운로드가 완료되기 전에 브래킷으로 이전화면으로 나갔을 경우
				if (isCancelled()) 
				{ 
					return null; 
				}
			}
			DownloadDialog.this.secondPhaseDone = true;
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values) 
		{
			// 프로그레스바, 퍼센트 업데이트
			DownloadDialog.updateProgress(DownloadDialog.this, values[0]);
		}

		@Override
		public void onPostExecute(Void result)
		{
			// Chaining the sync after the images adds a pass that fetches any image, icon or XML
			// file still missing or empty.
			new ResourceSyncTask().execute();
		}
	}

	public class ResourceSyncTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		public void onPreExecute()
		{
			// Clearing firstPhaseDone here makes dismissal wait until this sync sets it again.
			DownloadDialog.this.firstPhaseDone = false;
		}

		@Override
		public Void doInBackground(Void... params)
		{
			// products 이미지
			for (BookResource p : DownloadDialog.this.products)
			{	
				// 이미지가 존재하지 않거나 크기가 0일경우 바로 다운로드
				String imagePath = MetalFrameCatalog.localPath(AppUtils.getFileName(p.imageName));
				File imageFile = new File(imagePath);
				// A zero-length file counts as missing, so an empty leftover download is fetched
				// again.
				if (!imageFile.exists() || imageFile.length() == 0)
				{
					String imageUrl = p.imageName;
					AppUtils.downloadFile(imageUrl, imagePath);
				}
			}
			// common icon
			AppUtils.getServerUrl(DownloadDialog.this.context);
			String iconUrl = "https://app100.photoprint.example//download/metalframe_s2/icon/icon.xml";
			String iconPath = MetalFrameCatalog.localPathOfUrl(iconUrl);
			File iconFile = new File(iconPath);
			if (!iconFile.exists() || iconFile.length() == 0)
			{
				AppUtils.getServerUrl(DownloadDialog.this.context);
				AppUtils.downloadFile(iconUrl, iconPath);
			}
			
			//product xml
			for (BookResource p : DownloadDialog.this.products)
			{	
				String xmlPath = MetalFrameCatalog.localPathOfUrl(p.xmlName);
				File xmlFile = new File(xmlPath);
				if (!xmlFile.exists() || xmlFile.length() == 0)
				{
					String xmlUrl = p.xmlName;
					AppUtils.downloadFile(xmlUrl, xmlPath);
				}
			}
			
			DownloadDialog.this.firstPhaseDone = true;
			
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			if (DownloadDialog.this.firstPhaseDone && DownloadDialog.this.secondPhaseDone)
			{
				DownloadDialog.this.complete = true;
				DownloadDialog.this.dismiss();
			}
		}
	}
	
	// 글씨 업데이트 처리
	public static void updateProgress(DownloadDialog context, int value)
	{	
		// 프로그레스바 업데이트
		context.progressBar.setProgress(value);
		
		// 프로그레스 퍼센트 업데이트
		float percent = (float) value * 100.0f;
		// Percent is value times 100 divided by totalCount; for example, 5 of 20 gives 25.0.
		// Because the division is in float, a totalCount of 0 gives Infinity or NaN instead of
		// throwing.
		percent = percent / (float) context.totalCount;
		
		// Each update starts a new thread running PercentUpdater, which posts back through the
		// handler to change the view.
		Thread thread = new Thread(new PercentUpdater(context, percent));
		thread.start();
	}
}
