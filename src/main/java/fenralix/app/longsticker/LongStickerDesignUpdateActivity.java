/*
 * Brings a chosen long-sticker design's files up to date before photo selection. DesignUpdateTask
 * downloads each page design's XML template when its stored version is older or the file is
 * missing, builds the sticker pages into LongStickerSelectImageActivity.selectedPhotos, fetches
 * the first page's icon if absent, and then opens LongStickerSelectImageActivity with the sticker.
 * Alongside, stallWatchdog runs on the main-thread handler and compares the progress the task
 * reports with its previous snapshot. When nothing moved it offers a retry, which restarts the
 * task, or a return to design selection, which back press also offers.
 */
package fenralix.app.longsticker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import gif.GifLoader;

import java.io.File;

import listeners.ActivityClickListener;

import app.model.BookmarkStore;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.galrilio.BookData;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.sticker.ui.ProjectState;

import app.upload.LabeledConfirmDialog;

import util.PathUtil;

public class LongStickerDesignUpdateActivity extends fenralix.app.FenralixBaseActivity {
	
	// 업로드할 스티커 정보
	public ProjectState			sticker;
	
	public SharedPreferences 		prefs;
	public DesignUpdateTask		updateTask;
	
	public TextView				updateNameView;
	public int						progressCount;
	public LoadingView				loadingView;
	/**
	 * stage and progressCount are written by onProgressUpdate; lastStage and lastProgressCount are
	 * the watchdog's snapshot from its previous check.
	 */
	public int						stage;
	public int						lastStage;
	public int						lastProgressCount;
	/**
	 * Delay between stall checks: 50,000 ms, i.e. 50 seconds without new progress before the retry
	 * prompt.
	 */
	public int						stallTimeoutMs = 50000;
	/**
	 * While false, a running check does not schedule the next one.
	 */
	public Boolean					watchdogActive = false;
	public Handler handler;
	
	public static final int INITIAL_VALUE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(fenralix.app.R.layout.new_design_make_newcalendar);
		
		prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		
		Intent iPrevious = getIntent();
		
		sticker = (ProjectState) iPrevious.getSerializableExtra("LongSticker");
		
		boolean fromCart = iPrevious.getBooleanExtra("fromcart", false);
		
		updateNameView = findViewById(fenralix.app.R.id.txtUpdateName);
		loadingView = findViewById(fenralix.app.R.id.loadingView);
		GifImageView gifDownloadImage = findViewById(fenralix.app.R.id.gifDownloadImage);
		GifLoader.load(gifDownloadImage, LongStickerDesignUpdateActivity.this, "gif/upload_icon.gif");
		
		findViewById(fenralix.app.R.id.imClose).setOnClickListener(new ActivityClickListener(this, 1));
		
		updateTask = new DesignUpdateTask();
		updateTask.execute();
		
		// Starting the snapshot at -1 makes the first check, which runs at once, never match,
		// since reported values start at 0.
		lastStage = -1;
		lastProgressCount = -1;
		watchdogActive = true;
		
