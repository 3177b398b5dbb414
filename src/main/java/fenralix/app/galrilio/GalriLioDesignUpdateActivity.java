/*
 * Downloads the design assets a Book needs (cover backgrounds, layouts, previews, shadow images
 * and leather-cover backgrounds) into local storage folders, then opens photo selection or returns
 * a result to the caller. onCreate reads the Book from the intent, starts an UpdateTask on a
 * background thread and starts stallChecker polling on a Handler. The task reports stage, count
 * and total through publishProgress, and onProgressUpdate copies stage and count into activity
 * fields. Every pollDelay ms stallChecker compares those fields with its last snapshot and offers
 * a retry or an exit if they have not moved. Versions kept in SharedPreferences decide which files
 * are fetched again.
 */
package fenralix.app.galrilio;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.galrilio.ui.BackClickListener;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageSpread;
import app.model.BookmarkStore;
import app.network.ColorProfileUtil;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;

import common.LayoutInfo;
import common.LayoutInfo.LayoutGroup;
import common.LayoutInfo.LayoutItem;
import util.PathUtil;

import gif.GifLoader;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

public class GalriLioDesignUpdateActivity extends FenralixBaseActivity {
	
	/**
	 * The "fenralix_photo" store; it holds the design and layout version keys plus a per-filename
	 * version for each shadow and leather-cover file.
	 */
	public SharedPreferences prefs;
	/**
	 * Book read from the intent; its version, designCode, bookData and extraPages decide which
	 * files are fetched.
	 */
	public Book galriLio;
	/**
	 * Set by the running task from its loader and passed on to the photo selection screen.
	 */
	public LayoutInfo layout;
	public ItemList downloadList;
	/**
	 * Result code sent back when the update fails and the screen was opened from the cart; 0
	 * equals Android's RESULT_CANCELED.
	 */
	public static final int DEFAULT_FLAG = 0;
	/**
	 * Replaced with a fresh task when the user retries after a stall.
	 */
	public UpdateTask updateTask;
	public TextView titleText;
	public GifImageView downloadGif;
	
	/**
	 * When true, the screen returns a result to its caller instead of opening another screen.
	 */
	public boolean fromCart = false;

	/**
	 * Written on the UI thread by onProgressUpdate and read by stallChecker.
	 */
	public int progressCount;
	/**
	 * Snapshots from the previous stallChecker tick; starting them at -1 keeps the first tick from
	 * reporting a stall.
	 */
	public int lastProgressCount;
	public int progressStage;
	public int lastProgressStage;
    public Handler handler;
    /**
     * Gates the repost in stallChecker's finally block; false stops the polling loop.
     */
    public Boolean polling = false;
    /**
     * Window of 50 seconds in which progress must change before a stall is reported.
     */
    public int pollDelay = 50000;	// ms
	public LoadingView loadingView;
	public ImageView closeButton;
	
    /**
     * Runs every download stage in order on a background thread; completed turns true only after
     * every stage and the version save have finished.
     */
    public class UpdateTask extends AsyncTask<Void, Integer, Void>
    {
    	public boolean designOutdated = false;
    	public boolean layoutOutdated = false;
    	public boolean completed = false;

        @Override
        public void onPreExecute()
        {
        	// Clears the bar left over from a previous run, so a retry starts again from zero.
        	loadingView.setProgress(0);
        }

