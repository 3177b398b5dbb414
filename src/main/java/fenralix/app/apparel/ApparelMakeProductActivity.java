/*
 * Prepares an apparel product for editing and shows progress while files are fetched. onCreate
 * splits the code extra into product, template and source names, then starts a DownloadTask and a
 * watchdog, pollRunnable. The task loads product settings through ApparelConfigLoader and
 * downloads missing layout, back, front and background files into local folders. It then builds
 * the pages into ApparelEditActivity.pages and, unless cancelled, hands the result to
 * ApparelEditActivity through the static sticker. Progress flows from publishProgress to
 * targetProgress, then one step per 10 ms tick into progressValue and the progress field, which
 * the watchdog compares between checks to offer a retry.
 */
package fenralix.app.apparel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;

import app.apparel.support.EditClickListener;
import app.model.BookmarkStore;
import app.network.StringUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import gif.GifLoader;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

public class ApparelMakeProductActivity extends FenralixBaseActivity {

	public boolean fromCart=false;
	public TextView updateNameText;

	public int state;	// 0: SNS image download, 4: thumbnail update, other: making the product
	public int progress;
	public int lastState;
	public int lastProgress;
	public DownloadTask downloadTask;
	public LoadingView loadingView;
	/**
	 * Static, so it outlives a single instance. onCreate reads the Sticker extra only while it is
	 * null, and doInBackground replaces it with a new BookData.
	 */
	public static BookData sticker = null;
	ArrayList<Integer> widthList = new ArrayList<Integer>();
	ArrayList<Integer> heightList = new ArrayList<Integer>();
	ArrayList<Integer> xList = new ArrayList<Integer>();
	ArrayList<Integer> yList = new ArrayList<Integer>();
	/**
	 * productCode, templateName and sourceName come from fields 0, 1 and 3 of the caret-separated
	 * code extra and are passed to ApparelConfigLoader.
	 */
	public String productCode = "";
	public String templateName = "";
	public String sourceName = "";

	/**
	 * Resolves both paths canonically, which removes .. segments and follows links, and accepts
	 * the name only when it lands strictly below the folder. For example, folder /d/x with ../y
	 * resolves to /d/y, which does not start with /d/x/, so the result is false; a name resolving
	 * to the folder itself fails as well. An IOException also gives false.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.new_design_make_newcalendar);
		if(sticker == null) sticker = (BookData) getIntent().getSerializableExtra("Sticker");
		String code = getIntent().getStringExtra("code");
		if((code.contains("apparel_make"))) {
			try{
				String originCode = "";
				// Each caret becomes caret-plus, so no field is empty, because String.split drops
				// trailing empty fields. For apparel_make_P^T^x^S^a^b^^ the split gives eight
				// fields ending in + and +, and the replace calls turn those into empty strings.
				// Without the plus the array would hold six fields and index 6 would throw.
				// Removing + also strips any plus that belongs to a field's value.
				originCode = code.replace("^", "^+");
				String codeSplit [] = originCode.split("\\^");
				// A code with too few fields throws ArrayIndexOutOfBoundsException at the first
				// missing index. The catch only prints it, so names assigned before that point
				// keep their values.
				productCode = originCode.split("\\^")[0].replace("apparel_make_","");
				templateName = originCode.split("\\^")[1].replace("+","");
				sourceName = originCode.split("\\^")[3].replace("+","");
				String sns = originCode.split("\\^")[6].replace("+","");
				String tagfacebook = originCode.split("\\^")[7].replace("+","");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		updateNameText = findViewById(R.id.txtUpdateName);
		loadingView = findViewById(R.id.loadingView);

		ImageView gifImageView = findViewById(R.id.gifDownloadImage);
		GifLoader.load((GifImageView)gifImageView, this, "gif/upload_icon.gif");
		findViewById(R.id.imClose).setOnClickListener(new EditClickListener(this, 0));
		// execute runs the task on AsyncTask's default serial executor; a retry from pollRunnable
		// uses the thread pool instead.
		downloadTask = new DownloadTask();
		downloadTask.execute();
		// The -1 values keep the first check, made immediately below, from matching the initial
		// state and progress of 0; that check only records them and schedules the next one.
		lastState = -1;
		lastProgress=-1;
		running = true;
		handler = new Handler();
		pollRunnable.run();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the watchdog and the tick loop, so neither posts again after the activity is
		// destroyed.
		handler.removeCallbacks(pollRunnable);
		running = false;
		downloadTask.tickHandler.removeMessages(0);
	}

	@Override
	public void onBackPressed(){
		Dialog dialog = null;
		
		// Both branches ask for confirmation. On confirm they close the screen, cancel the task
		// and clear the shared bookmark list, and only the non-cart branch also disables the exit
		// animation.
		if(fromCart){
			dialog = new LabeledConfirmDialog(ApparelMakeProductActivity.this, "상품만들기를 취소하고\n장바구니로 이동하시겠습니까?", "예", "아니오");
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					LabeledConfirmDialog dlg = (LabeledConfirmDialog)dialog;
					if(dlg.confirmed){
						finish();
						downloadTask.cancel(true);
						BookmarkStore.bookmarks.clear();
					}
				}
			});
		}
		else{		
			dialog = new LabeledConfirmDialog(ApparelMakeProductActivity.this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					LabeledConfirmDialog dlg = (LabeledConfirmDialog)dialog;
					if(dlg.confirmed){
						finish();
						overridePendingTransition(0, 0);
						downloadTask.cancel(true);
						BookmarkStore.bookmarks.clear();
					}
				}
			});
		}
	}

		/**
		 * The finally block uses running to decide whether pollRunnable schedules itself again.
		 */
		public Boolean running = false;
		public Handler handler;
		/**
		 * Interval between watchdog checks, 50 seconds.
		 */
		public int pollDelayMs = 50000;

