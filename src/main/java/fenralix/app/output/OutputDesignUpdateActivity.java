/*
 * Downloads the background and layout template files for the chosen output design while showing
 * progress, then opens the image-selection screen on success or returns to design selection
 * otherwise. onCreate starts a DesignUpdateTask and the stallCheck poller. The task's progress
 * callbacks write stage and progress, and the poller compares them every pollIntervalMs with the
 * values it saw on its previous run. Template versions kept in SharedPreferences decide whether
 * files already on disk are fetched again, and they are stored only after a run with no failed
 * download. Each path back to design selection clears BookmarkStore.bookmarks.
 */
package fenralix.app.output;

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

import common.LayoutInfo;
import util.PathUtil;

import app.network.ColorProfileUtil;
import app.network.StringUtils;

import java.io.File;

import app.model.BookmarkStore;

import pl.droidsonroids.gif.GifImageView;

import gif.GifLoader;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.layoutchange.BackClickListener;
import app.layoutchange.DesignState;
import app.layoutchange.PaperConfigLoader;

public class OutputDesignUpdateActivity extends FenralixBaseActivity {

	
	/**
	 * Delay in milliseconds between stall checks, so a stall is noticed only after 50 seconds
	 * without progress.
	 */
	public int pollIntervalMs = 50000;
	public Boolean isPolling = false;
	public Handler handler;
	// Every poll interval, offers a retry when the download made no progress since the last check
	public Runnable stallCheck = new Runnable() {
		@Override
		public void run() {
			try{
				// Both values must match the previous snapshot. For example, if the last check saw
				// stage 0 and item 7 and the task is still at stage 0 and item 7, the dialog
				// opens; if it reached item 8, the check just takes a new snapshot.
				if( lastStage == stage && progress == lastProgress)
				{
				  LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(OutputDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
					confirmDialog.show();
					// Clearing isPolling here makes the finally block skip rescheduling, so no
					// second dialog can open while this one is showing.
					handler.removeCallbacks(stallCheck);
					isPolling = false;

					confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (confirmDialog.confirmed) {
								OutputDesignUpdateActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
											updateTask.cancel(true);

										updateTask = new DesignUpdateTask();
										// Running on the thread pool lets the new task start even
										// if the cancelled one is still blocked in a download on
										// the default serial executor that execute() uses.
										updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										// Resetting to -1 makes the immediate stallCheck.run()
										// below fail the comparison, because stage is never
										// negative. The poll restarts from a fresh snapshot
										// instead of reopening the dialog.
										lastStage = -1;
										lastProgress = -1;
										isPolling = true;
										stallCheck.run();
									}
								});
							} else {
								Intent intent = new Intent(OutputDesignUpdateActivity.this, OutputDesignSelectActivity.class);
								intent.putExtra("Product", output.designType);
								startActivity(intent);
								finish();
								overridePendingTransition(0, 0);
								updateTask.cancel(true);
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				}
				// The snapshot is taken on every run, including the one that opened the dialog.
				lastStage = stage;
				lastProgress = progress;
			}finally{
				// Rescheduling sits in finally so that an exception in the check does not stop
				// polling while isPolling is still true.
				if(isPolling)
					handler.postDelayed(stallCheck, pollIntervalMs);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removing the pending callback stops stallCheck from firing, and possibly showing a
		// dialog, after the activity is gone.
		handler.removeCallbacks(stallCheck);
		isPolling = false;
	}

	public static final int NONE = 0; 

	public DesignUpdateTask updateTask;
	
	public DesignState output;
	
	public LoadingView loadingView;
	public TextView updateNameText;
	public LayoutInfo layoutTemplate;
	public LayoutInfo backgroundTemplate;
	public SharedPreferences preferences;
	/**
	 * lastStage and lastProgress are stallCheck's snapshot, while stage and progress are written
	 * only by onProgressUpdate on the UI thread.
	 */
	public int  lastStage;
	public int  lastProgress;
	public int stage;
	public int progress;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.new_design_make_newcalendar);
		preferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		output = (DesignState) getIntent().getSerializableExtra("Output");
		getIntent().getBooleanExtra("fromcart", false); 
		updateNameText = findViewById(R.id.txtUpdateName);
		loadingView = findViewById(R.id.loadingView);
		