		@Override
		public Void doInBackground(Void... params) {
			
			// The loader supplies both the layout groups and the shadow download list used below.
			GalriLioXmlLoader loader = 
					new GalriLioXmlLoader(GalriLioDesignUpdateActivity.this, galriLio.version, "11");
			// The design key combines designCode and thumbnail, while the layout key uses the
			// thumbnail only, so layout versions are shared across designs with the same
			// thumbnail.
			String versionKeyDesign = "GalriLioDesignVersion_" + galriLio.designCode + "_"+ galriLio.bookData.thumbnail;
			String versionKeyLayout = "GalriLioLayoutVersion_"+ galriLio.bookData.thumbnail;
			
			final String saveDirBackground = StoragePaths.galrilioV2BackgroundPath;
			final String saveDirLayout = StoragePaths.galrilioV2LayoutPath;
			final String saveDirDeco = StoragePaths.galrilioV2DecoPath;
			final String saveDirShadow = StoragePaths.galrilioV2ShadowPath;
			final String saveDirPreview = StoragePaths.galrilioV2PreviewPath;

			// Folders must exist before any download writes into them.
			PageRenderer.ensureDirectory(saveDirBackground);
			PageRenderer.ensureDirectory(saveDirLayout);
			PageRenderer.ensureDirectory(saveDirDeco);
			PageRenderer.ensureDirectory(saveDirShadow);
			PageRenderer.ensureDirectory(saveDirPreview);
			
			// A missing key reads as 0, so on first use any positive pageCount or layout version
			// counts as outdated.
			int versionD = prefs.getInt(versionKeyDesign, 0);
			int versionL = prefs.getInt(versionKeyLayout, 0);
        	
        	layout = loader.layoutInfo;
        	downloadList = loader.downloadInfo;

        	// pageCount serves as the design version. For example, stored 0 and pageCount 24 marks
        	// the design outdated, every cover file is fetched again, and 24 is stored once the
        	// task succeeds.
        	if(versionD < galriLio.bookData.pageCount)
        		designOutdated = true;
        	
			AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
			AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
			AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
			AppUtils.getServerUrl(GalriLioDesignUpdateActivity.this);
			String downloadServerBackground = "https://app.photobook.example/download/galrilio_v2/background/";
			String downloadServerLayout = "https://app.photobook.example/download/galrilio_v2/layout/";
			String downloadServerDownload = "https://app.photobook.example/download/galrilio_v2/download/";
			String downloadServerPreview = "https://app.photobook.example/download/galrilio_v2/preview/";

			// Track the keys and names already handled in this run, so cover items that share a
			// file fetch it just once.
			ArrayList<String> itemsCompletedBackground = new ArrayList<String>();
			ArrayList<String> itemsCompletedLayout = new ArrayList<String>();
			
        	itemsCompletedBackground.clear();
        	itemsCompletedLayout.clear();
        	
        	// 백그라운드 -------------------------
        	int stepCount = galriLio.bookData.coverItems.size() * 5;
        	if(galriLio.extraPages != null)
        		stepCount += (galriLio.extraPages.size() * 2);	// 속지 백그라운드, 레이아웃

        	String filename = "";
        	File path;
        	
        	int counter = 0;
        	for(BookData.BookAttribute bookAttr : galriLio.bookData.coverItems)
        	{
        		
        		boolean isCompleted = false;
            	for(String name : itemsCompletedBackground)
            	{
            		if(name.equals(bookAttr.attrKey))
            		{
            			isCompleted = true;
            			break;
            		}
            	}
            	// A shared file still advances the counter by its two steps, so the count can
            	// reach stepCount.
            	if(isCompleted)
            	{
            		counter += 2;
            		publishProgress(1, counter, stepCount);
            	}
            	else
            	{
            		filename = bookAttr.attrKey;
        			path = new File(PathUtil.joinPath(saveDirBackground, filename));
        			
        			// Fetch again when the design is outdated or the file is absent; otherwise the
        			// local copy is kept.
        			if(designOutdated || !path.exists())
            		{
        				DownloadAndMeasure.download(saveDirBackground, filename, PathUtil.joinPath(downloadServerBackground, filename));				
            		}
                	publishProgress(1, ++counter, stepCount);
                	// Checking after each download lets cancel(true) stop the task at the next
                	// step; returning early leaves completed false, so onPostExecute does nothing.
                	if(isCancelled()) return null;
                	
                	// The thumbnail name comes from the xml name, e.g. "cover1.xml" becomes
                	// "cover1_thumb.jpg".
                	filename = bookAttr.attrKey.replace(".xml", "_thumb.jpg");
        			path = new File(PathUtil.joinPath(saveDirBackground, filename));
            		if(designOutdated || !path.exists())
            		{
        				DownloadAndMeasure.download(saveDirBackground, filename, PathUtil.joinPath(downloadServerBackground, filename));				
            		}
                	publishProgress(1, ++counter, stepCount);
                	if(isCancelled()) return null;
                	
                	// Recorded only after both files are handled, so a cancel part way leaves
                	// nothing marked done.
                	itemsCompletedBackground.add(bookAttr.attrKey);
            	}

            	// 레이아웃  ------------------------
        		isCompleted = false;
            	for(String name : itemsCompletedLayout)
            	{
            		if(name.equals(bookAttr.attrName))
            		{
            			isCompleted = true;
            			break;
            		}
            	}
            	if(isCompleted)
            	{
            		counter += 2;
            		publishProgress(1, counter, stepCount);
            	}
            	else
            	{
            		filename = bookAttr.attrName;
        			path = new File(PathUtil.joinPath(saveDirLayout, filename));
        			
        			if(designOutdated || !path.exists())
            		{
        				DownloadAndMeasure.download(saveDirLayout, filename, PathUtil.joinPath(downloadServerLayout, filename));				
            		}
                	publishProgress(1, ++counter, stepCount);
                	if(isCancelled()) return null;
                	
            		filename = bookAttr.attrName.replace(".xml", "_thumb.jpg");
        			path = new File(PathUtil.joinPath(saveDirLayout, filename));
            		if(designOutdated || !path.exists())
            		{
        				DownloadAndMeasure.download(saveDirLayout, filename, PathUtil.joinPath(downloadServerLayout, filename));				
            		}
                	publishProgress(1, ++counter, stepCount);
                	if(isCancelled()) return null;

                	itemsCompletedLayout.add(bookAttr.attrName);
            	}   
            	
            	// 프리뷰 -----------------
            	filename = bookAttr.attrImage;
    			path = new File(PathUtil.joinPath(saveDirPreview, filename));
    			
    			if(designOutdated || !path.exists())
        		{
    				DownloadAndMeasure.download(saveDirPreview, filename, PathUtil.joinPath(downloadServerPreview, filename));				
        		}
            	publishProgress(1, ++counter, stepCount);
            	if(isCancelled()) return null;
        	}
        	
        	// Extra Pages - background, layout 다운로드
        	if(galriLio.extraPages != null)
        	{
            	// Extra-page files are fetched only when missing, whatever the design version, and
            	// this loop has no cancel check.
            	for(PageSpread info : galriLio.extraPages)
            	{
        			filename = info.backgroundFile;
        			path = new File(PathUtil.joinPath(saveDirBackground, filename));
            		
            		if(!path.exists())
            		{
        				DownloadAndMeasure.download(saveDirBackground, filename, PathUtil.joinPath(downloadServerBackground, filename));				
            		}
            		publishProgress(1, ++counter, stepCount);
            		
        			filename = info.pageFile;
        			path = new File(PathUtil.joinPath(saveDirLayout, filename));
            		
            		if(!path.exists())
            		{
        				DownloadAndMeasure.download(saveDirLayout, filename, PathUtil.joinPath(downloadServerLayout, filename));				
            		}
            		publishProgress(1, ++counter, stepCount);
            	}
        	}

        	// 레이아웃 -----------------
        	if(versionL < layout.version)
        		layoutOutdated = true;
        	
  
        	// The step total is rebuilt for stage 2, summed over each layout group. The local
        	// progressCount declared next hides the activity field of the same name.
        	stepCount = 0;
        	for(LayoutGroup group : layout.groups)
        		stepCount = ColorProfileUtil.sizeTimesOffset(group.items, 2, stepCount);
        	int progressCount = 0;

        	// Two steps per layout item: its xml and its thumbnail.
        	for(LayoutGroup group : layout.groups)
            {
            	for(LayoutItem item : group.items)
                {
            		// layout xml
            		filename = item.xml;
        			path = new File(PathUtil.joinPath(saveDirLayout, filename));

        			if(layoutOutdated || !path.exists())
            		{
        				DownloadAndMeasure.download(saveDirLayout, filename, PathUtil.joinPath(downloadServerLayout, filename));				
            		}	
                	publishProgress(2, ++progressCount, stepCount);
                	if(isCancelled()) return null;
                	
                	// layout thumbnail
            		filename = item.thumb;
        			path = new File(PathUtil.joinPath(saveDirLayout, filename));
            		if(layoutOutdated || !path.exists())
            		{
        				DownloadAndMeasure.download(saveDirLayout, filename, PathUtil.joinPath(downloadServerLayout, filename));				
            		}
                	publishProgress(2, ++progressCount, stepCount);   	
                	if(isCancelled()) return null;
                }
            }
        	
        	// 그림자 ------------------------
            int count = downloadList.items.size();
            
        	for(int i = 0; i < count; ++i)
            {
            	filename = downloadList.items.get(i).label;
            	path = new File(PathUtil.joinPath(saveDirShadow, filename));
            	
            	int oldVersion = prefs.getInt(filename, 0); 
            	if(oldVersion < downloadList.items.get(i).order || !path.exists())
            	{
		            DownloadAndMeasure.download(saveDirShadow, filename, PathUtil.joinPath(downloadServerDownload, filename));	
		            
		            SharedPreferences.Editor editor = prefs.edit();
		            editor.putInt(filename, downloadList.items.get(i).order);
		            editor.commit();		            
            	}
            	
            	// i + 1 makes the count 1-based, so the last item shows count/count.
            	publishProgress(4, i + 1, count);
            	if(isCancelled()) return null;
            }
        	
        	// 커버(가죽) 백그라운드  ------------------------
        	BookCatalogLoader catalogLoader = new BookCatalogLoader(GalriLioDesignUpdateActivity.this, galriLio.version);
        	// Two files per leather group: the title image and the url image.
        	count = catalogLoader.leatherCover.groups.size() * 2;
        	
        	counter = 0;
        	for(int i = 0; i < catalogLoader.leatherCover.groups.size(); ++i)
        	{
        		DesignCatalog.DesignGroup group = catalogLoader.leatherCover.groups.get(i);

    			// Uses the first image whose imageId contains the paper-size name for this book
    			// version.
    			for(DesignCatalog.DesignImageInfo itemInfo : group.images)
    			{
    				if(itemInfo.imageId.contains(PageRenderer.getPaperSizeName2(galriLio.version)))
    				{
    					filename = itemInfo.title;
    					break;
    				}
    			}
            	
    			path = new File(PathUtil.joinPath(saveDirBackground, filename));
        		// Fetched again when the stored per-file version is below the catalog's leather
        		// version or the file is missing. The new version is then stored under the file
        		// name.
        		if(prefs.getInt(filename, 0) < catalogLoader.leatherCover.version || !path.exists())
        		{
    				DownloadAndMeasure.download(saveDirBackground, filename, PathUtil.joinPath(downloadServerLayout, filename));	
    				
    				// 새 버전 저장.
    				SharedPreferences.Editor editor = prefs.edit();
    	            editor.putInt(filename, catalogLoader.leatherCover.version);
    	            editor.commit();		            
        		}

            	publishProgress(4, ++counter, count);
            	if(isCancelled()) return null;

    			for(DesignCatalog.DesignImageInfo itemInfo : group.images)
    			{
    				if(itemInfo.imageId.contains(PageRenderer.getPaperSizeName2(galriLio.version)))
    				{
    					filename = itemInfo.url;
    					break;
    				}
    			}
    			path = new File(PathUtil.joinPath(saveDirBackground, filename));

        		if(prefs.getInt(filename, 0) < catalogLoader.leatherCover.version || !path.exists())
        		{
        			DownloadAndMeasure.download(saveDirBackground, filename, PathUtil.joinPath(downloadServerLayout, filename));		

    				// 새 버전 저장.
    				SharedPreferences.Editor editor = prefs.edit();
    	            editor.putInt(filename, catalogLoader.leatherCover.version);
    	            editor.commit();		            

        		}

            	publishProgress(4, ++counter, count);
            	if(isCancelled()) return null;
        	}
    			
            // 버전 저장. 모두 다운로드를 완료해야 저장.
            SharedPreferences.Editor editor = prefs.edit();
            
            if(designOutdated)
            	editor.putInt(versionKeyDesign, galriLio.bookData.pageCount);
            if(layoutOutdated)
            	editor.putInt(versionKeyLayout, layout.version);
            
            editor.commit();
            
            // Read by onPostExecute on the UI thread to choose between the success and failure
            // paths.
            completed = true;
			return null;
		}

