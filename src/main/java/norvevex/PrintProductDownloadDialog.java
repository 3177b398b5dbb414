/*
 * Dialog that lists the wallet themes from WalletXml, shows their summed size, and on confirm
 * downloads the theme info XML and each product XML while advancing a progress bar. When that
 * finishes, SaveProductInfoTask fetches any file still missing or empty, stores the update version
 * and the product list as JSON in preferences, sets downloadDone and dismisses. Both inner tasks
 * share the products list, progressMax and downloadedCount with the dialog. products is filled in
 * onCreate, and progressMax is set in the confirm handler before the first task starts.
 */
package norvevex;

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

import app.text.TextFormatter;

import app.render.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ContentItem;

import fenralix.app.R;

import wallet.WalletXml;

// 인화지갑 제작 시 다운로드 대화상자
public class PrintProductDownloadDialog extends Dialog {
	public String message = "지갑사진인화 서비스를\n업데이트 합니다.";
	public ProgressBar progressBar;
	/**
	 * Divisor for the percentage; with an empty product list no progress is published, so it is
	 * never used for division.
	 */
	public int progressMax;
	/**
	 * Set only after both tasks finish, so closing with the close button leaves it false.
	 */
	public boolean downloadDone = false;
	public Context context;
	/**
	 * Incremented once per product XML, so the bar reaches progressMax when every product has been
	 * fetched.
	 */
	public int downloadedCount = 0;
	public ArrayList<ContentItem> products = new ArrayList<ContentItem>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);
        // Must run before the size sum below and before confirm reads products.size().
        products.addAll(WalletXml.loadThemes(context));
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Hiding the button row prevents a second confirm press while the task runs.
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				progressMax = products.size();
				progressBar.setMax(progressMax);
				
				// Thread pool executor lets this run alongside other AsyncTasks instead of queuing
				// on the serial default.
				new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
        });

        TextView textCaption1 = findViewById(R.id.txtTitle);
		// The returned format is reused below for the total download size.
		DecimalFormat fmt = TextFormatter.showWithFormat(textCaption1, message, "#,###.#");
		
		TextView textDownLoadSize = findViewById(R.id.txtDownLoadSize);
		StringBuilder tmpBuilder = new StringBuilder();
		tmpBuilder.append("다운로드 사이즈 - ");
		double downloadTotal = 0;

		// Sums every product's contentSize, shown as MB; sizes 1.5 and 2.25 give 3.75.
		for (int i=0 ; i < products.size(); i++)
		{
			downloadTotal = downloadTotal+products.get(i).contentSize;
		}
		
		textDownLoadSize.setText(tmpBuilder.append(fmt.format(downloadTotal)).append("MB").toString());

		// The progress area stays hidden until confirm is pressed.
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}
	
	public PrintProductDownloadDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	// 상품 XML 파일 다운로드 작업
	public class ImageDownloadTask extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Lets PercentUpdater reach the dialog's views through the task.
		 */
		public final PrintProductDownloadDialog dialog = PrintProductDownloadDialog.this;
		
		/**
		 * Created when the task is constructed in the click listener, so it is bound to the main
		 * thread's looper, and PercentUpdater posts UI work through it.
		 */
		public Handler handler = new Handler(); 
		
        @Override
        protected void onPreExecute() { }
         
        @Override
        protected Void doInBackground(Void... arg0) {
    		// 상품정보 XML 파일 다운로드 
    		AppUtils.getServerUrl(context);
    		String themeInfoXmlUrl = "https://files.printshop.example//download/wallet/icon/icon.xml";
    		
    		// Local path where the downloaded theme info file is stored.
    		String filePath = WalletXml.getXmlPath(themeInfoXmlUrl);
    		AppUtils.getServerUrl(context);
    		// Unlike SaveProductInfoTask, this pass downloads the theme info file even when it
    		// already exists.
    		AppUtils.downloadFile(themeInfoXmlUrl, filePath);
    		
    		// 상품 XML 파일 다운로드 
    		for(ContentItem product : products) {
    			String xmlUrl = product.xmlUrl;
    			
    			String xmlFilePath = WalletXml.getXmlPath(xmlUrl);
    			
	        	AppUtils.downloadFile(xmlUrl, xmlFilePath);
	        	// Pre-increment makes the first update report 1; cancellation is checked after
	        	// each download, so the current file completes before the loop stops.
	        	publishProgress(++downloadedCount);	// 진행률 넘김
	        	// 취소 여부
	        	if(isCancelled()) break;
	         }
    		
            return null;
        }
        
        public float progressPercent;

        @Override
        protected void onProgressUpdate(Integer... values) {
        	progressBar.setProgress(values[0]);
      	  
        	// 퍼센트 텍스트 업데이트
        	progressPercent = (float)values[0] * 100 / (float)progressMax;
          	  
        	// The new thread only posts back to the handler, so the text change still happens on
        	// the main thread.
        	new Thread(new PercentUpdater(this)).start();
          
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	// Started with plain execute, so it runs on the default serial executor.
        	new SaveProductInfoTask().execute();
        }
    }
	
	// 상품정보 갱신 작업
	@SuppressWarnings("deprecation")
	public class SaveProductInfoTask extends AsyncTask<Void, Void, Void>  {
		
        @Override
        protected void onPreExecute() { }
         
        @Override
        protected Void doInBackground(Void... arg0) {
         	// 상품정보 XML 파일이 없을 때만 다운로드 
    		AppUtils.getServerUrl(context);
    		String themeInfoXmlUrl = "https://files.printshop.example//download/wallet/icon/icon.xml";
    		
    		String filePath = WalletXml.getXmlPath(themeInfoXmlUrl);
    		File themeInfoFile = new File(filePath);
    		// Only a missing or zero-length file is fetched again, which retries whatever the
    		// first pass failed to write.
    		if (!themeInfoFile.exists() || themeInfoFile.length() == 0L) {
    			AppUtils.getServerUrl(context);
    			AppUtils.downloadFile(themeInfoXmlUrl, filePath);
    		}
    		
    		// 없는 상품 XML 파일만 다운로드 
    		for(ContentItem product : products) {
    			File xmlFile = new File(WalletXml.getXmlPath(product.xmlUrl));
    			// Products whose XML already has content are skipped.
    			if (xmlFile.exists() && xmlFile.length() != 0L) {
    				continue;
    			}
    			String xmlUrl = product.xmlUrl;
    			
        		String xmlFilePath = WalletXml.getXmlPath(xmlUrl);
	        	AppUtils.downloadFile(xmlUrl, xmlFilePath);
	         }
    		
    		// 테마 정보 버전 저장
    		String version = WalletXml.getUpdateVersion(context);
    		try {
        		AppUtils.setPrefString(context, 
        				"norveVex_updated_product_info_version", version);
        	} catch (Exception e) {
        	}
    		
          	return null;
        } 
         
        /**
         * Runs on the main thread and writes one JSON object per product with short keys such as
         * id, size and xml.
         */
        protected void onPostExecute(Void result) {
           	// 상품정보 저장
           	try {
           		JSONArray array = new JSONArray();
           		for (ContentItem product : products) {
           			JSONObject object = new JSONObject();
           			object.put("id", product.contentId);
           			object.put("name", product.contentName);
           			object.put("path", product.contentPath);
           			object.put("size", product.contentSize);
           			object.put("version", product.contentVersion);
           			object.put("hot", product.hotness);
           			object.put("desc", product.description);
           			object.put("img", product.imageUrl);
           			object.put("xml", product.xmlUrl);
           			array.put(object);
           		}
           		// An exception here skips storing the list, but the dialog is still marked done
           		// and dismissed.
           		AppUtils.setPrefString(
           				context,
           				"norveVex_updated_product_info", 
           				array.toString());
        	} catch (Exception e) {
        	}
           		
           	downloadDone = true;
    		dismiss();
        }
    }
}
