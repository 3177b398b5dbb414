/*
 * Dialog that, once confirmed, downloads the background and layout file of each entry in products
 * and one frame file per AluminumCatalog.frameXmls value, with a progress bar and percent label.
 * products and frameXmls must be filled before onCreate, since the size estimate is computed
 * there. DownloadTask fetches everything in order and publishes a step after each file. When it
 * completes, AssetDownloadTask fetches again only the files still missing or empty, then sets
 * finished and dismisses. Every download is gated by isInFolder, so file names read from XML must
 * resolve inside their target folder.
 */
package app.quasaria;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.TextAndTotals;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.fragment.app.UrlAndDownload;

import util.PathUtil;
import app.text.TextFormatter;
import app.render.StoragePaths;
import com.google.firebase.DisplayHelpers;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProductDownloadDialog extends Dialog {
	
	public Context context;
	public ArrayList<BookData> products = new ArrayList<>();
	/**
	 * Becomes true only when the second pass completes. Closing with btnClose leaves it false.
	 */
	public boolean finished = false;

	/**
	 * Bound to the looper of the thread that builds the dialog. ProgressUpdater posts label
	 * changes through it.
	 */
	public Handler handler = new Handler();
	/**
	 * Incremented once per file step on the background thread, including steps whose download is
	 * skipped.
	 */
	public int progressCount = 0;
	public ProgressBar progressBar;
	/**
	 * Two steps per product plus one per frame entry. For example, 3 products and 4 frames give
	 * 10.
	 */
	public int totalSteps;
	
	public ProductDownloadDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Resolves basePath + fileName and checks that it lies under the folder of basePath. For
	 * basePath "/x/bg/", "a.png" passes, while "../a.png" resolves to "/x/a.png" and fails.
	 * basePath must end with a separator, since the "_" trick takes the parent of basePath + "_".
	 * A null name or a canonicalisation error gives false.
	 */
	private static boolean isInFolder(String basePath, String fileName) {
		if (fileName == null) return false;
		String prefix = String.valueOf(basePath);
		try {
			File dir = new File(prefix + "_").getCanonicalFile().getParentFile();
			File target = new File(prefix + fileName).getCanonicalFile();
			if (dir == null) return false;
			String dirPath = dir.getPath();
			// The trailing separator keeps a sibling such as "/x/bgold/f" from matching "/x/bg".
			if (!dirPath.endsWith(File.separator)) dirPath = dirPath + File.separator;
			return target.getPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dlg_print_product_download);

		progressBar = findViewById(R.id.progressBar);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				// Computed at click time, so lists changed after onCreate are counted here but not
				// in the size label.
				totalSteps = (products.size() * 2) + AluminumCatalog.frameXmls.size();
				progressBar.setMax(totalSteps);
				// Runs on the thread pool rather than the default serial executor, so other queued
				// tasks cannot hold it back.
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView tvTitle = findViewById(R.id.txtTitle);
		DecimalFormat df = TextFormatter.showWithFormat(tvTitle, "알루미늄액자 서비스를\n업데이트 합니다.", "#,###.#");

		TextView tvSize = findViewById(R.id.txtDownLoadSize);
		// Estimated at 0.05 MB per file
		StringBuilder sizeLabel = TextAndTotals.newBuilder("다운로드 사이즈 - ");
		// For example, 10 files show 0.5 MB.
		tvSize.setText(DisplayHelpers.appendFormatted(df, ((products.size()*2)+AluminumCatalog.frameXmls.size()) * 0.05f, sizeLabel, "MB"));
		
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}

	public class DownloadTask extends AsyncTask<Void, Integer, Void> {

		@Override
		public void onPreExecute() { }

		@Override
		public Void doInBackground(Void... unused) {

			for (BookData product : products) {
				StringBuilder backgroundUrl = new StringBuilder();
				UrlAndDownload.appendTwo(context, backgroundUrl, "https://content.example/", "/download/aluminum_s1/background/");
				// Uses only the first cover item, which loadProducts always fills. A product with
				// no cover items throws IndexOutOfBoundsException.
				String key = backgroundUrl.append(product.coverItems.get(0).attrKey).toString();
				// A name that fails the check is not downloaded but still counts as a step, so the
				// bar can still reach totalSteps.
				if (isInFolder(StoragePaths.aluminumBackgroundPath, product.coverItems.get(0).attrKey)) {
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.aluminumBackgroundPath), product.coverItems.get(0).attrKey, key);
				}
				progressCount++;
				publishProgress(progressCount);
				// Cancellation is checked after each step. A cancelled task skips onPostExecute,
				// so the second pass does not start.
				if (isCancelled()) return null;

				StringBuilder layoutUrl = new StringBuilder();
				UrlAndDownload.appendTwo(context, layoutUrl, "https://content.example/", "/download/aluminum_s1/layout/");
				key = layoutUrl.append(product.coverItems.get(0).attrName).toString();
				if (isInFolder(StoragePaths.aluminumLayoutPath, product.coverItems.get(0).attrName)) {
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.aluminumLayoutPath), product.coverItems.get(0).attrName, key);
				}
				progressCount++;
				publishProgress(progressCount);
				if (isCancelled()) return null;
			}

			// Walks frameXmls in insertion order and takes one step per entry, so duplicate file
			// names are fetched more than once.
			for (String frameCode : AluminumCatalog.frameXmls.keySet()) {
				String xmlFileName = AluminumCatalog.frameXmls.get(frameCode);
				if (isInFolder(StoragePaths.aluminumShadowPath, xmlFileName)) {
					StringBuilder frameUrl = new StringBuilder();
					String key = UrlAndPrefixNames.appendUrl(context, frameUrl, "https://content.example/", "/download/aluminum_s1/frame/", xmlFileName);
					UrlAndDownload.download(new StringBuilder(), StoragePaths.aluminumShadowPath, xmlFileName, key);
				}
				progressCount++;
				publishProgress(progressCount);
				if (isCancelled()) return null;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			// Started from the main thread once the first pass returns, so the retry pass sees
			// every file the first pass wrote.
			new AssetDownloadTask().execute();
		}

		@Override
		public void onProgressUpdate(Integer... steps) {
			progressBar.setProgress(steps[0]);
			// For example, step 5 of 10 gives 50.0.
			final float percent = steps[0] * 100f / totalSteps;

			// The new thread only posts back through the dialog's handler, so the label is changed
			// on the handler's thread.
			Thread thread = new Thread(new ProgressUpdater(ProductDownloadDialog.this, percent));
			thread.start();
		}
	}

	public class AssetDownloadTask extends AsyncTask<Void, Integer, Void> {

		@Override
		public void onPreExecute() {}

		@Override
		public Void doInBackground(Void... unused) {
			// Fetch again only the files that are missing or empty
			for (BookData product : products) {
				File background = new File(StoragePaths.aluminumBackgroundPath + product.coverItems.get(0).attrKey);
				// Unlike the first pass, this one publishes no progress.
				if (isInFolder(StoragePaths.aluminumBackgroundPath, product.coverItems.get(0).attrKey)
						&& (!background.exists() || background.length() == 0)) {
					StringBuilder backgroundUrl = new StringBuilder();
					UrlAndDownload.appendTwo(context, backgroundUrl, "https://content.example/", "/download/aluminum_s1/background/");
					String key = backgroundUrl.append(product.coverItems.get(0).attrKey).toString();
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.aluminumBackgroundPath), product.coverItems.get(0).attrKey, key);
				}

				File layout = new File(StoragePaths.aluminumLayoutPath + product.coverItems.get(0).attrName);
				if (isInFolder(StoragePaths.aluminumLayoutPath, product.coverItems.get(0).attrName)
						&& (!layout.exists() || layout.length() == 0)) {
					StringBuilder layoutUrl = new StringBuilder();
					UrlAndDownload.appendTwo(context, layoutUrl, "https://content.example/", "/download/aluminum_s1/layout/");
					String key = layoutUrl.append(product.coverItems.get(0).attrName).toString();
					PathUtil.downloadTo(new StringBuilder().append(StoragePaths.aluminumLayoutPath), product.coverItems.get(0).attrName, key);
				}
			}

			for (String frameCode : AluminumCatalog.frameXmls.keySet()) {
				String xmlFileName = AluminumCatalog.frameXmls.get(frameCode);
				File frame = new File(CartAndText.append(new StringBuilder(), StoragePaths.aluminumShadowPath, xmlFileName));
				if (isInFolder(StoragePaths.aluminumShadowPath, xmlFileName)
						&& (!frame.exists() || frame.length() == 0)) {
					StringBuilder frameUrl = new StringBuilder();
					String key = UrlAndPrefixNames.appendUrl(context, frameUrl, "https://content.example/", "/download/aluminum_s1/frame/", xmlFileName);
					UrlAndDownload.download(new StringBuilder(), StoragePaths.aluminumShadowPath, xmlFileName, key);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			// Set before dismiss, so a dismiss listener that reads the flag sees true.
			finished = true;
			dismiss();
		}
	}
}
