/*
 * Downloads the design files a photobook needs (backgrounds, layouts, thumbnails and shared
 * resource files) before editing starts, and shows phase and count on screen while it runs.
 * onCreate starts a PhotoBookUpdateTask and a self-rescheduling stall check that compares the
 * progress seen at its previous run with what onProgressUpdate last recorded; if nothing moved, it
 * offers to restart the task or return to design selection. The task compares version numbers kept
 * in SharedPreferences with the product's cover style and layout versions to decide whether
 * existing files are downloaded again. On success it saves the new versions and then either
 * returns RESULT_OK to a cart or airo caller or opens image selection. The static product is read
 * without a null check, so it must be set before this activity starts.
 */
package fenralix.app.newphotobook;

import android.app.Dialog;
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

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndDownload;

import app.model.BookmarkStore;
import app.network.ColorProfileUtil;
import app.network.StringUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import gif.GifLoader;

import common.LayoutInfo;
import util.PathUtil;

import ui.CloseClickListener;

import com.google.firebase.ProgressCaption;
import com.google.firebase.LayoutHelpers;

import help.FileListLoader;
import help.PhotoBookData;
import help.PhotoPageData;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.ItemList;
import fenralix.app.widgets.LoadingView;

public class PhotoBookDesignUpdateActivity extends FenralixBaseActivity {
	/**
	 * Static so other screens can hand the product in and receive it back; on success it becomes
	 * PhotoBookSelectImageActivity.productInfo.
	 */
	public static PhotoBookData product;
	/**
	 * Set from the "fromcart" extra; when true the task re-resolves cover and inner styles first,
	 * and the finished screen returns a result instead of opening image selection.
	 */
	public boolean fromCart;
	public boolean fromAiro;
	public String productName = "";
	/**
	 * Replaced by a new instance whenever the user confirms a retry, so code that cancels must use
	 * this field rather than keep its own reference.
	 */
	public PhotoBookUpdateTask updateTask;
	
	public SharedPreferences prefs;
	/**
	 * Assigned on the background thread in doInBackground and later read on the UI thread in
	 * onPostExecute as the "Layout" extra.
	 */
	public LayoutInfo layout;
	public ItemList resources;
	
