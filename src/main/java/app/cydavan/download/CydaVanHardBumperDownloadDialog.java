/*
 * Confirm-then-download dialog for the phone case resources. onCreate loads the hard and bumper
 * case lists and their saved XML lists through CaseCatalog and shows the estimated size. The
 * confirm button switches to the progress view and starts HardDownloadTask and BumperDownloadTask
 * together. BumperDownloadTask chains BackgroundDownloadTask, which re-checks every bumper and
 * hard file and sets backgroundDone, while HardDownloadTask sets hardDone. Each of these last two
 * calls finishIfDone when it ends, and the one that sees both flags saves the case lists to
 * preferences and closes the dialog.
 */
package app.cydavan.download;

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

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;

import app.network.ColorProfileUtil;
import app.catalog3.CaseCatalog;
import app.render.AppUtils;
import app.model.BookData;
import app.model.ProductItem;
import app.model.ResourceItem;
import app.text.TextFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

/**
 * Dialog that downloads phone case XML, background and icon files for the hard (type 1) and bumper
 * (type 2) lists. It dismisses itself only after both flags, hardDone and backgroundDone, are set.
 */
public class CydaVanHardBumperDownloadDialog extends Dialog {
	/**
	 * Set true only by finishIfDone, just before dismissal after both passes completed.
	 */
	public boolean finished;
	public Context context;
	public ProgressBar progressBar;
	/**
	 * Progress bar maximum, set when confirm is tapped. HardDownloadTask also divides by it for
	 * its percent.
	 */
	public int maxProgress;
	public String notice;
	/**
	 * Shared step counter, incremented by both download tasks from their worker threads.
	 */
	public int progressCount;
	/**
	 * Set by HardDownloadTask only when it ran through every hard pair without being cancelled.
	 */
	public boolean hardDone;
	/**
	 * Cleared when BackgroundDownloadTask starts and set once its bumper pass is done.
	 */
	public boolean backgroundDone;
	/**
	 * Case entries parsed for type 1. Their size strings feed the download size estimate, and
	 * their path and itemId build the file URLs.
	 */
	public ArrayList<ResourceItem> hardCases;
	/**
	 * Each ProductItem's size names one XML variant, and every case is fetched in every variant.
	 * bumperXmls works the same for bumper cases.
	 */
	public ArrayList<ProductItem> hardXmls;
	public ArrayList<ResourceItem> bumperCases;
	public ArrayList<ProductItem> bumperXmls;
	public ArrayList<CacheEntry> cacheItems;