        @Override
		public void onPostExecute(Void result) {
			
			// Nothing happens after a cancel. Both cancel paths start GalriLioDesignSelectActivity
			// and finish the activity themselves.
			if(!isCancelled())
			{
	        	// On success outside the cart it builds page views and opens photo selection; from
	        	// the cart it sets RESULT_OK and falls through to finish below.
	        	if(completed)
	        	{
					titleText.setText("업데이트 완료");
					loadingView.setProgress(loadingView.max);
	        		
	        		if(!fromCart)
		        	{
			        	// The page views go into a static field, and the pro-book screen gets the
			        	// same list through its own static cache.
			        	GalriLioSelectImageActivity.pages = galriLio.createPageViews(GalriLioDesignUpdateActivity.this, true);
			        	// pro books (special covers) pick their photos on the pro book's own screen
			        	fenralix.app.galrilio.probook.GalriLioSelectImageActivity.cachedBookPages = GalriLioSelectImageActivity.pages;
						// Special-cover versions open the pro-book selection screen, and the
						// others open the regular one; both receive the Book and the layout as
						// extras.
						Intent intent = new Intent(GalriLioDesignUpdateActivity.this, PageRenderer.isSpecialCover(galriLio.version)
								? fenralix.app.galrilio.probook.GalriLioSelectImageActivity.class : GalriLioSelectImageActivity.class);
						intent.putExtra("GalriLio", galriLio);
						intent.putExtra("Layout", layout);		
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);		
						// Returns so the shared finish() below is not called a second time.
						return;			
		        	}
	        		else
	        			setResult(RESULT_OK);
	        	}
	        	else
	        	{
					// The toast text asks the user to check the network connection and free
					// storage.
					Toast.makeText(GalriLioDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
					
		        	if(!fromCart)
		        	{
					
						Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioDesignSelectActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
						
						// Bookmarks are cleared whenever the flow returns to design selection.
						BookmarkStore.bookmarks.clear();
		 				return;			
		        	}
		        	else
		        		setResult(DEFAULT_FLAG);
	        	}
	
	        	finish();
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			// values carries stage, count and total in that order; this task publishes only stages
			// 1, 2 and 4.
			loadingView.setMaxAndProgress(values[2], values[1]);
			
	        String progressMessage = "";
			
			switch(values[0])
	        {
	        	case 0:
	        		progressMessage = "커버레이아웃 업데이트중";
	        		break;
	        	case 1:
	        		progressMessage = "디자인템플릿 업데이트중";
	        		break;
	        	case 2:
	        		progressMessage = "레이아웃 업데이트중";
	        		break;
	        	case 3:
	        		progressMessage = "그리드 업데이트중";
	        		break;
	        	case 4:
	        		progressMessage = "썸네일 업데이트중";
	        		break;
	        	case 5:
	        		progressMessage = "업데이트 완료";
	        		break;
	        }
			
            titleText.setText(progressMessage + " " + values[1] + "/" + values[2]);
			// These writes are what stallChecker compares to detect a stall.
			progressStage = values[0];
			GalriLioDesignUpdateActivity.this.progressCount = values[1];
		}
    }
    

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.new_design_make_newcalendar);
        
		prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // The Book arrives serialized through the intent under the key "GalriLio".
        galriLio = (Book) getIntent().getSerializableExtra("GalriLio");
        
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        
        titleText = findViewById(R.id.txtUpdateName);

		downloadGif = findViewById(R.id.gifDownloadImage);

		closeButton = findViewById(R.id.imClose);
		closeButton.setOnClickListener(new BackClickListener(this));
		loadingView = findViewById(R.id.loadingView);

        updateTask = new UpdateTask();
        // The first run uses execute(); a retry from stallChecker runs on the thread pool executor
        // instead.
        updateTask.execute();

		lastProgressStage = -1;
		lastProgressCount = -1;
		polling = true;
		GifLoader.load(downloadGif, this, "gif/upload_icon.gif");
		// The handler has to exist before stallChecker runs, because its finally block posts
		// through it.
		handler = new Handler();
        // The first check runs at once, finds no match because of the -1 snapshots, and schedules
        // the next check in pollDelay ms.
        stallChecker.run();
	}

    /**
     * Stops the polling loop so no check runs against a destroyed activity.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	handler.removeCallbacks(stallChecker);
    	polling = false;
    }
    
    /**
     * The default back behaviour is replaced by a confirmation; on "yes" it opens design selection
     * and cancels the task, whose onPostExecute then does nothing.
     */
    @Override
    public void onBackPressed()
    {
		Dialog dialog = new LabeledConfirmDialog(GalriLioDesignUpdateActivity.this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialog) {
				if(((LabeledConfirmDialog)dialog).confirmed)
				{					
					Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioDesignSelectActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					updateTask.cancel(true);
					BookmarkStore.bookmarks.clear();
				}
		    }
		});    	
    }
    /**
     * Each tick compares the current stage and count with the last snapshot. For example, stage 1
     * at count 7 on one tick and still 1 and 7 fifty seconds later counts as a stall and opens the
     * retry dialog.
     */
    public Runnable stallChecker = new Runnable() {
        @Override
        public void run() {
            try {

            	// 이전 폴리 프로그레스와 비교
            	if (   (lastProgressStage == progressStage)
            		&& (progressCount == lastProgressCount)) {
            		// 시간 경과. 네트워크 연결 이슈

                    LabeledConfirmDialog dialog = new LabeledConfirmDialog(GalriLioDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                    dialog.show();

                    // Polling stops while the dialog is open, so further ticks do not stack more
                    // dialogs.
                    handler.removeCallbacks(stallChecker);
                    polling = false;

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            		    @Override
            		    public void onDismiss(DialogInterface dialog) {
            				if(((LabeledConfirmDialog)dialog).confirmed)
            				{
            					runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    	// Removed First
                            			if(updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
                            				updateTask.cancel(true);

            		        	        // Start Again, updateTask
            			                updateTask = new UpdateTask();
            			                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        // Resetting the snapshots keeps the first check after the
                                        // restart from reporting a stall before the new task has
                                        // published anything.
                                        lastProgressStage = -1;
                                        lastProgressCount = -1;
                                        polling = true;
                                        stallChecker.run();
                                    }
                                });
            				}
            				else
            				{
                	        	Intent intent = new Intent(GalriLioDesignUpdateActivity.this, GalriLioDesignSelectActivity.class);
                				startActivity(intent);
                				finish();
                				overridePendingTransition(0, 0);
                				updateTask.cancel(true);
                				BookmarkStore.bookmarks.clear();

            				}
            		    }
            		});
            	}

            	// The snapshot is taken on every tick, including one that opened the dialog.
            	lastProgressStage = progressStage;
            	lastProgressCount = progressCount;
            	
            } 
            finally {
            	// Polling reposts itself only while polling is true, so clearing the flag in
            	// onDestroy or on a stall ends the loop.
            	if (polling)
                handler.postDelayed(stallChecker, pollDelay);
            }
        }
    };
	

}
