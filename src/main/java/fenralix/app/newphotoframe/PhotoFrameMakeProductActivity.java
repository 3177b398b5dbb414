/*
 * Shows a progress screen while a photo frame product is prepared, then opens the frame editor. A
 * background ProductTask first downloads the listed images to their file paths (stage 0), unless
 * the order came from the cart. It then loads the frame configuration, builds the frame into
 * PhotoFrameEditActivity.frameDesign and fetches a missing background file (stage 1). Progress
 * climbs smoothly through two handlers into a LoadingView. A watchdog runnable checks at a fixed
 * interval whether the stage or progress has changed; if not, it offers to restart the task or
 * leave. On finish, the order and fromcart flag are forwarded to the editor.
 */
package fenralix.app.newphotoframe;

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
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import gif.GifLoader;
import app.model.BookmarkStore;
import app.model.OrderItem;
import app.photoframe.FrameConfigLoader;
import app.photoframe.MakeProductBackListener;
import app.photoframe.PhotoFrameOrder;
import app.render.AppUtils;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;
import util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.widgets.LoadingView;

public class PhotoFrameMakeProductActivity extends FenralixBaseActivity {

	static final String extra_order = "PhotoFrame";
	public PhotoFrameOrder order;
	public ArrayList<String> urlList = new ArrayList<String>();
	public ArrayList<String> filePathList = new ArrayList<String>();
	public int stage, progress, lastStage, lastProgress;
	public boolean fromCart = false;
	public ProductTask task;
	public TextView updateNameView;
	public LoadingView loadingView;