	public TextView titleView;
	public LoadingView loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 안드로이드 타이틀 바 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.new_design_make_newcalendar);
		
		// Holds the stored version numbers used to skip downloads: one per background, layout and
		// cover key, plus one per resource file label.
		prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		
		productName = this.getIntent().getStringExtra("Product_Name");
		
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		fromAiro = getIntent().getBooleanExtra("fromairo",false);
		
		titleView = findViewById(R.id.txtUpdateName);
		loadingView = findViewById(R.id.loadingView);
		GifImageView gifUpload = findViewById(R.id.gifDownloadImage);
		GifLoader.load(gifUpload, this, "gif/upload_icon.gif");
		
		//////////////////////////////
		// 닫기 버튼
		//////////////////////////////
		View closeBtn = findViewById(R.id.imClose);
		closeBtn.setOnClickListener(new CloseClickListener(this, 1));
		
		// The first run uses execute(), while a retry uses THREAD_POOL_EXECUTOR.
		updateTask = new PhotoBookUpdateTask();
		updateTask.execute();
		
		// Seeding -1 means the immediate check below cannot match the progress fields, which start
		// at 0; it only records a baseline, so the first real comparison comes one poll delay
		// later.
		this.lastProgressPhase = -1;
		this.lastProgressCount = -1;
		
		running = true;
		handler = new Handler();
		// Called directly rather than posted, so the baseline is taken now; the runnable's finally
		// block schedules every later run.
		stallChecker.run();
	}
	
	/**
	 * Written by onProgressUpdate and read by stallChecker; both run on the main thread, because
	 * the Handler is created in onCreate.
	 */
	public int progressPhase, progressCount;
	public int lastProgressPhase, lastProgressCount;
	
	public Boolean running = false;
	public Handler handler;
	/**
	 * 50 * 1000 ms = 50 seconds between stall checks.
	 */
	public int pollDelay = 50 * 1000;
	// 일정 시간 동안 진행이 없으면 재시도 여부를 묻는다
	public Runnable stallChecker = new Runnable() {
		public void run() {
			try {
				// A stall means that neither phase nor count changed over one interval, for
				// example phase 2 and count 14 at both checks.
				if(lastProgressPhase == progressPhase && progressCount == lastProgressCount) {
					final LabeledConfirmDialog dialog = new LabeledConfirmDialog(PhotoBookDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
					dialog.show();
					
					// Polling stops while the dialog is open; with running false the finally block
					// below does not repost.
					handler.removeCallbacks(stallChecker);
					running = false;
					
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							if(dialog.confirmed) {
								runOnUiThread(new Runnable() {
									public void run() {
										// The old task is only interrupted; it stops at its next
										// isCancelled check, so it may still finish its current
										// download.
										if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
											updateTask.cancel(true);
										updateTask = new PhotoBookUpdateTask();
										updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										// Resetting the baseline gives the new task a full
										// interval before it can be judged stalled.
										lastProgressPhase = -1;
										lastProgressCount = -1;
										running = true;
										stallChecker.run();
									}
								});
								
							} else {
								// Declining goes back to design selection for the same
								// pagesPerSpread and stops the running task.
								Intent intent = new Intent(PhotoBookDesignUpdateActivity.this, PhotoBookDesignSelectActivity.class);
								intent.putExtra("Product", product.pagesPerSpread);
								intent.putExtra("Product_Name", productName);
								startActivity(intent);
								finish();
								PhotoBookDesignUpdateActivity.this.overridePendingTransition(0,0);
								updateTask.cancel(true);
								
								BookmarkStore.bookmarks.clear();
							}
						}
					});
				}
				// The baseline is updated on every run, so each check measures progress over the
				// last interval only.
				lastProgressPhase = progressPhase;
				lastProgressCount = progressCount;
			} finally {
				// Reposting sits in finally so that polling continues even if building the dialog
				// throws.
				if (running) {
					handler.postDelayed(stallChecker, pollDelay);
				}
			}
		}
	}
	;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Polling stops and the task is cancelled, so neither keeps working against a destroyed
		// activity.
		handler.removeCallbacks(stallChecker);
		running = false;
		if (updateTask != null)
			updateTask.cancel(true);
	}
	
	@Override
	public void onBackPressed() {
		// Back does not leave at once; leaving only happens once the dialog has been confirmed.
		final Dialog dialog = new LabeledConfirmDialog(PhotoBookDesignUpdateActivity.this, "업데이트를 취소하고\n디자인 선택으로"+ " 이동하시겠습니까?", "예", "아니오");
		dialog.show(); 
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if(((LabeledConfirmDialog) dialog).confirmed) {
					Intent intent = new Intent(PhotoBookDesignUpdateActivity.this, PhotoBookDesignSelectActivity.class);
					intent.putExtra("Product", product.pagesPerSpread);
					intent.putExtra("Product_Name", productName);
					startActivity(intent);
					finish();
					PhotoBookDesignUpdateActivity.this.overridePendingTransition(0,0);
					updateTask.cancel(true);
					
					BookmarkStore.bookmarks.clear();
				}
			}
			
		});
	}	
	
	/**
	 * Runs the download phases in a fixed order: cover backgrounds and page backgrounds (phase 1),
	 * group and page layouts (phase 2), and resource files (phase 4). It then adjusts the card
	 * position and saves the versions.
	 */
	public class PhotoBookUpdateTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Set true only on the last line of doInBackground, after every phase and the version save
		 * have completed.
		 */
		public boolean finished = false;
		/**
		 * When set, background files are downloaded even if they already exist on disk.
		 */
		public boolean backgroundStale = false;
		public boolean layoutStale = false;
		
	   @Override
	   public void onPreExecute() {
		   
		   // Resets the bar to 0 of 100 until the first published progress supplies the real
		   // maximum.
		   loadingView.setMaxAndProgress(100, 0);
		   // 업데이트 시작
	   }
	   
	   @Override
	   public Void doInBackground(Void... p) {
		   // For cart items, the style whose fontStyle equals coverText becomes coverStyle and
		   // supplies backText. If backCoverImage is empty, it defaults to the cover style. The
		   // matching entry then becomes innerStyle. When nothing matches, the existing styles are
		   // kept.
		   if (fromCart) {
				PhotobookFormConfigLoader loader = new PhotobookFormConfigLoader(PhotoBookDesignUpdateActivity.this, product.pagesPerSpread);
				for (BookData data : loader.products) {
					if (product.coverText.equals(data.fontStyle)) {
						product.coverStyle = data;
						product.backText = data.fontFace;
						break;
					}
				}
				
				for (BookData data : loader.products) {
					if (product.backCoverImage == null || product.backCoverImage.equals("")) {
						product.innerStyle = product.coverStyle;
						product.backCoverImage = product.innerStyle.fontStyle;
					}
					
					if (product.backCoverImage.equals(data.fontStyle)) {
						product.innerStyle = data;
						break;
					}
				}
		   }
		   
		   if (fromAiro) {
				PhotobookFormConfigLoader loader = new PhotobookFormConfigLoader(PhotoBookDesignUpdateActivity.this, product.pagesPerSpread);
			}
		   
		   // The loader supplies both the layout groups and the resource item list that the later
		   // phases iterate over.
		   FileListLoader loader = new FileListLoader(PhotoBookDesignUpdateActivity.this, product.pagesPerSpread, "11");
			// The background and cover keys include coverText, so each cover design keeps its own
			// version; the layout key depends only on the layout name.
			String bgVerKeyName = "PhotoBookBackgroundVersion_" + product.coverText + "_" + PageRenderer.getLayoutName(product.pagesPerSpread);
			String lyVerKeyName = "PhotoBookLayoutVersion_" + PageRenderer.getLayoutName(product.pagesPerSpread);
			String cvVerKeyName = "PhotoBookCoverVersion_" + product.coverText + "_" + PageRenderer.getLayoutName(product.pagesPerSpread);
			String bgPath = StoragePaths.photobookBackgroundPath;
			String lyPath = StoragePaths.photobookLayoutPath;
			String sdPath = StoragePaths.photobookDecoPath;
			String prPath = StoragePaths.photobookPreviewPath;
			String rrPath = StoragePaths.photobookShadowPath;						
			// Directories are created before any download writes into them.
			PageRenderer.ensureDirectory(bgPath);
			PageRenderer.ensureDirectory(lyPath);
			PageRenderer.ensureDirectory(sdPath);
			PageRenderer.ensureDirectory(prPath);
			PageRenderer.ensureDirectory(rrPath);
			
			int bgVersion = prefs.getInt(bgVerKeyName, 0);
			int lyVersion = prefs.getInt(lyVerKeyName, 0);
			layout = loader.layoutInfo;
			
			resources = loader.shadowList;
			
			// The cover style's pageCount serves as the background version. Because a stored value
			// defaults to 0, a first run is stale whenever pageCount is positive.
			if (bgVersion < product.coverStyle.pageCount)
				backgroundStale = true;
				
			if (lyVersion < layout.version)
				layoutStale = true;
			
			int cvVersion = prefs.getInt(cvVerKeyName, 0);
			
			int count = product.coverStyle.pageCount;
			@SuppressWarnings("unchecked")
			ArrayList<String> testList1 = LayoutHelpers.newList();
			
			// Progress Bar 전체 양만큼(2X) 최대값으로 저장
			int pbMax = product.coverStyle.coverItems.size() * 2; ////  업데이트해야될 양만큼
			
			if(product.pages!=null)
				pbMax += product.pages.size();
			
			
			int countBg = 0;
			
			// testList1 records the attrKeys already handled, so a repeated key skips its
			// downloads but still advances the count by 2, keeping the count in step with pbMax.
			for(BookData.BookAttribute item : product.coverStyle.coverItems) {
				boolean processed = false;
				for(String pname : testList1) {
					if(pname.equals(item.attrKey)) { // 이미 처리한 파일인지 확인
						processed = true;
						break;
					}
				}
				
				if(processed) {
					countBg += 2;
					publishProgress(1, countBg, pbMax);
					continue;
				}
				
				String filename = item.attrKey; // xml 파일이름
				
				/*
				 * 여기서 백그라운드 다운로드를 한다.
				 */
				File bgFile = new File(PathUtil.d(bgPath, filename));
				// When stale, the file is always downloaded again; otherwise it is downloaded only
				// if missing.
				if (backgroundStale) {
					AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
					String url = "https://app100.example//download/photobook_s8/background/" + filename;
					UrlAndDownload.download(new StringBuilder(), bgPath, filename, url);
				} else if (!bgFile.exists()) { // 해당 파일이 없을 경우
					AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
					String url = "https://app100.example//download/photobook_s8/background/" + filename;
					
					UrlAndDownload.download(new StringBuilder(), bgPath, filename, url);
				}
				
				// The count advances whether or not a download happened, so the bar reaches pbMax.
				countBg++; // 파일이 있고 없고 상관없이 프로그레스바 진행시켜야 함
				
				publishProgress(1, countBg, pbMax);
				
				// Cancellation is checked between files; returning null here leaves finished false
				// and the versions unsaved.
				if(isCancelled()) return null;
				
				// The thumbnail name is derived from the xml name, for example "a.xml" becomes
				// "a_thumb.jpg".
				String file_img = filename.replace(".xml", "_thumb.jpg");
				File bgimgFile = new File(PathUtil.d(bgPath, file_img));
				if (backgroundStale) { 
					AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
					String url = "https://app100.example//download/photobook_s8/background/" + file_img;
					UrlAndDownload.download(new StringBuilder(), bgPath, file_img, url);
				} else if (!bgimgFile.exists()) { 
					AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
					String url = "https://app100.example//download/photobook_s8/background/" +file_img;
					UrlAndDownload.download(new StringBuilder(), bgPath, file_img, url);
				}
				
				countBg++;				
				publishProgress(1, countBg, pbMax);
				
				if(isCancelled()) return null;
								
				testList1.add(item.attrKey);
			}
			
			//////////////////////////
			// 백그라운드 다운로드
			//////////////////////////
			if(product.pages!=null) {
				// Page backgrounds are fetched only when missing; backgroundStale does not force
				// them, and this loop has no cancellation check.
				for(PhotoPageData fname : product.pages) {
					File bgFile = new File(PathUtil.d(bgPath, fname.title));
					if (!bgFile.exists()) { // 해당 파일이 없을 경우
						AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
						String url = "https://app100.example//download/photobook_s8/background/" + fname.title;
						DownloadAndMeasure.download(bgPath, fname.title, url);
					}
					
					countBg++; // 파일이 있고 없고 상관없이 프로그레스바 진행시켜야 함
					
					publishProgress(1, countBg, pbMax);
				}
			}
			
			// Progress Bar 전체 양만큼(2X) 최대값으로 저장
			int pbMax2 = 0;
			// Uses the same sizeSpec filter as the download loop below, so only groups that match
			// this product's size count toward the maximum.
			for(LayoutInfo.LayoutGroup group : layout.groups) {
				if(!group.sizeSpec.contains(PageRenderer.getSizeLabel4(product.pagesPerSpread) )) continue;
				pbMax2 = ColorProfileUtil.sizeTimesOffset(group.items, 2, pbMax2);
			}
			
			if(product.pages!=null)
				pbMax2 += product.pages.size();
			
			int countLayout = 0;
			
			/*
			 * 여기서 레이아웃 다운로드
			 */
			for(LayoutInfo.LayoutGroup group : layout.groups) {
				if(!group.sizeSpec.contains(PageRenderer.getSizeLabel4(product.pagesPerSpread) )) continue;
				
				for(LayoutInfo.LayoutItem item : group.items) {
					String filename = item.xmlFile;
					
					File bgFile = new File(PathUtil.d(lyPath, filename));
					// When layoutStale is set, every layout file of the matching groups is
					// refreshed; otherwise only missing ones are fetched.
					if (layoutStale || !bgFile.exists()) { // 해당 파일이 없을 경우
						AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
						String url = "https://app100.example//download/photobook_s8/layout/" + filename;
						DownloadAndMeasure.download(lyPath, filename, url);
					}
					
					countLayout += 1;
					publishProgress(2, countLayout, pbMax2);
					
					if(isCancelled()) return null;
					
					//////////////////
					// 레이아웃 - 썸네일
					//////////////////
					String imgfilename = item.thumbFile;
					File imgFile = new File(PathUtil.d(lyPath, imgfilename));
					if (layoutStale || !imgFile.exists()) { // 해당 파일이 없을 경우
						AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
						String url = "https://app100.example//download/photobook_s8/layout/" + imgfilename;
						DownloadAndMeasure.download(lyPath, imgfilename, url);
					}

					countLayout += 1;
					publishProgress(2, countLayout, pbMax2);
					
					if(isCancelled()) return null;
				}
			}
			
			//////////////////////////
			// 페이지 레이아웃 파일 다운로드
			//////////////////////////
			if(product.pages!=null) {		
				// Page layout files are named by each page's memo and fetched only when missing.
				for(PhotoPageData fname : product.pages) {
					File bgFile = new File(PathUtil.d(lyPath, fname.memo));
					if (!bgFile.exists()) { // 해당 파일이 없을 경우
						AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
						String url = "https://app100.example//download/photobook_s8/layout/" + fname.memo;
						DownloadAndMeasure.download(lyPath, fname.memo, url);
					}
					
					countLayout++; // 파일이 있고 없고 상관없이 프로그레스바 진행시켜야 함
					
					publishProgress(2, countLayout, pbMax2);
				}
			}
				
			// Resource files are versioned individually: the label is the preference key and order
			// is the version. For example, a stored 0 with order 3 triggers a download and then
			// stores 3. The value is committed right after each download, so an interrupted run
			// keeps what it finished.
			int count5 = resources.items.size();
			
			for(int index=0; index<count5; index++) {
				String filename1 = resources.items.get(index).label;
				File bgFile1 = new File(PathUtil.d(rrPath, filename1));
				if ( prefs.getInt(filename1, 0) < resources.items.get(index).order ||
					!bgFile1.exists()) { // 업데이트되지 않았거나 해당 파일이 없을 경우
					AppUtils.getServerUrl(PhotoBookDesignUpdateActivity.this);
					String url = "https://app100.example//download/photobook_s8/download/" + filename1;
					DownloadAndMeasure.download(rrPath, filename1, url);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(filename1, resources.items.get(index).order);
					editor.commit();
				}

				// Phase 4 reports its own count against its own total, so the bar starts over for
				// this phase.
				publishProgress(4, index+1, count5);
			
				if(isCancelled()) return null;
			}
			
			// 카드의 위치 정보를 재조정한다.
			if (PageRenderer.getPatternLetter(product.pagesPerSpread).equals("H")) {
				PhotobookFormConfigLoader configLoader = new PhotobookFormConfigLoader(PhotoBookDesignUpdateActivity.this, product.pagesPerSpread);
				for (BookElement element : configLoader.coverRanges) {
					String target = PageRenderer.getCardSpecName(product.pagesPerSpread);
					if (product.fileName.equals("LF"))
						target = PathUtil.d(target, "^LF") ;
					
					if (target.equals(element.kind)) {
						product.marginLeft = element.posX;
						product.marginTop = element.posY;
						break;
					}
				}
			} 
			
			// Versions are saved only after all phases succeed, so a cancelled run stays stale and
			// downloads again next time.
			SharedPreferences.Editor editor = prefs.edit();
			if(backgroundStale) {
				editor.putInt(bgVerKeyName, product.coverStyle.pageCount);
			}
			
			if(layoutStale)
				editor.putInt(lyVerKeyName, layout.version);
			editor.commit();
			finished = true;
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... progress_) {
			// Progress Bar 적용
			loadingView.setMaxAndProgress(progress_[2], progress_[1]);
			String phase = "";
			switch(progress_[0]) {
			case 0:
				phase = "커버레이아웃 업데이트중";
				break;
			case 1:
				phase = "배경템플릿 업데이트중";
				break;
			case 4:
				phase = "썸네일 업데이트중";
				break;
			case 2:
				phase = "레이아웃 업데이트중";
				break;
			case 3:
				phase = "그리드 업데이트중";
				break;
			case 5:
				phase = "업데이트 완료";
			}
			
			ProgressCaption.showWithTotal(StringUtils.newBuilder(phase, " ").append(progress_[1]).append("/"), progress_[2], titleView);
			
			// Recording the values here is what lets stallChecker see progress.
			progressPhase = progress_[0];
			progressCount = progress_[1];
		}
		
		@Override
		public void onPostExecute(final Void v) {
			// 업데이트 종료시
			if(isCancelled()) return;
			
			// 성공 시 처리
			if(finished) {
				String text = "업데이트 완료";
				titleView.setText("" + text);
				loadingView.setProgress(loadingView.max);
				
				// Cart and airo callers only receive RESULT_OK and the activity finishes below.
				// Otherwise the rebuilt pages and the product are placed in
				// PhotoBookSelectImageActivity's static fields before it starts.
				if( fromAiro || fromCart)
					setResult(RESULT_OK);
				else {
					PhotoBookSelectImageActivity.pageSpreads = product.rebuildPages(PhotoBookDesignUpdateActivity.this, true);
					Intent intent = new Intent(PhotoBookDesignUpdateActivity.this, PhotoBookSelectImageActivity.class);
					PhotoBookSelectImageActivity.productInfo = product;
					intent.putExtra("Layout", layout);
					intent.putExtra("Product_Name", productName);
					startActivity(intent);
				}
			} else {
				// Outside airo, a failure shows a toast and either returns RESULT_CANCELED to the
				// cart or goes back to design selection, then returns early.
				if(!fromAiro) {
					String text = "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.";
					Toast.makeText(PhotoBookDesignUpdateActivity.this,	text, Toast.LENGTH_LONG).show();

					if (fromCart) { // 실패시처리
						setResult(RESULT_CANCELED);
						finish();
					} else {
						Intent intent = new Intent(PhotoBookDesignUpdateActivity.this, PhotoBookDesignSelectActivity.class);
						intent.putExtra("Product", product.pagesPerSpread);
						intent.putExtra("Product_Name", productName);
						startActivity(intent);
						finish();
						PhotoBookDesignUpdateActivity.this.overridePendingTransition(0, 0);

						BookmarkStore.bookmarks.clear();
					}
					return;
				}
				
				// Airo callers get RESULT_CANCELED with no message.
				setResult(RESULT_CANCELED); // 실패시처리
			}
				
			// Every path that did not return early finishes here without a transition animation.
			finish();
			PhotoBookDesignUpdateActivity.this.overridePendingTransition(0,0);
			} 
		}
}