		public Runnable pollRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					// A stall means neither state nor progress changed since the previous check.
					// For example, if the first downloads take longer than 50 seconds without a
					// publishProgress call, state and progress are still 0 at both checks and the
					// retry dialog opens.
					if((lastState==state) &&
							(progress == lastProgress))
					{

						LabeledConfirmDialog dlg = new LabeledConfirmDialog(ApparelMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
						dlg.show();

						// Polling stops while the dialog is open, and running set to false keeps
						// the finally block from reposting. lastState and lastProgress are still
						// updated after this block.
						handler.removeCallbacks(pollRunnable);
						running  = false;
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								if(dlg.confirmed){
									runOnUiThread(new Runnable() {
										public void run() {
											// Retry cancels an unfinished task and starts a new
											// one on the thread pool. It resets the last values to
											// -1 so the restarted watchdog's first check cannot
											// report a stall.
											if(downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED){
												downloadTask.cancel(true);
											}
											downloadTask = new DownloadTask();
											downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											lastState = -1;
											lastProgress = -1;
											running = true;
											pollRunnable.run();
										}
									});
								}
								else{
									// Declining leaves the screen: to CartActivity when opened
									// from the cart, otherwise by finishing without animation.
									// Both paths clear the bookmarks.
									if(fromCart){
										//장바구니 관련
										downloadTask.cancel(true);
										Intent intent = new Intent(ApparelMakeProductActivity.this,CartActivity.class);
										startActivity(intent);
										finish();
									}
									else{					
										finish();
										overridePendingTransition(0, 0);
										downloadTask.cancel(true);
									}
									BookmarkStore.bookmarks.clear();
								}
							}
						});
					}

					lastState = state;
					lastProgress=progress;
				}
				finally
				{
					if(running)
					{
						handler.postDelayed(pollRunnable, pollDelayMs);
					}
				}
			}
		};

	
	public class DownloadTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * nCount of nTotal pages are done; targetProgress is their percentage, and progressValue
		 * climbs toward it one step per tick.
		 */
		public int nTotal = 0;
		public int nCount = 0;
		public int progressValue = 0;
		public int targetProgress = 0;
		@Override
		public void onPreExecute()
		{
			loadingView.setMaxAndProgress(100, 0);
		}
		
		@Override
		public Void doInBackground(Void... params)
		{		
			// Starts the tick loop. tickHandler was created with the task on the main thread, so
			// its messages run there although this method runs in the background.
			tickHandler.sendEmptyMessageDelayed(0, 3);

			// The loader supplies productInfo, whose imageInfos, sides, material and frontPrefix
			// drive the downloads below.
			ApparelConfigLoader loader = new ApparelConfigLoader(ApparelMakeProductActivity.this, productCode, templateName, sourceName);
			sticker = new BookData();
			sticker.info = loader.productInfo;
			
			for(int iIndex=0;iIndex<sticker.info.imageInfos.size();iIndex++) {
				String fileName = sticker.info.imageInfos.get(iIndex).name;

				// A file is fetched only when it is absent and its name stays inside the target
				// folder, and spaces in the URL are sent as %20.
				File directory = new File(CartAndText.append(new StringBuilder(), StoragePaths.apparelXmlPath, fileName));
				// 동일 파일 있는지 검색 
				if(!directory.exists() && isInsideFolder(StoragePaths.apparelXmlPath, fileName)) {
					PageRenderer.ensureDirectory(StoragePaths.apparelXmlPath);
					AppUtils.getServerUrl(ApparelMakeProductActivity.this);
			
					// 다운로드 처리
					String url = "https://app100.printshop.example//download/apparel_s1/layout/"+fileName;
					if(url.contains(" ")) url = url.replaceAll(" ", "%20");
					UrlAndDownload.download(new StringBuilder(),
							StoragePaths.apparelXmlPath,
							fileName,
							url);
				}
			}
			// Back images use the material value as URL prefix and front images use frontPrefix;
			// both go to apparelBackgroundPath.
			for(int iIndex=0;iIndex<sticker.info.sides.size();iIndex++) {
				for(int iPage=0;iPage < sticker.info.sides.get(iIndex).backImages.size();iPage++) {
					String fileName = sticker.info.sides.get(iIndex).backImages.get(iPage);

					File directory = new File(CartAndText.append(new StringBuilder(), StoragePaths.apparelBackgroundPath, fileName));
					PageRenderer.ensureDirectory(StoragePaths.apparelBackgroundPath);
					// 동일 파일 있는지 검색 
					if(!directory.exists() && isInsideFolder(StoragePaths.apparelBackgroundPath, fileName)) {
					
						// 다운로드 처리
						String url = CartAndText.append(new StringBuilder(), sticker.info.material, fileName);
						if(url.contains(" ")) url = url.replaceAll(" ", "%20");
						UrlAndDownload.download(new StringBuilder(),
								StoragePaths.apparelBackgroundPath,
								fileName,
								url);
					}
				}
				for(int iPage=0;iPage < sticker.info.sides.get(iIndex).frontImages.size();iPage++) {
					String fileName = sticker.info.sides.get(iIndex).frontImages.get(iPage);

					File directory = new File(CartAndText.append(new StringBuilder(), StoragePaths.apparelBackgroundPath, fileName));
					PageRenderer.ensureDirectory(StoragePaths.apparelBackgroundPath);
					// 동일 파일 있는지 검색 
					if(!directory.exists() && isInsideFolder(StoragePaths.apparelBackgroundPath, fileName)) {
					
						// 다운로드 처리
						String url = CartAndText.append(new StringBuilder(), sticker.info.frontPrefix, fileName);
						if(url.contains(" ")) url = url.replaceAll(" ", "%20");
						UrlAndDownload.download(new StringBuilder(),
								StoragePaths.apparelBackgroundPath,
								fileName,
								url);
					}
				}
			}

			sticker.info.brand = templateName;
			// Pages are published through ApparelEditActivity's static field. Unless opened from
			// the cart, the title becomes the first page's background filename, which needs at
			// least one page.
			ApparelEditActivity.pages = sticker.buildPages(ApparelMakeProductActivity.this);
			if(fromCart == false) sticker.title = ApparelEditActivity.pages.get(0).getBackgroundFilename();
			AppUtils.getServerUrl(ApparelMakeProductActivity.this);
			AppUtils.getServerUrl(ApparelMakeProductActivity.this);
			String urlSideLeft = "https://app100.printshop.example//download/apparel_s1/background/";
			
			String dirNameLeft = StoragePaths.apparelBackgroundPath;
			String dirNameRight = StoragePaths.apparelIconPath;
			
			PageRenderer.ensureDirectory(dirNameLeft);
			PageRenderer.ensureDirectory(dirNameRight);

			
			progressValue = 0;
			nCount = 0;
			// Progress counts pages only, so the earlier downloads leave the bar at 0.
			// publishProgress sends state 1, which selects the default caption. With 3 pages, the
			// targets after each page are 33, 66 and 100 by integer division.
			nTotal = ApparelEditActivity.pages.size();
			for(int iIndex=0;iIndex<ApparelEditActivity.pages.size();iIndex++) {
				String filename = ApparelEditActivity.pages.get(iIndex).getBackgroundFilename();
				if(filename != null && isInsideFolder(dirNameLeft, filename) && new File(PathUtil.joinPath(dirNameLeft, filename)).exists() == false) {
					// 왼쪽 이미지 다운로드 처리
					String url = PathUtil.joinPath(urlSideLeft, filename);
					if(url.contains(" ")) url = url.replaceAll(" ", "%20");
					DownloadAndMeasure.download(dirNameLeft,filename,url);
				}

				nCount++;
				publishProgress(1,nCount,nTotal);
				
				// Cancellation is checked once per page, after that page's download.
				if(isCancelled()) break;
			}
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			String text = "";
			int state = values[0];
			switch(state)
			{
				case 0:
					text = "SNS이미지를 다운받고 있습니다.";
					break;
				case 4:
					text = "썸네일 업데이트중";
					break;
				default:
					text = "회원님만의 상품을 만들고 있습니다.";
					break;
			}
			
			com.google.firebase.ProgressCaption.showWithTotal(StringUtils.newBuilder(text, " ").append(values[1]).append("/"), values[2], updateNameText);
			
			// Integer percentage of pages done. nTotal is at least 1 here, because updates are
			// only published inside the page loop.
			targetProgress = (values[1]*100)/values[2];
	        
	        // Pushes the current progressValue to the bar now; the tick loop then raises it toward
	        // the new target.
	        progressHandler.sendEmptyMessage(0);
			
			// pollRunnable compares this state, together with progress, between checks.
			ApparelMakeProductActivity.this.state = values[0];
		}

		/**
		 * Copies progressValue to the loading view and to the activity's progress field that the
		 * watchdog reads.
		 */
		public final Handler progressHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					loadingView.setProgress(progressValue);
					progress = progressValue;
					break;
				}
				return true;
			}
		 });


		 /**
		  * Each tick raises progressValue by at most 1 and reposts itself after 10 ms until the
		  * task is cancelled or finished, so reaching a target of 33 from 0 takes about 33 ticks.
		  */
		 public final Handler tickHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// 타이머 증가
					if(progressValue < targetProgress) {
						progressValue++;

						// 프로그레스바 값 설정
						progressHandler.sendEmptyMessage(0);
					}
			        // 10ms 후에 메시지 다시 보내기
	                if(!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) tickHandler.sendEmptyMessageDelayed(0, 10);

					return true;
				}
			 });
		@Override
		public void onPostExecute(Void result)
		{
			// A cancelled task does not open the editor. Otherwise the bar is filled, the built
			// data goes to ApparelEditActivity through its static design field, and this screen
			// closes without animation.
			if(!isCancelled())
			{
				loadingView.setProgress(loadingView.max);
				// 에디트 뷰로 넘어가야 한다
				ApparelMakeProductActivity activity = ApparelMakeProductActivity.this;
				Intent intent = new Intent(activity, ApparelEditActivity.class);
				ApparelEditActivity.design = sticker;
				intent.putExtra("fromcart", fromCart);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}
	}