	/**
	 * Whether the watchdog keeps rescheduling itself. Clearing it, together with removeCallbacks,
	 * stops the checks.
	 */
	public Boolean polling = false;
	/**
	 * The watchdog period: 50000 ms, so a stage or progress value that stays the same for 50
	 * seconds counts as a stall.
	 */
	public int pollIntervalMs = 50000;
	public Handler handler;
	public Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Compares against the snapshot taken at the previous check. For example, a
				// progress of 40 at stage 0 on two checks in a row triggers the retry dialog.
				if ((lastStage == stage) && (progress == lastProgress)) {
					final LabeledConfirmDialog dialog = new LabeledConfirmDialog(PhotoFrameMakeProductActivity.this,
							"네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
					dialog.show();
					// Polling stops while the dialog is open, so no second dialog appears; it
					// resumes only when the user confirms a retry.
					handler.removeCallbacks(pollRunnable);
					polling = false;
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							if (dialog.confirmed) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
											task.cancel(true);
										}
										// The new task runs on the thread pool executor, so it
										// does not have to wait behind a cancelled task that is
										// still inside doInBackground on the default serial
										// executor.
										task = new ProductTask();
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										// Resetting the snapshot to -1 makes the immediate run
										// below see a change, so it only records values and
										// schedules the next check.
										lastStage = -1;
										lastProgress = -1;
										polling = true;
										pollRunnable.run();
									}
								});
							} else {
								// 취소시 이전페이지로 나가기
								if (fromCart) {
									Intent intent = new Intent(PhotoFrameMakeProductActivity.this, CartActivity.class);
									startActivity(intent);
									finish();
									overridePendingTransition(0, 0);
									task.cancel(true);
								} else {
									Intent intent = new Intent(PhotoFrameMakeProductActivity.this, PhotoFrameDesignSelectActivity.class);
									intent.putExtra("Product", order.quantity);
									startActivity(intent);
									finish();
									overridePendingTransition(0, 0);

									task.cancel(true);
									BookmarkStore.bookmarks.clear();
								}
							}
						}
					});
				}
				// The snapshot is updated on every run, including the one that showed the dialog.
				lastStage = stage;
				lastProgress = progress;
			} finally {
				// Runs in finally, so the next check is scheduled even if the body throws, as long
				// as polling is still on.
				if (polling) {
					handler.postDelayed(pollRunnable, pollIntervalMs);
				}
			}
		}
	};

	public static OrderItem currentItem;

	/**
	 * Compares canonical paths, which resolves any ".." parts, and requires the separator after
	 * the base. So "/a/bc" is not treated as inside "/a/b". A null dir counts as the empty path,
	 * and any IOException gives false.
	 */
	private static boolean isInsideDir(String dir, File target) {
		try {
			String base = new File(dir == null ? "" : dir).getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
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
		// The same extra key is used to pass the order on to the editor in onPostExecute.
		order = (PhotoFrameOrder) getIntent().getSerializableExtra(extra_order);

		fromCart = getIntent().getBooleanExtra("fromcart", false);
		if (!fromCart) {
			// Only a new order carries download lists; urlList and filePathList must be the same
			// length and must line up by index.
			urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
			filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
		}
		updateNameView = findViewById(R.id.txtUpdateName);
		loadingView = findViewById(R.id.loadingView);

		GifImageView gifDownloadImage = findViewById(R.id.gifDownloadImage);
		GifLoader.load(gifDownloadImage, this, "gif/upload_icon.gif");
		PhotoFrameMakeProductActivity.this.findViewById(R.id.imClose).setOnClickListener(new MakeProductBackListener(this));
		task = new ProductTask();
		// The task and both of its handlers are created here on the main thread, so the handler
		// messages are processed on the UI thread.
		task.execute();
		lastStage = -1;
		lastProgress = -1;
		polling = true;
		handler = new Handler();
		// The first run happens immediately; later runs come every pollIntervalMs through handler.
		pollRunnable.run();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the watchdog so it cannot show a dialog after the activity is gone.
		handler.removeCallbacks(pollRunnable);
		polling = false;
	}

	@Override
	public void onBackPressed() {

		final Dialog dialog = new LabeledConfirmDialog(this,
				"상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only a confirmed dialog cancels the task and returns to design selection with
				// the order's quantity; otherwise creation continues.
				if (((LabeledConfirmDialog) dialog).confirmed) {
					Intent intent = new Intent(PhotoFrameMakeProductActivity.this, PhotoFrameDesignSelectActivity.class);
					intent.putExtra("Product", order.quantity);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);

					task.cancel(true);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	public class ProductTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Copies the task's displayed progress into the LoadingView and into the activity's
		 * progress field, which is the value the watchdog compares.
		 */
		public final Handler uiHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message arg0) {
				if (arg0.what == 0) {
					loadingView.setProgress(progress);
					// The task declares its own progress field, which hides the activity's field
					// of the same name, so the outer one has to be reached through
					// outerActivity().
					outerActivity().progress = progress;
				}
				return true;
			}
		});

		public int total = 0;
		public int done = 0;
		public int progress = 0;
		public int percent = 0;
		// 표시 진행률을 목표 진행률까지 10ms마다 1씩 올린다
		public final Handler tickHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message arg0) {
				if (progress < percent) {
					progress++;
					uiHandler.sendEmptyMessage(0);
				}
				// The tick loop reschedules itself only while the task is neither cancelled nor
				// finished, so it stops by itself once the task ends.
				if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
					tickHandler.sendEmptyMessageDelayed(0, 10);
				}
				return true;
			}
		});

		@Override
		public void onPreExecute() {
			loadingView.setMaxAndProgress(100, 0);
		}

		@Override
		public Void doInBackground(Void... params) {
			// Starts the tick loop. The message goes to the handler's UI thread even though it is
			// sent from the worker thread.
			tickHandler.sendEmptyMessageDelayed(0, 3);
			if (!fromCart) {
				if (urlList.size() > 0) {
					// The count comes from filePathList while the loop also indexes urlList, which
					// is why the two lists must have the same size.
					total = filePathList.size();
					progress = 0;
					done = 0;
					for (int i = 0; i < total; ++i) {
						// Progress is published before each download, so for 4 files the counter
						// reads 1/4 while the first file is still downloading.
						publishProgress(0, ++done, total);
						if (isCancelled()) {
							return null;
						}
						AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
					}
				}
			}
			FrameConfigLoader loader = new FrameConfigLoader(PhotoFrameMakeProductActivity.this,
					order.quantity);
			if (fromCart) {
				for (BookData book : loader.products) {
					// For a cart order the frame design is found again by matching the product's
					// fontStyle against the order's frameUrl; the first match wins.
					if (book.fontStyle.equals(order.frameUrl)) {
						order.book = book;
						break;
					}
				}
			}
			// Resets the counters for the single build step, so the displayed progress restarts
			// from 0 and rises toward 100.
			total = 1;
			progress = 0;
			done = 0;
			// 편집 화면에서 사용할 프레임 정보
			PhotoFrameEditActivity.frameDesign = order.createFrame(PhotoFrameMakeProductActivity.this);
			//다운받은 파일의 주소 StoragePaths.frameXmlPath주소로사용
			String bgfileDir = StoragePaths.frameXmlPath;
			String bgfilename = PhotoFrameEditActivity.frameDesign.getBackgroundFileName();
			File file = new File(PathUtil.join(bgfileDir, bgfilename));
			if (!file.exists()) {
				// The background is fetched by name into bgfileDir only when the file is missing,
				// a name exists, and the resolved path stays inside bgfileDir.
				if (bgfilename != null && isInsideDir(bgfileDir, file)) {
					AppUtils.getServerUrl(PhotoFrameMakeProductActivity.this);
					String address = "https://files.example//download/lineframe_s1/background/" + bgfilename;
					DownloadAndMeasure.download(bgfileDir, bgfilename, address);
				}
			}
			publishProgress(1, ++done, total);
			if (isCancelled()) {
				return null;
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			String s;
			if (values[0] == 0) {
				s = "SNS이미지를 다운받고 있습니다.";
			} else {
				s = "회원님만의 상품을 만들고 있습니다.";
			}
			s += " ";
			// Integer division: with 3 of 4 done, percent becomes 300 / 4 = 75, and the tick
			// handler then raises the display to 75 one step every 10 ms.
			percent = (values[1] * 100 / values[2]);
			updateNameView.setText(s + values[1] + "/" + values[2]);
			uiHandler.sendEmptyMessage(0);
			// Updating stage here tells the watchdog that the task has moved into a new phase.
			stage = values[0];
		}

		@Override
		public void onPostExecute(Void result) {
			// A cancelled task never opens the editor, so a restarted task or a back navigation is
			// the only one that moves the screen forward.
			if (isCancelled()) return;
			loadingView.setProgress(loadingView.max);
			Intent intent = new Intent(PhotoFrameMakeProductActivity.this, PhotoFrameEditActivity.class);
			intent.putExtra(extra_order, order);
			intent.putExtra("fromcart", fromCart);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}

		final PhotoFrameMakeProductActivity outerActivity() {
			return PhotoFrameMakeProductActivity.this;
		}
	}

}