	public CydaVanHardBumperDownloadDialog(Context context) {
		super(context);
		this.finished 		= false;
		this.progressCount  = 0;
		this.notice 		= "폰케이스 서비스를\n업데이트 합니다.";
		this.context 		= context;
		this.hardDone		= false;
		this.backgroundDone = false;
		this.hardCases 		= new ArrayList<ResourceItem>();
		this.hardXmls 		= new ArrayList<ProductItem>();
		this.bumperCases 	= new ArrayList<ResourceItem>();
		this.bumperXmls 	= new ArrayList<ProductItem>();
		this.cacheItems     = new ArrayList<CacheEntry>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves the drawn area to the layout itself.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Taps outside the dialog do not close it, so a running download is not dismissed by
		// accident.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dlg_cydavan_download);

		// The case lists are loaded here rather than in the constructor, so they are filled once
		// per onCreate. A second onCreate would append duplicates.
		hardCases.addAll(CaseCatalog.parseCaseList(context, 1));
		hardXmls.addAll(CaseCatalog.loadSavedCases(context, 1));
		bumperCases.addAll(CaseCatalog.parseCaseList(context, 2));
		bumperXmls.addAll(CaseCatalog.loadSavedCases(context, 2));
		cacheItems.addAll(CaseCatalog.loadImageList(context));

		progressBar = findViewById(R.id.progressBar);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View paramView) {
				// Swaps the button row for the download view that is hidden at the end of
				// onCreate.
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

				progressBar.setProgress(0);
				// Hard work is counted as one progress step per case and XML pair, for example 3
				// cases and 4 XMLs give 12 steps.
				int hardTotal = hardXmls.size() * hardCases.size();
				maxProgress = ColorProfileUtil.sizeTimesOffset(bumperCases, bumperXmls.size(), hardTotal);
				progressBar.setMax(maxProgress);

				// Both tasks run in parallel on the thread pool and increment the shared
				// progressCount, so the bar shows their combined steps.
				new HardDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				new BumperDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Closes the dialog without setting finished. Tasks already started are not
				// cancelled here.
				dismiss();
			}
		});

		final DecimalFormat fmt = TextFormatter.showWithFormat(findViewById(R.id.txtFontName), notice, "#,###.#");
		final TextView txtSize = findViewById(R.id.txtFontSize);
		StringBuilder sb = android.support.v4.media.TextAndTotals.newBuilder("다운로드 사이즈 - ");

		// Sizes that fail to parse as floats are skipped, so they add nothing to the total.
		float totalSz = 0.0f;
		for(ResourceItem filteredCase : hardCases){
			try {
				totalSz += Float.parseFloat(filteredCase.size);
			} catch (Exception e) {
				// do nothing
			}
		}

		for(ResourceItem filteredCase : bumperCases){
			try {
				totalSz += Float.parseFloat(filteredCase.size);
			} catch (Exception e) {
				// do nothing
			}
		}
		// The shown download size is 70% of the summed item sizes, for example 10 MB listed shows
		// as 7 MB.
		float sdt = totalSz * 0.7f;
		txtSize.setText(com.google.firebase.DisplayHelpers.appendFormatted(fmt, sdt, sb, "MB"));

		(findViewById(R.id.layoutDownload)).setVisibility(View.GONE);
	}

	/**
	 * Linear search by equals. Every element must be non-null, or the loop throws.
	 */
	public boolean containsItem(ArrayList<String> list, String item) {
		boolean contains = false;
		for(int i = 0; i < list.size(); i++)
			if(list.get(i).equals(item)) {
				contains = true;
				break;
			}
		return contains;
	}

	/**
	 * Downloads every bumper case and XML pair unconditionally, then chains BackgroundDownloadTask
	 * from onPostExecute.
	 */
	public class BumperDownloadTask extends AsyncTask<Void, Integer, Void> {

		@Override
		public void onPreExecute() {
			// nothing
		}

		@Override
		public Void doInBackground(Void... arg0) {
			// Holds file names already handled in this task, so shared backgrounds and icons are
			// fetched once per run.
			ArrayList<String> fileCopy = new ArrayList<String>();
			for(ResourceItem aCase : bumperCases) {
				for (ProductItem xml : bumperXmls) {

					AppUtils.getServerUrl(context);
					// The XML path is the case path, then /xml/, then size_itemId.xml. For
					// example, size A and id 7 give A_7.xml under that case's folder.
					String xmlUrl = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/",
							aCase.path, "/xml/", xml.size, "_", aCase.itemId, ".xml");
					// Fetched on every run, replacing any earlier file, and before BookData is
					// created for the same size and id.
					AppUtils.downloadFile(xmlUrl, CaseCatalog.getCaseFilePath(xml.size, aCase.itemId));
					// BookData is built after the XML write above, from the same size and id. Its
					// backgrounds and icons list the files to fetch next.
					BookData bookData = new BookData(xml.size, aCase.itemId);
					for (BookData.BookBackground paper : bookData.backgrounds) {
						// A name already in fileCopy was fetched earlier in this task, even for
						// another case or size, so it is skipped.
						if (containsItem(fileCopy, paper.fileName)) {
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, paper.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(paper.fileName).toString();
						// Saved at the path each background reports for itself.
						AppUtils.downloadFile(fileUrl, paper.getFullPath());
					}
					for (BookData.BookIcon icon : bookData.icons) {
						if (containsItem(fileCopy, icon.fileName)) {
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, icon.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						// Icons are fetched from the case's background folder on the server too,
						// like the backgrounds.
						String fileUrl = builder.append(aCase.path).append("/background/").append(icon.fileName).toString();
						AppUtils.downloadFile(fileUrl, icon.getFullPath());
					}
					// One step is published per pair, even when every file was skipped as a
					// duplicate.
					publishProgress(++progressCount);
				}
				// Cancellation is checked only after a whole case, so every XML of that case
				// finishes first.
				if(this.isCancelled()) break;
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Integer ... values) {
			// Runs on the main thread. The value is the shared counter at publish time, so it
			// includes the hard task's steps.
			progressBar.setProgress(values[0]);
		}

		@Override
		public void onPostExecute(Void result) {
			// The chained task is started whether or not this one was cancelled.
			new BackgroundDownloadTask().execute();
		}
	}

	/**
	 * Second pass over bumper and then hard pairs, re-fetching only files that are missing or
	 * empty. It sets backgroundDone.
	 */
	public class BackgroundDownloadTask extends AsyncTask<Void, Integer, Void> {

		@Override
		public void onPreExecute() {
			// Runs on the main thread before the pass, so a finishIfDone call in between cannot
			// see a stale true.
			backgroundDone = false;
		}

		@Override
		public Void doInBackground(Void... arg0) {

			// One list spans both the bumper and hard passes, so a file name handled for a bumper
			// case is not checked again for a hard case.
			ArrayList<String> fileCopy = new ArrayList<String>();
			// No progress is published here, so the bar stays where the first passes left it.
			for(ResourceItem aCase : bumperCases) {
				for (ProductItem xml : bumperXmls) {

					AppUtils.getServerUrl(context);
					// Same URL as in BumperDownloadTask. Whether it is fetched depends on the
					// local file below.
					String xmlUrl = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/",
							aCase.path, "/xml/", xml.size, "_", aCase.itemId, ".xml");
					String path = CaseCatalog.getCaseFilePath(xml.size, aCase.itemId);
					File file = new File(path);
					// A zero-length file counts as absent, so a truncated earlier download is
					// retried.
					if (!file.exists() || file.length() == 0) {
						AppUtils.downloadFile(xmlUrl, path);
					}
					BookData bookData = new BookData(xml.size, aCase.itemId);
					for (BookData.BookBackground paper : bookData.backgrounds) {
						if (containsItem(fileCopy, paper.fileName)){
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, paper.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(paper.fileName).toString();
						path = paper.getFullPath();
						file = new File(path);
						if (!file.exists() || file.length() == 0) {
							AppUtils.downloadFile(fileUrl, path);
						}
					}
					for (BookData.BookIcon paper : bookData.icons) {
						if (containsItem(fileCopy, paper.fileName)) {
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, paper.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(paper.fileName).toString();
						path = paper.getFullPath();
						file = new File(path);
						if (!file.exists() || file.length() == 0) {
							AppUtils.downloadFile(fileUrl, path);
						}
					}
				}
			}

			// Set before the hard pass runs, so finishIfDone called from HardDownloadTask can
			// already succeed at this point.
			backgroundDone = true;

			// Same missing-or-empty check as the bumper pass, applied to every hard case and XML
			// pair.
			for(ResourceItem aCase : hardCases) {
				for (ProductItem xml : hardXmls) {

					AppUtils.getServerUrl(context);
					String xmlUrl = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/",
							aCase.path, "/xml/", xml.size, "_", aCase.itemId, ".xml");
					String path = CaseCatalog.getCaseFilePath(xml.size, aCase.itemId);
					File file = new File(path);
					if (!file.exists() || file.length() == 0) {
						AppUtils.downloadFile(xmlUrl, path);
					}
					BookData bookData = new BookData(xml.size, aCase.itemId);
					for (BookData.BookBackground paper : bookData.backgrounds) {
						if (containsItem(fileCopy, paper.fileName)){
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, paper.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(paper.fileName).toString();
						path = paper.getFullPath();
						file = new File(path);
						if (!file.exists() || file.length() == 0) {
							AppUtils.downloadFile(fileUrl, path);
						}
					}
					for (BookData.BookIcon paper : bookData.icons) {
						if (containsItem(fileCopy, paper.fileName)) {
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, paper.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(paper.fileName).toString();
						path = paper.getFullPath();
						file = new File(path);
						if (!file.exists() || file.length() == 0) {
							AppUtils.downloadFile(fileUrl, path);
						}
					}
				}
			}

			backgroundDone = true;

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Dismisses only when HardDownloadTask already set hardDone. Otherwise that task's own
			// onPostExecute closes the dialog later.
			finishIfDone(CydaVanHardBumperDownloadDialog.this);
		}
	}

	/**
	 * Downloads every hard case and XML pair and drives the percent label through ProgressUpdater.
	 */
	public class HardDownloadTask extends AsyncTask<Void, Integer, Void> {
		public float percent;
		/**
		 * Created when the task object is built, in the confirm click on the main thread, so it is
		 * bound to the main looper.
		 */
		public Handler handler = new Handler();
		// owning dialog, read by ProgressUpdater
		public final CydaVanHardBumperDownloadDialog dialog = CydaVanHardBumperDownloadDialog.this;

		@Override
		public void onPreExecute() {
			// nothing
		}

		@Override
		public Void doInBackground(Void... arg0) {

			ArrayList<String> fileCopy = new ArrayList<String>();
			// Same fetch-everything loop as BumperDownloadTask, over hardCases and hardXmls with
			// its own fileCopy list.
			for(ResourceItem aCase : hardCases) {
				for (ProductItem xml : hardXmls) {

					AppUtils.getServerUrl(context);
					String xmlUrl = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/",
							aCase.path, "/xml/", xml.size, "_", aCase.itemId, ".xml");
					// As in BumperDownloadTask, the XML is always fetched, whatever copy is
					// already on disk.
					AppUtils.downloadFile(xmlUrl, CaseCatalog.getCaseFilePath(xml.size, aCase.itemId));
					BookData bookData = new BookData(xml.size, aCase.itemId);
					for (BookData.BookBackground paper : bookData.backgrounds) {
						if (containsItem(fileCopy, paper.fileName)){
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, paper.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(paper.fileName).toString();
						AppUtils.downloadFile(fileUrl, paper.getFullPath());
					}
					for (BookData.BookIcon icon : bookData.icons) {
						if (containsItem(fileCopy, icon.fileName)) {
							continue;
						}
						StringBuilder builder = CartAndText.addAndNewBuilder(fileCopy, icon.fileName);
						UrlAndDownload.appendTwo(context, builder, "https://files.example/", "/download/mobilecover_s2/");
						String fileUrl = builder.append(aCase.path).append("/background/").append(icon.fileName).toString();
						AppUtils.downloadFile(fileUrl, icon.getFullPath());
					}
					publishProgress(++progressCount);
				}
				// Returning early on cancel leaves hardDone false, so this task's onPostExecute
				// will not finish the dialog.
				if(this.isCancelled()) return null;
			}

			hardDone = true;

			return null;
		}

		@Override
		public void onProgressUpdate(Integer ... values) {
			// Runs on the main thread with the shared counter value, which also counts bumper
			// steps.
			progressBar.setProgress(values[0]);
			// Percent is taken against the combined max. It divides by zero if maxProgress is 0,
			// which gives Infinity or NaN in float.
			percent = (values[0] * 100.0f) / maxProgress;
			// With 6 of 24 steps, percent is 25.0. A new thread runs ProgressUpdater for every
			// update, reading this task's fields.
			new Thread(new ProgressUpdater(this)).start();
		}

		@Override
		public void onPostExecute(Void result) {
			// Dismisses only when BackgroundDownloadTask already set backgroundDone. Otherwise
			// that task's own end closes the dialog.
			finishIfDone(CydaVanHardBumperDownloadDialog.this);
		}
	}


	/**
	 * Runs from both tasks' onPostExecute on the main thread. Only the call that sees both flags
	 * true saves the lists and dismisses.
	 */
	public static void finishIfDone(CydaVanHardBumperDownloadDialog dialog) {
		// If HardDownloadTask was cancelled, hardDone stays false and no call ever gets past this
		// check.
		if(dialog.hardDone && dialog.backgroundDone) {
			// Hard cases are stored under type 1 and bumper cases under type 2, matching the
			// parseCaseList types read in onCreate.
			dialog.saveCaseList(dialog.hardCases, 1);
			// The bumper list is saved even when the hard save stopped on a failing item.
			dialog.saveCaseList(dialog.bumperCases, 2);
			dialog.finished = true;
			dialog.dismiss();
		}
	}

	/**
	 * Serializes each case as a JSON object with id, name, path, size, version, hot, desc and type
	 * keys, collecting them in one array.
	 */
	public final void saveCaseList(ArrayList<ResourceItem> caseList, int caseType) {
		JSONArray arr = new JSONArray();
		for(int i = 0; i < caseList.size(); i++) {
			ResourceItem filteredCase = caseList.get(i);
			try {
				JSONObject item = new JSONObject();
				item.put("id", filteredCase.itemId);
				item.put("name", filteredCase.itemName);
				item.put("path", filteredCase.path);
				item.put("size", filteredCase.size);
				item.put("version", filteredCase.version);
				item.put("hot", filteredCase.hot);
				item.put("desc", filteredCase.description);
				item.put("type", filteredCase.type);
				// A failing item is left out of the array. For example, 5 cases with one failing
				// give 4 entries, and the size check below then stops the save.
				arr.put(item);
			}catch (Exception ignored) {
			}
		}
		// The lists are stored only if every item serialized. Otherwise neither the version nor
		// the list is written.
		if(caseList.size() != arr.length())
			return;
		Context ctx = context;
		// The version is written for each type saved, so it is updated even when caseType is
		// neither 1 nor 2.
		AppUtils.setPrefInt(ctx, "PHONE_CASE_VERSION", CaseCatalog.latestVersion);
		// The array string replaces whatever list was stored under that key.
		if(caseType == 1)
			AppUtils.setPrefString(ctx, "UPDATED_CASE_HARD_LIST", arr.toString());
		else if(caseType == 2)
			AppUtils.setPrefString(ctx, "UPDATED_CASE_BUMPER_LIST", arr.toString());
	}
}