	    handler = new Handler();
	    stallWatchdog.run();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Removing the pending check and clearing the flag stop the watchdog from reposting or
		// prompting after this screen is gone.
		handler.removeCallbacks(stallWatchdog);
		watchdogActive = false;
	}
	

	// Asks whether to retry when the progress has not moved since the last check
	public Runnable stallWatchdog = new Runnable() {
		@Override
		public void run() {
			
			try {
				// A stall means neither stage nor count changed since the last check, e.g. still
				// step 2 after a full interval.
				if (lastStage == stage
						&& progressCount == lastProgressCount) {
					final LabeledConfirmDialog dialog = new LabeledConfirmDialog(
							LongStickerDesignUpdateActivity.this,
							"네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예",
							"아니오");
					dialog.show();
					// The watchdog pauses while the prompt is open: pending checks are removed and
					// the cleared flag keeps finally from reposting.
					handler.removeCallbacks(stallWatchdog);
					watchdogActive = false;
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog2) {
							if (dialog.confirmed) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										if (updateTask != null
												&& updateTask.getStatus() != AsyncTask.Status.FINISHED) {
											// An unfinished task is cancelled with interruption
											// before a fresh one starts.
											updateTask.cancel(true);
										}
										
										updateTask = new DesignUpdateTask();
										// The new task runs on the thread-pool executor, so it
										// does not wait behind the cancelled one on the default
										// serial executor.
										updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										
										
										// Resetting the snapshot and flag and calling run()
										// restarts the checks with the same first-check rule as
										// onCreate.
										lastStage = -1;
										lastProgressCount = -1;
										watchdogActive = true;
										stallWatchdog.run();
									}
								});
							} else {
								Intent iNext = new Intent(LongStickerDesignUpdateActivity.this, LongStickerDesignSelectActivity.class);
								startActivity(iNext);
								finish();
								overridePendingTransition(0, 0);
								updateTask.cancel(true);
								
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				}
				lastStage = stage;
				lastProgressCount = progressCount;
				
			} finally {
				// Reposting in finally keeps the checks going even if building the dialog throws,
				// as long as the flag is still set.
				if (watchdogActive) {
					handler.postDelayed(stallWatchdog, stallTimeoutMs);
				}
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		final Dialog dialog = new LabeledConfirmDialog(LongStickerDesignUpdateActivity.this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog_interface) {
				LabeledConfirmDialog dialog = (LabeledConfirmDialog) dialog_interface;
				if (dialog.confirmed) {
					Intent iNext = new Intent(LongStickerDesignUpdateActivity.this, LongStickerDesignSelectActivity.class);
					startActivity(iNext);
					finish();
					overridePendingTransition(0, 0);
					// Cancelling after finish() interrupts the download in progress; onDestroy
					// then stops the watchdog.
					updateTask.cancel(true);
					
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	
	public class DesignUpdateTask extends AsyncTask<Void, Integer, Void> {
		public boolean success = false;
		
		@Override
		public void onPreExecute() {
			loadingView.setMaxAndProgress(100, 0);
		}

		@Override
		public Void doInBackground(Void ... arg0) {
			int steps = 0;
			int totalSteps = 0;

			SharedPreferences.Editor editor = prefs.edit();
			AppUtils.getServerUrl(LongStickerDesignUpdateActivity.this);
			AppUtils.getServerUrl(LongStickerDesignUpdateActivity.this);
			
			PageRenderer.ensureDirectory(StoragePaths.longStickerFolderPath);
			PageRenderer.ensureDirectory(StoragePaths.longStickerXmlPath);
			
			// One progress step per product, so totalSteps is at least 1 whenever progress is
			// published, since that happens only inside the loop.
			totalSteps = sticker.products.size();  
			for(int i = 0 ; i< sticker.products.size() ; i++){
				BookData bookData = sticker.products.get(i);
				String xmlFileName = bookData.coverItems.get(0).attrName;
				
				// Each design's cached version is kept in prefs under its fontStyle key, and the
				// design's pageCount serves as its remote version.
				String strKey = "LongStickerVersion_" + bookData.fontStyle;
				int remoteVersion = bookData.pageCount;
				int localVersion = prefs.getInt(strKey, 0);
				
				String xmlFile_local_path = PathUtil.concat(StoragePaths.longStickerXmlPath, xmlFileName);
				File mainXml_local_file = new File(xmlFile_local_path);
				
				// Downloads when the server version is higher or the local XML is gone, e.g.
				// remote 3 with stored 2, or a deleted file with equal versions.
				if(remoteVersion > localVersion || !mainXml_local_file.exists()){
					String URL_xml = PathUtil.concat("https://files.example//download/longsticker_s1/xml/", xmlFileName);
					// Spaces in the file name are percent-encoded so the URL stays valid.
					if(URL_xml.contains(" ")){
						URL_xml = URL_xml.replaceAll(" ", "%20");
					}
					DownloadAndMeasure.download(StoragePaths.longStickerXmlPath, xmlFileName, URL_xml);
					
					editor.putInt(strKey, remoteVersion);
					editor.commit();
				}
				
				steps += 1;
				publishProgress(0, steps, totalSteps);
				
				// Cancellation is checked after each design, so a cancelled run stops between
				// downloads and leaves success false.
				if (isCancelled()) {
					return null;
				}
			}
					
			// Pages are built only after every template has been checked, and are stored in the
			// static field of the next activity.
			LongStickerSelectImageActivity.selectedPhotos = sticker.buildStickerPages(LongStickerDesignUpdateActivity.this);
			
			String thumb_filePath = StoragePaths.longStickerIconPath;
			PageRenderer.ensureDirectory(thumb_filePath);
			
			// Only the first page's first icon is fetched, and only when it is not already on
			// disk.
			if(LongStickerSelectImageActivity.selectedPhotos.get(0).iconImages.size() > 0){
				String icon = LongStickerSelectImageActivity.selectedPhotos.get(0).iconImages.get(0).fileName;
				String thumb_local_path = PathUtil.concat(thumb_filePath, icon);
				File localFile = new File(thumb_local_path);
				if(!localFile.exists() ){
					AppUtils.getServerUrl(LongStickerDesignUpdateActivity.this);
					String URL_icon = "https://files.example//download/longsticker_s1/icon/" + icon;
					if(URL_icon.contains(" ")){
						URL_icon = URL_icon.replaceAll(" ", "%20");
					}
					DownloadAndMeasure.download(thumb_filePath, icon, URL_icon);
				}
			}

			success = true;
			return null;
		}

		@Override
		public void onProgressUpdate(Integer ... values) {
			String stageName = "";
			switch (values[0]) {
				case 0:
					stageName = "디자인템플릿 업데이트중";
					break;
				case 1:
					stageName = "레이아웃 업데이트중";
					break;
				case 2:
					stageName = "그리드 업데이트중";
					break;
				case 3:
					stageName = "업데이트 완료";
					break;
			}
			updateNameView.setText(stageName + " " + values[1] + "/" + values[2]);
			
			// Percent by integer division, e.g. step 2 of 3 gives 66.
			int progress = values[1] * 100 / values[2];
			loadingView.setProgress(progress);
			// Storing stage and count here is what the stall watchdog compares against.
			stage = values[0];
			progressCount = values[1];
		}

		@Override
		public void onPostExecute(Void result) {
			if(isCancelled())return;
			
			if (success) {
				updateNameView.setText("업데이트 완료");
				loadingView.setProgress(loadingView.max);
				Intent iNext = new Intent(LongStickerDesignUpdateActivity.this, LongStickerSelectImageActivity.class);
				iNext.putExtra("LongSticker", sticker);
				startActivity(iNext);
				finish();
				overridePendingTransition(0, 0);
			} else {
				Toast.makeText(LongStickerDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();

				Intent iNext = new Intent(LongStickerDesignUpdateActivity.this, LongStickerDesignSelectActivity.class);
				startActivity(iNext);
				finish();
				overridePendingTransition(0, 0);
				
				BookmarkStore.bookmarks.clear();
			}
		}
	}
}