		GifLoader.load(findViewById(R.id.gifDownloadImage), OutputDesignUpdateActivity.this, "gif/upload_icon.gif");
		findViewById(R.id.imClose).setOnClickListener(new BackClickListener(this));
		// The handler must exist before stallCheck.run() is called, because that call posts the
		// next check through it.
		updateTask = new DesignUpdateTask();
		updateTask.execute();
		lastStage = -1;
		lastProgress = -1;
		isPolling = true;
		handler = new Handler();
		isPolling = true;
		// The first run compares against -1, so it only records a snapshot and schedules the next
		// check.
		stallCheck.run();
	}

	public class DesignUpdateTask extends AsyncTask<Void, Integer, Void> {
		public boolean completed = false;
		/**
		 * When set, every background file is downloaded again even if it exists locally. When
		 * clear, only missing files are fetched.
		 */
		public boolean backgroundOutdated = false;
		public boolean layoutOutdated = false;
		
		@Override
		public void onPreExecute() {
			loadingView.setMaxAndProgress(100, 0);
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Set when a download reports a failure (no network, a full disk, a missing file).
			boolean failed = false;
			PaperConfigLoader loader = new PaperConfigLoader(OutputDesignUpdateActivity.this, output.designType, "111");
			// Stored versions default to 0, so on first use any template with a positive version
			// counts as outdated.
			int localBackgroundVerion = preferences.getInt("OutPutBackgroundVersion", 0);
			int localLayoutVerion = preferences.getInt("OutPutLayoutVersion", 0);
			backgroundTemplate = loader.backgroundConfig;
			layoutTemplate = loader.layoutConfig;
			// For example, a stored version of 3 and a config version of 5 marks the backgrounds
			// outdated. After a fully successful run, onPostExecute stores 5.
			if(localBackgroundVerion < backgroundTemplate.version)
				backgroundOutdated = true;
			if(localLayoutVerion < layoutTemplate.version)
				layoutOutdated = true;

			AppUtils.getServerUrl(OutputDesignUpdateActivity.this);
			AppUtils.getServerUrl(OutputDesignUpdateActivity.this);

			String backgroundDir = StoragePaths.outputBackgroundPath;
			String layoutDir = StoragePaths.outputLayoutPath;
			PageRenderer.ensureDirectory(backgroundDir);
			PageRenderer.ensureDirectory(layoutDir);
			
			int total = 0;
			// The factor 3 matches the three files and three publishProgress calls made per
			// background item below.
			for (int iPage = 0; iPage < backgroundTemplate.groups.size(); iPage++) {
				total = ColorProfileUtil.sizeTimesOffset(backgroundTemplate.groups.get(iPage).items, 3, total);
			}

			int current = 0;

			for (int iPage = 0; iPage < backgroundTemplate.groups.size(); iPage++) {
				for (int iCell = 0; iCell < backgroundTemplate.groups.get(iPage).items.size(); iCell++) {
					String fileName1 = backgroundTemplate.groups.get(iPage).items.get(iCell).xml;
					File local = new File(PathUtil.resolve(backgroundDir, fileName1));
					if(backgroundOutdated || local.exists() == false)
						if(AppUtils.downloadFile(backgroundDir, fileName1, PathUtil.resolve("https://app100.download.example//download/paper_fancy_s2/background/", fileName1)) != null) failed = true;
					// Progress is published for every file, whether it was downloaded or skipped,
					// so current counts up to total.
					publishProgress(NONE, ++current, total);
					// Checking after each file lets a cancel from the dialogs stop the loop within
					// one download.
					if(isCancelled())
						return null;

					String fileName2 = backgroundTemplate.groups.get(iPage).items.get(iCell).editThumb;
					local = new File(PathUtil.resolve(backgroundDir, fileName2));
					if(backgroundOutdated || local.exists() == false)
						if(AppUtils.downloadFile(backgroundDir, fileName2, PathUtil.resolve("https://app100.download.example//download/paper_fancy_s2/background/", fileName2)) != null) failed = true;
					publishProgress(NONE, ++current, total);
					if(isCancelled())
						return null;

					String fileName3 = backgroundTemplate.groups.get(iPage).items.get(iCell).thumb;
					local = new File(PathUtil.resolve(backgroundDir, fileName3));
					if(backgroundOutdated || local.exists() == false)
						if(AppUtils.downloadFile(backgroundDir, fileName3, PathUtil.resolve("https://app100.download.example//download/paper_fancy_s2/background/", fileName3)) != null) failed = true;
					publishProgress(NONE, ++current, total);
					if(isCancelled())
						return null;
				}
			}
			
			// The counter restarts for layouts, with a factor of 2 for the two files per item. The
			// progress bar therefore runs from zero again for stage 1.
			total = 0;
			for (int iPage = 0; iPage < layoutTemplate.groups.size(); iPage++) {
				total = ColorProfileUtil.sizeTimesOffset(layoutTemplate.groups.get(iPage).items, 2, total);
			}
			
			current = 0;

			for (int iPage = 0; iPage < layoutTemplate.groups.size(); iPage++) {
				for (int iCell = 0; iCell < layoutTemplate.groups.get(iPage).items.size(); iCell++) {
					String fileName1 = layoutTemplate.groups.get(iPage).items.get(iCell).xml;
					File local = new File(PathUtil.resolve(layoutDir, fileName1));
					if(layoutOutdated || local.exists() == false)
						if(AppUtils.downloadFile(layoutDir, fileName1, PathUtil.resolve("https://app100.download.example//download/paper_fancy_s2/layout/", fileName1)) != null) failed = true;
					publishProgress(NONE + 1, ++current, total);
					if(isCancelled())
						return null;
					
					String fileName3 = layoutTemplate.groups.get(iPage).items.get(iCell).thumb;
					local = new File(PathUtil.resolve(layoutDir, fileName3));
					if(layoutOutdated || local.exists() == false)
						if(AppUtils.downloadFile(layoutDir, fileName3, PathUtil.resolve("https://app100.download.example//download/paper_fancy_s2/layout/", fileName3)) != null) failed = true;
					publishProgress(NONE + 1, ++current, total);
					if(isCancelled())
						return null;
				}
			}
			// Set only when both loops finish without being cancelled and every download succeeded;
			// onPostExecute reads it to choose between the success path and the failure path.
			completed = !failed;
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			String type = "";
			
			switch(values[0]) {
			case NONE:
				type = "배경템플릿 업데이트중";
				break;

			case NONE + 1:
				type = "레이아웃 업데이트중";
				break;
				
			case NONE + 2:
				type = "그리드 업데이트중";
				break;
				
			case NONE + 3:
				type = "업데이트 완료";
				break;
			}

			// For example, current 9 of total 36 gives 9 * 100 / 36 = 25 percent. Integer division
			// rounds down.
			int per = values[1] * 100 / values[2];
			loadingView.setProgress(per);
			com.google.firebase.ProgressCaption.showWithTotal(StringUtils.newBuilder(type, " ").append(values[1]).append("/"), values[2], updateNameText);
			// These two fields are what stallCheck reads to tell whether the download is still
			// moving.
			stage = values[0];
			progress = values[1];
		}
		
		@Override
		public void onPostExecute(Void result) {
			// A task cancelled by a retry or the back dialog must not navigate, because its
			// replacement or the new screen already owns the flow.
			if(isCancelled())
				return;
			
			if(completed) {
				updateNameText.setText("업데이트 완료");
				loadingView.setProgress(loadingView.max);
				SharedPreferences.Editor editor = preferences.edit();
				// A version is written only for the part that was outdated. commit() writes
				// synchronously before the activity moves on.
				if(backgroundOutdated)
					editor.putInt("OutPutBackgroundVersion", backgroundTemplate.version);
				if(layoutOutdated)
					editor.putInt("OutPutLayoutVersion", layoutTemplate.version);
				editor.commit();

				// The page list is built and stored in the static field before the next activity
				// starts, so it is ready when that screen opens.
				OutputSelectDuplicationImageActivity.photoList = output.createPages(OutputDesignUpdateActivity.this,true);

				Intent intent = new Intent(OutputDesignUpdateActivity.this, OutputSelectDuplicationImageActivity.class);
				intent.putExtra("Output", output);
				intent.putExtra("Layout", layoutTemplate);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				// On failure the stored versions stay unchanged, so the next attempt treats the
				// same templates as outdated again.
				Toast.makeText(OutputDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(OutputDesignUpdateActivity.this, OutputDesignSelectActivity.class);
				intent.putExtra("Product", output.designType);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				BookmarkStore.bookmarks.clear();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		LabeledConfirmDialog confirmdiom = new LabeledConfirmDialog(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		confirmdiom.show();
		confirmdiom.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(((LabeledConfirmDialog)dialog).confirmed) {
					Intent intent = new Intent(OutputDesignUpdateActivity.this, OutputDesignSelectActivity.class);
					intent.putExtra("Product", output.designType);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					// Cancelling with interruption makes the download loop's isCancelled checks
					// stop it. The stall poller is removed in onDestroy after finish().
					updateTask.cancel(true);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}
}
