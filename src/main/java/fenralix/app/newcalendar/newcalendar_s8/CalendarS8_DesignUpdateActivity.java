/*
 * Shows a progress screen while a worker task downloads every missing file a calendar design needs
 * into the background, layout, grid and icon folders, then builds the calendar pages and opens the
 * next editing screen. onCreate starts DesignUpdateTask and a watchdog Runnable posted on a
 * Handler. The task reports stage and step count through onProgressUpdate, which stores them in
 * the activity's stage and progress fields. The watchdog compares those fields every
 * retryDelayMillis. When nothing has moved, it stops itself and asks whether to restart the task
 * or abandon it. Back press, a failed update and a declined retry all return to
 * CalendarS8_DesignSelectActivity with the product code and clear BookmarkStore.bookmarks.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import gif.GifLoader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.UrlAndDownload;

import app.calendar.BackgroundItem;
import app.calendar.CalendarLoader;
import app.calendar.LayoutConfigLoader;
import app.calendar.ui.CalendarProject;
import app.model.BookmarkStore;
import app.network.ColorProfileUtil;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.ActionClickListener;
import app.upload.LabeledConfirmDialog;

import common.LayoutInfo;
import util.PathUtil;

import com.google.firebase.LayoutHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarTheme;
import fenralix.app.widgets.LoadingView;

public class CalendarS8_DesignUpdateActivity extends FenralixBaseActivity
{
	public static final int initialCode = 0;
	/**
	 * Project read from the "Calendar" intent extra; the task may set its settings and mode,
	 * builds its pages, and passes it to the next screen as the same extra.
	 */
	public CalendarProject calendar;
	/**
	 * Current worker; it is replaced on each retry and cancelled from onDestroy, from a confirmed
	 * back press and from a declined retry.
	 */
	public CalendarS8_DesignUpdateActivity.DesignUpdateTask updateTask;
	/**
	 * Layout configuration the task reads from LayoutConfigLoader; its version decides whether
	 * layouts are fetched again, and it is sent to the image selection screen.
	 */
	public LayoutInfo layout;
	/**
	 * Set only outside the cart path, by matching the product's size name; its pageFormation
	 * becomes calendar.mode when the project has no pages yet.
	 */
	public BackgroundItem selectedTemplate;
	/**
	 * Stores the last installed background and layout version numbers under per-theme keys, so
	 * unchanged files are fetched only when missing.
	 */
	public SharedPreferences prefs;
	public TextView titleView;
	public LoadingView loadingView;
	/**
	 * From the "fromcart" extra; it selects how the theme is found, how pages are built and which
	 * screen follows.
	 */
	public boolean fromCart;

	public Handler handler;
	public Runnable retryRunnable;
	/**
	 * While true, each watchdog run reposts itself from its finally block; it is cleared before
	 * the retry dialog and in onDestroy so the loop stops.
	 */
	public Boolean running = false;
	/**
	 * Watchdog period of 50000 ms (50 seconds): a stage and count unchanged for this long counts
	 * as a stalled download.
	 */
	public int retryDelayMillis = 50000;

	/**
	 * progress and stage are written by onProgressUpdate on the UI thread, and the watchdog copies
	 * them into lastProgress and lastStage; -1 in the last values means no check has run yet for
	 * the current task.
	 */
	public int lastProgress, progress;
	public int lastStage, stage;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes the pending watchdog post and clears running, so a run already under way does
		// not repost itself in its finally block.
		this.handler.removeCallbacks(this.retryRunnable);
		this.running = false;
		if (this.updateTask != null)
		{
			// Cancels with interrupt; the task checks isCancelled between downloads, and
			// onPostExecute then opens no screen.
			this.updateTask.cancel(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, so the title bar is removed first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(fenralix.app.R.layout.new_design_make_newcalendar);

		prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		calendar = (CalendarProject) this.getIntent().getSerializableExtra("Calendar");
		fromCart = this.getIntent().getBooleanExtra("fromcart", false);

		titleView = findViewById(fenralix.app.R.id.txtUpdateName);
		loadingView = findViewById(fenralix.app.R.id.loadingView);
		GifImageView gifView = findViewById(fenralix.app.R.id.gifDownloadImage);
		GifLoader.load(gifView, this, "gif/upload_icon.gif");
		View.OnClickListener OnCloseClick = new ActionClickListener(this,1);

		findViewById(fenralix.app.R.id.imClose).setOnClickListener(OnCloseClick);

		// The task starts before the watchdog fields are set. This is harmless because
		// onProgressUpdate runs on the UI thread and cannot fire until onCreate returns.
		updateTask = new DesignUpdateTask();
		updateTask.execute();

		// -1 never equals a published stage (1 to 3), so the first check after a start or restart
		// records the values without prompting.
		lastStage = -1;
		lastProgress = -1;
		running = true;
		handler = new Handler();
		// 진행 상황이 이전 확인 이후 그대로이면 재시도 여부를 묻는다.
		retryRunnable = new Runnable() {
			// Each run compares the current stage and count with those seen on the previous run.
			// When they are equal, it shows the retry dialog instead of waiting longer. Example:
			// stage 2 at 14 of 40 on two runs 50 seconds apart triggers the prompt.
			@Override
			public void run() {
				try { 
					if (lastStage == stage && progress == lastProgress) {
						final LabeledConfirmDialog dialog = new LabeledConfirmDialog(CalendarS8_DesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
						dialog.show();
						// The watchdog halts while the dialog is open: with running false, the
						// finally block below does not repost.
						handler.removeCallbacks(retryRunnable);
						running = false;
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								if (dialog.confirmed) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The stalled task may still be inside a download, so
											// it is cancelled before being replaced; its
											// onPostExecute then does nothing.
											if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
												updateTask.cancel(true);
											}
											updateTask = new DesignUpdateTask();
											// execute() runs tasks one at a time, so a new task
											// there would wait for the cancelled one to return;
											// the thread pool lets it start at once.
											updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											// Resets the last values and calls run directly; that
											// run records the current values and restarts the
											// periodic posts from its finally block.
											lastStage = -1;
											lastProgress = -1;
											CalendarS8_DesignUpdateActivity.this.running = true;
											CalendarS8_DesignUpdateActivity.this.retryRunnable.run();
										}
									});
								} else {
									// Declining the retry abandons the update and returns to
									// design selection for the same product code.
									Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_DesignSelectActivity.class);
									intent.putExtra("Product", calendar.cardType);
									CalendarS8_DesignUpdateActivity.this.startActivity(intent);
									CalendarS8_DesignUpdateActivity.this.finish();
									CalendarS8_DesignUpdateActivity.this.overridePendingTransition(0,0);
									updateTask.cancel(true);
									BookmarkStore.bookmarks.clear();
								}
							}
						});
					}
					// Recorded on every run, so each comparison spans exactly one period.
					lastStage = stage;
					lastProgress = progress;
				} finally {
					// The finally block keeps the loop going even if the check throws; the loop
					// stops only once running is false.
					if (running) {
						handler.postDelayed(retryRunnable, retryDelayMillis);
					}
				}
			}
		};
		running = true;
		// The first check runs at once on the UI thread; it records the starting values and
		// schedules the next check 50 seconds later.
		retryRunnable.run();
	}

	@Override
	public void onBackPressed()
	{
		// Back does not leave at once. Only a confirmed dialog cancels the task and returns to
		// design selection; dismissing without confirming leaves the update running.
		final LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (((LabeledConfirmDialog) dialog).confirmed)
				{
					Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_DesignSelectActivity.class);
					intent.putExtra("Product", calendar.cardType);
					CalendarS8_DesignUpdateActivity.this.startActivity(intent);
					CalendarS8_DesignUpdateActivity.this.finish();
					CalendarS8_DesignUpdateActivity.this.overridePendingTransition(0,0);
					updateTask.cancel(true);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	/**
	 * Downloads every missing file a calendar design needs in stages 1 to 3, then builds the pages
	 * and hands them to the next screen. Each download is followed by an isCancelled check so
	 * cancel(true) stops the work between files. Succeeded is set only at the very end, and only
	 * when every download succeeded, so any early return or failed download means failure.
	 */
	public class DesignUpdateTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * Read by onPostExecute to choose the next screen; it stays false on cancellation, on an
		 * early return and on any failed download.
		 */
		public boolean succeeded = false;
		/**
		 * Set when the theme's kind number exceeds the stored background version; it forces
		 * background files to download even when present.
		 */
		public boolean backgroundChanged = false;
		/**
		 * Set when the layout configuration's version exceeds the stored layout version; it forces
		 * matching layouts and thumbnails to download again.
		 */
		public boolean layoutChanged = false;

		@Override
		public void onPreExecute()
		{
			// The bar runs from 0 to 100; onProgressUpdate converts each step count to a
			// percentage.
			loadingView.setMaxAndProgress(100, 0);
		}

		@Override
		public Void doInBackground(Void... params)
		{
			// Set when a download reports a failure (no network, a full disk, a missing file).
			boolean failed = false;
			// Each target folder is created before any download is written into it.
			final String backgroundPath = StoragePaths.calendarBackgroundPath;
			PageRenderer.ensureDirectory(backgroundPath);
			final String layoutPath = StoragePaths.calendarLayoutPath;
			PageRenderer.ensureDirectory(layoutPath);
			final String gridPath = StoragePaths.calendarGridPath;
			PageRenderer.ensureDirectory(gridPath);

			// From the cart, the theme is found again from the saved category and the print size
			// of cardType, and each saved page's background and frame is fetched if missing.
			// Otherwise a template whose size matches the product code is chosen; its page formation is used
			// when new pages are built.
			if (fromCart)
			{
				// Picks the theme whose colorName contains the print size of the product code and
				// whose backgroundFile equals the saved category; with no match, calendar.settings
				// keeps its earlier value.
				CalendarLoader productLoader = new CalendarLoader(CalendarS8_DesignUpdateActivity.this);
				for (CalendarTheme item : productLoader.products)
				{
					if (item.colorName.contains(PageRenderer.codeToPrintSize(calendar.cardType)))
					{
						if (calendar.category.equals(item.backgroundFile))
						{
							calendar.settings = item;
							break;
						}
					}
				}

				final String pageBackgroundPath = StoragePaths.calendarBackgroundPath;
				final String pageLayoutPath = StoragePaths.calendarLayoutPath;
				// Each saved page's background (caption) and frame are fetched only when absent; a
				// non-null result from downloadFile counts as a failure here and below.
				for (app.calendar.ui.CalendarPage entry : calendar.pages)
				{
					String backgroundFile = entry.caption;
					if (!new File(PathUtil.join(pageBackgroundPath, backgroundFile)).exists())
					{
						AppUtils.getServerUrl(CalendarS8_DesignUpdateActivity.this);
						if (AppUtils.downloadFile(pageBackgroundPath, backgroundFile, "https://downloads.example/download/calendar_s9/background/" + backgroundFile) != null) failed = true;
					}
					String frameFile = entry.frameName;
					if (!new File(PathUtil.join(pageLayoutPath, frameFile)).exists())
					{
						AppUtils.getServerUrl(CalendarS8_DesignUpdateActivity.this);
						if (AppUtils.downloadFile(pageLayoutPath, frameFile, "https://downloads.example/download/calendar_s9/layout/" + frameFile) != null) failed = true;
					}
				}
			} else {
				CalendarLoader loader = new CalendarLoader(CalendarS8_DesignUpdateActivity.this);
				List<BackgroundItem> list = loader.bookConfigs;
				for (int i = 0; i < list.size(); i++)
				{
					// The first template whose size contains the lookup name of the product code
					// is chosen; with no match, selectedTemplate keeps its earlier value.
					if (list.get(i).size.contains(PageRenderer.lookupName(calendar.cardType)))
					{
						selectedTemplate = list.get(i);
						break;
					}
				}
			}

			LayoutConfigLoader db = new LayoutConfigLoader(CalendarS8_DesignUpdateActivity.this);
			// Background versions are keyed by category and theme, layout versions by theme alone.
			// Example: category "cat" and colorName "X" give the key
			// CalendarBackgroundVersion_cat_X.
			String bgVersionName = "CalendarBackgroundVersion_" + 
				calendar.category + "_" + calendar.settings.colorName;

			String layoutVersionName = "CalendarLayoutVersion_" +
			calendar.settings.colorName;

			// A missing key reads as 0, so the first update of a theme with a positive kind forces
			// the background download.
			if (calendar.settings.kind > prefs.getInt(bgVersionName, 0))
			{
				backgroundChanged = true;
			}

			// 다른 파일인것을 필터링하여 리스팅한다.
			ArrayList<String> thumbNames = LayoutHelpers.newList();
			// Stage 1 counts two steps per settings page, the background file and its thumbnail.
			// With 5 pages the total is 10, and each finished step adds 10 percent.
			int backgroundModifiedCount = 0;
			final int backgroundTotalCount = calendar.settings.pages.size() * 2;
			for (CalendarTheme.CalendarThemePage element : calendar.settings.pages)
			{
				// Entries whose kind lacks "page" also need a layout XML, its _thumb.jpg image and
				// a grid preview; these are fetched only when missing and do not advance the
				// counter.
				if (!element.kind.contains("page"))
				{
					String filePath = element.fileName;
					StringBuilder sb;
					String url;
					File file;

					file = new File(PathUtil.join(layoutPath,filePath));
					if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/layout/", filePath);
						if (AppUtils.downloadFile(layoutPath,filePath,url) != null) failed = true;
					}
					if (this.isCancelled()) return null;

					// The thumbnail name comes from the layout file name, so "m01.xml" becomes
					// "m01_thumb.jpg".
					filePath = filePath.replace(".xml","_thumb.jpg");
					file = new File(PathUtil.join(layoutPath,filePath));
					if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/layout/", filePath);
						if (AppUtils.downloadFile(layoutPath,filePath,url) != null) failed = true;
					}
					if (this.isCancelled()) return null;

					filePath = element.previewFile;
					file = new File(PathUtil.join(gridPath,filePath));
					if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/grid/", filePath);
						if (AppUtils.downloadFile(gridPath,filePath,url) != null) failed = true;
					}
					if (this.isCancelled()) return null;
				}

				// thumbNames holds the backgrounds already handled in this run, so a background
				// shared by several pages is downloaded once; a repeat still adds its two steps so
				// the count reaches the total.
				boolean isInThumbNames = false;
				for (String thumbName : thumbNames)
				{
					if (thumbName.equals(element.thumbFile))
					{
						isInThumbNames = true;
						break;
					}
				}
				if (isInThumbNames)
				{
					backgroundModifiedCount += 2;
					this.publishProgress(1, backgroundModifiedCount, backgroundTotalCount);
				}
				else
				{

					final String filePath = element.thumbFile;
					File file = new File(PathUtil.join(backgroundPath,filePath));
					StringBuilder sb;

					// With a newer background version every file is fetched again; otherwise only
					// missing files are fetched.
					if (backgroundChanged)
					{
						{
							sb = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/background/", filePath);
						if (AppUtils.downloadFile(backgroundPath,filePath,url) != null) failed = true;
					}
					else if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/background/", filePath);
						if (AppUtils.downloadFile(backgroundPath,filePath,url) != null) failed = true;
					}
					publishProgress(1, ++backgroundModifiedCount, backgroundTotalCount);
					if (this.isCancelled()) return null;

					// The background thumbnail name is derived the same way, by replacing .xml
					// with _thumb.jpg.
					String thumbFileName = filePath.replace(".xml", "_thumb.jpg");
					file = new File(PathUtil.join(backgroundPath,thumbFileName));
					StringBuilder sb2;
					if (backgroundChanged)
					{
						{
							sb2 = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb2, "https://downloads.example/", "download/calendar_s9/background/", thumbFileName);
						if (AppUtils.downloadFile(backgroundPath,thumbFileName,url) != null) failed = true;
					}
					else if (!file.exists())
					{
						{
							sb2 = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb2, "https://downloads.example/", "download/calendar_s9/background/", thumbFileName);
						if (AppUtils.downloadFile(backgroundPath,thumbFileName,url) != null) failed = true;
					}
					publishProgress(1, ++backgroundModifiedCount, backgroundTotalCount);
					if (this.isCancelled()) return null;

					thumbNames.add(element.thumbFile);
				}
			}

			layout = db.layoutConfig;
			// Compared like the background version: a missing key reads as 0.
			if (layout.version > prefs.getInt(layoutVersionName, 0))
			{
				layoutChanged = true;
			}

			// Only layout categories whose filterKeys contain this print size are fetched; the
			// counting loop and the download loop use the same test, so they agree.
			final String layoutCodes = PageRenderer.codeToPrintSize(calendar.cardType);

			int layoutModifiedCount = 0;
			int layoutTotalCount = 0;
			
			for (int i = 0; i < layout.categories.size(); i++)
			{
				if (layout.categories.get(i).filterKeys.contains(layoutCodes))
				{
					// The loops below publish two steps for each matching layout and two for each
					// settings page; this total is accumulated from those lists through
					// sizeTimesOffset.
					layoutTotalCount = ColorProfileUtil.sizeTimesOffset(layout.categories.get(i).layouts, 2, layoutTotalCount);
				}
			}

			layoutTotalCount = ColorProfileUtil.sizeTimesOffset(calendar.settings.pages, 2, layoutTotalCount);					
			
			for (int i = 0; i < layout.categories.size(); i++)
			{
				if (layout.categories.get(i).filterKeys.contains(layoutCodes))
				{
					for (int j = 0; j < layout.categories.get(i).layouts.size(); j++)
					{
						String filePath = layout.categories.get(i).layouts.get(j).fileName;
						File file = new File(PathUtil.join(layoutPath,filePath));
						StringBuilder sb;

						// A newer layout version refetches every matching layout; otherwise only
						// missing ones are fetched.
						if (layoutChanged)
						{
							{
								sb = new StringBuilder();
							}
							String layoutUrl = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/layout/", filePath);
							if (AppUtils.downloadFile(layoutPath,filePath,layoutUrl) != null) failed = true;
						}
						else if (!file.exists())
						{
							{
								sb = new StringBuilder();
							}
							String layoutUrl = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/layout/", filePath);
							if (AppUtils.downloadFile(layoutPath,filePath,layoutUrl) != null) failed = true;
						}
						this.publishProgress(2, ++layoutModifiedCount, layoutTotalCount);
						if (this.isCancelled()) return null;

						// Layout thumbnails come from the thumbnail field and are stored in the
						// layout folder.
						String thumbFileName = layout.categories.get(i).layouts.get(j).thumbnail;
						file = new File(PathUtil.join(layoutPath,thumbFileName));
						StringBuilder sb2;
						if (layoutChanged)
						{
							{
								sb2 = new StringBuilder();
							}
							String thumbUrl = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb2, "https://downloads.example/", "download/calendar_s9/layout/", thumbFileName);
							if (AppUtils.downloadFile(layoutPath,thumbFileName,thumbUrl) != null) failed = true;
						}
						else if (!file.exists())
						{
							{
								sb2 = new StringBuilder();
							}
							String thumbUrl = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb2, "https://downloads.example/", "download/calendar_s9/layout/", thumbFileName);
							if (AppUtils.downloadFile(layoutPath,thumbFileName,thumbUrl) != null) failed = true;
						}
						this.publishProgress(2, ++layoutModifiedCount, layoutTotalCount);
						if (this.isCancelled()) return null;
					}
				}
			}

			// Each settings page's layout, background thumbFile and grid preview are fetched only
			// when missing, whatever the version flags say.
			for (int i = 0; i < calendar.settings.pages.size(); i++)
			{
				final String filePath = calendar.settings.pages.get(i).fileName;
				File file = new File(PathUtil.join(layoutPath,filePath));
				StringBuilder sb;
				if (!file.exists())
				{
					{
						sb = new StringBuilder();
					}
					String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/layout/", filePath);
					if (AppUtils.downloadFile(layoutPath,filePath,url) != null) failed = true;
				}
				this.publishProgress(2, ++layoutModifiedCount, layoutTotalCount);
				if (this.isCancelled()) return null;

				String filePathTmp = calendar.settings.pages.get(i).thumbFile;
				file = new File(PathUtil.join(backgroundPath,filePathTmp));
				if (!file.exists())
				{
					{
						sb = new StringBuilder();
					}
					String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/background/", filePathTmp);
					if (AppUtils.downloadFile(backgroundPath,filePathTmp,url) != null) failed = true;
				}
				this.publishProgress(2, ++layoutModifiedCount, layoutTotalCount);
				if (this.isCancelled()) return null;

				filePathTmp = calendar.settings.pages.get(i).previewFile;
				file = new File(PathUtil.join(gridPath,filePathTmp));
				if (!file.exists())
				{
					{
						sb = new StringBuilder();
					}
					String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/grid/", filePathTmp);
					if (AppUtils.downloadFile(gridPath,filePathTmp,url) != null) failed = true;
				}
				if (this.isCancelled()) return null;
			}

			// Versions are written only after every stage above has finished without cancellation
			// or a failed download, so an interrupted or failed update downloads again next time.
			// Commit writes synchronously, which is fine on this worker thread.
			if (failed) return null;
			// Only versions that actually increased are written, so the stored number for the
			// other key stays unchanged.
			SharedPreferences.Editor editor = prefs.edit();
			if (backgroundChanged) editor.putInt(bgVersionName, calendar.settings.kind);
			if (layoutChanged) editor.putInt(layoutVersionName, layout.version);
			editor.commit();

			// 게시 페이지들 생성
			if (calendar.pages.size() == 0)
			{
				// A project with no pages yet takes its page formation from the selected template
				// before buildPages creates the pages.
				calendar.mode = selectedTemplate.pageFormation;
				calendar.buildPages(CalendarS8_DesignUpdateActivity.this, true);
			}

			int counter = 0;
			// Stage 3 counts three steps per page: background, frame and grid tag. With 12 pages,
			// maxCount is 36.
			int maxCount = calendar.pages.size() * 3;
			for (int i = 0; i < calendar.pages.size(); i++)
			{
				String filePath = calendar.pages.get(i).caption;
				File file = new File(PathUtil.join(backgroundPath,filePath));
				StringBuilder sb;
				if (!file.exists())
				{
					{
						sb = new StringBuilder();
					}
					String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/background/", filePath);
					if (AppUtils.downloadFile(backgroundPath,filePath,url) != null) failed = true;
				}
				this.publishProgress(3, ++counter, maxCount);
				if (this.isCancelled()) return null;

				String filePathTmp = calendar.pages.get(i).frameName;
				file = new File(PathUtil.join(layoutPath,filePathTmp));
				if (!file.exists())
				{
					{
						sb = new StringBuilder();
					}
					String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/layout/", filePathTmp);
					if (AppUtils.downloadFile(layoutPath,filePathTmp,url) != null) failed = true;
				}
				this.publishProgress(3, ++counter, maxCount);
				if (this.isCancelled()) return null;

				filePathTmp = calendar.pages.get(i).tag;
				// An empty tag means the page has no grid file, but the step is still published so
				// the count reaches maxCount.
				if (!filePathTmp.isEmpty())
				{
					file = new File(PathUtil.join(gridPath,filePathTmp));
					if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/grid/", filePathTmp);
						if (AppUtils.downloadFile(gridPath,filePathTmp,url) != null) failed = true;
					}
				}
				this.publishProgress(3, ++counter, maxCount);
				if (this.isCancelled()) return null;
			}

			final String iconPath = StoragePaths.calendarIconPath;
			Vector<CalendarPage> pages;
			// Outside the cart path the page list is cleared and built again with true; from the
			// cart, buildPages is called with false and the list is not cleared first.
			if (!fromCart)
			{
				calendar.pages.clear();
				pages = calendar.buildPages(CalendarS8_DesignUpdateActivity.this, true);
			}
			else
			{
				pages = calendar.buildPages(CalendarS8_DesignUpdateActivity.this, false);
			}

			PageRenderer.ensureDirectory(iconPath);
			// Each built page also needs its background, every overlay icon (icon folder) and
			// every icon (grid folder); these downloads publish no progress.
			for (int i = 0; i < pages.size(); i++)
			{
				CalendarPage page = pages.get(i);

				StringBuilder sb;
				String filePathTmp = page.getBackgroundFilename();
				File file = new File(PathUtil.join(backgroundPath,filePathTmp));
				if (!file.exists())
				{
					{
						sb = new StringBuilder();
					}
					String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/background/", filePathTmp);
					if (AppUtils.downloadFile(backgroundPath,filePathTmp,url) != null) failed = true;
				}
				for (int j = 0; j < page.overlayIcons.size(); j++)
				{
					filePathTmp = page.overlayIcons.get(j).fileName;
					file = new File(PathUtil.join(iconPath,filePathTmp));
					if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/icon/", filePathTmp);
						if (AppUtils.downloadFile(iconPath,filePathTmp,url) != null) failed = true;
					}
				}

				final String gridPathTmp = StoragePaths.calendarGridPath;
				PageRenderer.ensureDirectory(gridPathTmp);
				for (int j = 0; j < page.icons.size(); j++)
				{
					filePathTmp = page.icons.get(j).fileName;
					file = new File(PathUtil.join(gridPathTmp,filePathTmp));
					if (!file.exists())
					{
						{
							sb = new StringBuilder();
						}
						String url = UrlAndDownload.appendUrl(CalendarS8_DesignUpdateActivity.this,sb, "https://downloads.example/", "download/calendar_s9/grid/", filePathTmp);
						if (AppUtils.downloadFile(gridPathTmp,filePathTmp,url) != null) failed = true;
					}
				}
			}

			// The built pages reach the image selection screen through its static field, not
			// through the intent.
			fenralix.app.newcalendar.CalendarSelectImageActivity.calendarPages = pages;

			// A failed download in any stage above leaves succeeded false.
			succeeded = !failed;
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			// A cancelled task opens no screen, leaving navigation to the code that cancelled it
			// or to its replacement task.
			if (this.isCancelled()) return;

			if (succeeded)
			{
				titleView.setText("업데이트 완료");
				// Fills the bar, since the last published step may have shown less than 100
				// percent.
				loadingView.setProgress(loadingView.max);
				if (fromCart)
				{
					Intent intent;
					// The orientation name of the product code chooses between the portrait and
					// landscape editors, and fromcart is passed on to whichever opens.
					if ((PageRenderer.orientationName(calendar.cardType).equals("portrait")))
					{
						intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_MakeProductActivity.class);
					}
					else
					{
						intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_MakeProductLandscapeActivity.class);
					}
					intent.putExtra("Calendar", calendar);
					intent.putExtra("fromcart", true);
					CalendarS8_DesignUpdateActivity.this.startActivity(intent);
					CalendarS8_DesignUpdateActivity.this.overridePendingTransition(0,0);
					CalendarS8_DesignUpdateActivity.this.finish();
				}
				else
				{
					// Projects not from the cart go on to image selection, carrying the project
					// and the layout configuration.
					Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, fenralix.app.newcalendar.CalendarSelectImageActivity.class);
					intent.putExtra("Calendar", calendar);
					intent.putExtra("Layout", layout);
					CalendarS8_DesignUpdateActivity.this.startActivity(intent);
					CalendarS8_DesignUpdateActivity.this.finish();
					CalendarS8_DesignUpdateActivity.this.overridePendingTransition(0,0);
				}
			} else {
				// On failure, a toast asks the user to check the connection and free space, then
				// the screen returns to design selection.
				Toast.makeText(CalendarS8_DesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(CalendarS8_DesignUpdateActivity.this, CalendarS8_DesignSelectActivity.class);
				intent.putExtra("Product", calendar.cardType);
				CalendarS8_DesignUpdateActivity.this.startActivity(intent);
				CalendarS8_DesignUpdateActivity.this.finish();
				CalendarS8_DesignUpdateActivity.this.overridePendingTransition(0,0);
				BookmarkStore.bookmarks.clear();
			}
		}

		@Override
		public void onProgressUpdate(Integer... progress)
		{
			// progress holds the stage, the finished steps and the total, in that order; the task
			// shown publishes only stages 1 to 3.
			String str = "";
			switch (progress[0])
			{
			case 0:
				str = "커버레이아웃 업데이트중";
				break;
			case 1:
				str = "배경템플릿 업데이트중";
				break;
			case 2:
				str = "레이아웃 업데이트중";
				break;
			case 3:
				str = "그리드 업데이트중";
				break;
			case 4:
				str = "썸네일 업데이트중";
				break;
			case 5:
				str = "업데이트 완료";
				break;
			}
			// Integer division truncates, so 7 of 36 steps shows 19 percent.
			int percent = (progress[1] * 100 / progress[2]);
			loadingView.setProgress(percent);
			titleView.setText(str + " " + progress[1] + "/" + progress[2]);
			// Stored for the watchdog; each publish moves the count, which keeps the retry prompt
			// away while downloads advance.
			stage = progress[0];
			CalendarS8_DesignUpdateActivity.this.progress = progress[1];
		}
	}
}
