/*
 * Prepares a long-sticker project before editing. A background task downloads a product config XML
 * and picks the product whose book_content matches the project's selected content. It then fetches
 * that product's layout and preview files. For a new project it also fills sticker pages with the
 * bookmarked photos and renders a preview PNG of each page. The task reports progress as stage,
 * done and total counts; onProgressUpdate stores the stage and count in fields that a
 * Handler-driven checker compares every 50 seconds while polling. If neither changed, the checker
 * stops polling and offers a retry, and on success the project is handed to
 * LongStickerEditActivity.
 */
package fenralix.app.longsticker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import gif.GifLoader;

import util.PathUtil;

import app.network.StringUtils;

import app.sticker.ui.BackButtonListener;
import app.sticker.ui.ProjectState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.OrderItem;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.galrilio.ui.PageImage;

public class LongStickerMakeProductActivity extends FenralixBaseActivity implements View.OnClickListener 
{
    public static OrderItem sharedSticker;
    /**
     * Project being prepared: read from the intent extra, replaced by a fresh ProjectState for a
     * new project, and passed on to the editor in onPostExecute.
     */
    public ProjectState longSticker;
    public DownloadTask downloadTask;
    public TextView txtStatus;
    public LoadingView loadingView;
    /**
     * True when opened from the cart. The task then reuses the passed project and only rebuilds
     * its pages, and closing on failure or refusal returns to the cart.
     */
    public boolean fromCart = false;
    /**
     * Snapshot of progress taken by the previous progressChecker run; -1 forces the next check to
     * count as a change.
     */
    public int lastProgress;
    /**
     * Done count of the current stage, written by onProgressUpdate.
     */
    public int progress;
    public int lastState;
    /**
     * Current stage (0 layout files, 1 page rendering), written by onProgressUpdate.
     */
    public int state;
    /**
     * While true, progressChecker reposts itself after each run; clearing it stops the loop even
     * when a run is already in progress.
     */
    public Boolean polling = false;
    public Handler handler;
    /**
     * Number of bookmarked photos placed on one product; only the non-cart path reads it from the
     * intent, defaulting to 1.
     */
    public int imageCount = 1;
    /**
     * Delay between progress checks in milliseconds: 5 * 10000 = 50000, so 50 seconds.
     */
    public int pollingDelay = 5 * 10000;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_design_make_newcalendar);
        
        Intent intent = getIntent();
        
        // Both branches read the same project extra, but only a new project reads ImageCount; a
        // cart project keeps the default of 1.
        fromCart = intent.getBooleanExtra("fromcart", false);
        if(fromCart)
        {
            longSticker = (ProjectState)intent.getSerializableExtra("LongSticker");
        }
        else
        {
            longSticker = (ProjectState)intent.getSerializableExtra("LongSticker");
            imageCount = intent.getIntExtra("ImageCount", 1);
        }
        
        txtStatus = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);
        
        GifLoader.load(findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");
        
        View btnClose = findViewById(R.id.imClose);
        btnClose.setOnClickListener(new BackButtonListener(this));
        
        // The first task runs with execute(), whereas a retry uses the thread pool executor.
        downloadTask = new DownloadTask();
        downloadTask.execute();
        
        // Starting the snapshots at -1 makes the first check differ from state and progress, which
        // start at 0. So the immediate run below never shows the dialog and only records 0/0.
        lastState = -1;
        lastProgress = -1;
        polling = true;
        
        // The handler must exist before progressChecker.run(), because its finally block posts
        // through it.
        handler = new Handler();
        
        progressChecker.run();
    }
    
    // Asks to retry when the download made no progress since the previous check
    public Runnable progressChecker = new Runnable()
    {
    	public void run()
    	{
    		try
    		{
                // A stall means stage and count are both unchanged for one whole delay. For
                // example, stage 1 at 3 of 5 pages on two checks in a row shows the dialog.
                if (lastState == state && progress == lastProgress)
                {
                	final LabeledConfirmDialog dialog = new LabeledConfirmDialog(LongStickerMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
                	
                	dialog.show();
                	
                	// The pending repost is removed and polling cleared so no further check fires
                	// while the dialog is open; the finally block then skips posting.
                	handler.removeCallbacks(progressChecker);
                    polling = false;
                	
                	dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                	{
						@Override
						public void onDismiss(DialogInterface arg0)
						{
							if(dialog.confirmed)
							{
				    	        runOnUiThread(new Runnable()
				    	        {
				    	            public void run()
				    	            {
				    	                // The old task is cancelled so its remaining steps return
				    	                // early and its onPostExecute does nothing; a finished
				    	                // task is left alone.
				    	                if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED)
				    	                    downloadTask.cancel(true);
				    	            
				    	                downloadTask = new DownloadTask();
				    	                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	                
				                        // The snapshots are reset, so the first check of the new
				                        // task cannot report a stall before any progress arrives.
				                        lastState = -1;
				                        lastProgress = -1;
				                        polling = true;
				                        
				                        progressChecker.run();
				    	            }
				    	        });
				            }
							else
							{
				                // Refusing the retry closes the screen. From the cart it opens
				                // CartActivity; otherwise it also clears the bookmark selection.
				                if(fromCart)
				                {
				                    downloadTask.cancel(true);
				                    Intent intent = new Intent(LongStickerMakeProductActivity.this, CartActivity.class);
				                    startActivity(intent);
				                    finish();
				                }
				                else
				                {
				                	finish();
				                	overridePendingTransition(0, 0);
				                    downloadTask.cancel(true);
				                    BookmarkStore.bookmarks.clear();
				                }
	    	    			}
						}
                	});
                }
                
                // The snapshots are updated on every run, including the one that showed the
                // dialog; a retry resets them to -1 anyway.
                lastState = state;
                lastProgress = progress;
    		}
    		finally
    		{
    	        if (polling)
    	            handler.postDelayed(progressChecker, pollingDelay);
    		}
    	}
    };
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Removing the pending callback and clearing polling keeps the checker from running or
        // reposting after the activity is destroyed.
        handler.removeCallbacks(progressChecker);
        polling = false;
    }
    
    @Override
    public void onBackPressed()
    {
    	// Confirming leaves the screen, cancels the task and clears the bookmarks, the same as
    	// refusing a retry outside the cart.
    	Dialog dialogOrder = new LabeledConfirmDialog(LongStickerMakeProductActivity.this, "업데이트를 취소하고\n메인 페이지로 이동하시겠습니까?", "예", "아니오");
    	dialogOrder.show();
		dialogOrder.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The dismiss listener receives the LabeledConfirmDialog shown above, so the cast holds.
				if (((LabeledConfirmDialog)dialog).confirmed)
				{
					finish();
	            	overridePendingTransition(0, 0);
	            	downloadTask.cancel(true);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        }
    }
    
    /**
     * Returns true only when folder plus filename resolves, after canonicalisation, to a path
     * under folder. For example, folder /a/b and filename ../c resolve to /a/c, which lacks the
     * prefix /a/b/, so the result is false; an IOException also gives false.
     */
    private boolean isInsideFolder(String folder, String filename)
    {
        try
        {
            String base = new File(folder).getCanonicalPath();
            String target = new File(PathUtil.combine(folder, filename)).getCanonicalPath();
            // The separator is appended so that a sibling such as /a/bc does not pass as being
            // inside /a/b.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
	/**
	 * Runs the downloads and page building off the UI thread. Progress is published as {stage,
	 * done, total}, and success tells onPostExecute whether to open the editor.
	 */
	public class DownloadTask extends AsyncTask<Void, Integer, Void>
	{
		public boolean success;

		DownloadTask()
		{
			this.success = false;
		}
		
		@Override
		public Void doInBackground(Void... arg0)
		{
			AppUtils.getServerUrl(LongStickerMakeProductActivity.this);
			String url = "https://app100.shop.example//download/longsticker_s1/config.asp";
			Log.i("url_xml", url);
			// The config is saved to the long-sticker folder as config.asp and read back from that
			// file just below.
			AppUtils.downloadFile(url, StoragePaths.longStickerFolderPath + "config.asp");
			
			BookData book = new BookData();
			List<BookData> list = new ArrayList<BookData>();
			List<BookData.BookAttribute> list_old = new ArrayList<BookData.BookAttribute>();
			List<String> list_diy = new ArrayList<String>();
			List<String> list_papername = new ArrayList<String>();
			List<String> list_pen = new ArrayList<String>();
			
			NodeList nodeList = null;
	        NodeList bookList = null;
	        NodeList coverList = null;
	        
			try 
			{
				FileInputStream fis = new FileInputStream(StoragePaths.longStickerFolderPath + "config.asp");
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document xmlDocument = null;

				xmlDocument = builder.parse(fis);

	            Element bookElement = xmlDocument.getDocumentElement();
	            bookList = bookElement.getChildNodes();
	            // without a product list element the root's children are read
	            nodeList = bookList;
	            
				// The first fenralix_product_list element found becomes the list of products.
				for (int i = 0; i < bookList.getLength(); i++) 
				{
					if (bookList.item(i).getNodeType() == Node.ELEMENT_NODE)
					{
						if (bookList.item(i).getNodeName().equals("fenralix_product_list"))
						{
		                    nodeList = bookList.item(i).getChildNodes();
		                    break;
						}
					}
				}
				
				// These hold the most recently read values and are not reset between products. A
				// product that lacks a tag therefore keeps the value from an earlier product, or
				// this default.
				String cover_code = "";
				String cover_name = "";
				String cover_thum = "";
				int cover_version = 0;
				String cover_bookcontent = "";
				int cover_origin_price = 0;
				int cover_sale_price = 0;
				
				// Children are read in document order, so book_content and the other values must
				// appear before item inside a product for the match test and the copied values to
				// see them.
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE)
					{
						if (nodeList.item(i).getNodeName().equals("product"))
						{
		                    coverList = nodeList.item(i).getChildNodes();
		                    for (int x = 0; x < coverList.getLength(); x++)
		                    {
		                        if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("book_type"))
		                        {
		                        	// The BookData built below stores these values under other
		                        	// names: book_type goes to version, book_size to thumbnail,
		                        	// name to fontFace, version to pageCount, book_content to
		                        	// fontStyle, origin_price to coverKind and sale_price to
		                        	// sizeType.
		                        	cover_code = coverList.item(x).getTextContent();
		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("book_size"))
		                        {
		                            cover_thum = coverList.item(x).getTextContent();
		                            
		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("name"))
		                        {
		                            cover_name = coverList.item(x).getTextContent();
		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("size"))
		                        {
		                            // size is not used
		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("version"))
		                        {
		                            cover_version = Integer.parseInt(coverList.item(x).getTextContent());

		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("origin_price"))
		                        {
		                            cover_origin_price = Integer.parseInt(coverList.item(x).getTextContent());
		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("book_content"))
		                        {
		                            cover_bookcontent = coverList.item(x).getTextContent();
		                        }
		                        else  if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("sale_price"))
		                        {
		                            cover_sale_price = Integer.parseInt(coverList.item(x).getTextContent());
		                        }
		                        else if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("need_img"))
		                        {
		                            coverList.item(x).getTextContent();
		                        }
		                        else if (coverList.item(x).getNodeType() == Node.ELEMENT_NODE && coverList.item(x).getNodeName().equals("item"))
		                        {
		                            Element element = (Element)coverList.item(x);
		                            
		                            BookData.BookAttribute attr = new BookData.BookAttribute();

		                            attr.attrName = element.getAttribute("xml");
		                            attr.attrImage = element.getAttribute("thumb");

	                                // An item counts only when its product's book_content equals
	                                // the selected content. Each such match builds a new BookData,
	                                // so when several products match, the last one in the file
	                                // wins.
	                                if (cover_bookcontent.equals(longSticker.selectedContent))
		                            {
	                                    book = new BookData();
	                                    // The default size is fixed at 17 wide by 1 high
	                                    // regardless of the product.
	                                    book.defaultHeight = 1;
	                                    book.defaultWidth = 17;
	                                    book.version = cover_code;
	                                    book.bookCode = "";
	                                    book.folder = "";
	                                    book.thumbnail = cover_thum;
	                                    book.layout = "";
	                                    book.frontImage = "";
	                                    book.pageCount = cover_version;
	                                    book.scale = 0;
	                                    book.fontFace = cover_name;
	                                    book.fontStyle = cover_bookcontent;
	                                    book.fontColorName = "";
	                                    book.paperName = "";
	                                    book.sizeLabel = "";
	                                    book.commentText = "";
	                                    book.coverKind = cover_origin_price;
	                                    book.sizeType = cover_sale_price;
	                                    book.titleFont = "";
	                                    book.titleLayout = "";
	                                    book.titleColor = "";
	                                    book.description = "";
		                                
		                            	book.coverItems.add(attr);
		                            	// only the first matching item of a product is taken
		                            	break;
		                            }
		                        }
		                    }
						}
					}
				}
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				return null;
			}
			catch (ParserConfigurationException e) 
			{
				e.printStackTrace();
				return null;
			} 
			catch (SAXException se) 
			{
				se.printStackTrace();
				return null;
			}
				
			
			// Errors in reading or parsing the config return before this point. Otherwise book is
			// either the matched product or the empty BookData created at the start.
			final String xmlFolderPath = StoragePaths.longStickerXmlPath;
			final String previewFolderPath = StoragePaths.longStickerPreviewPath;
			final String bgFolderPath = StoragePaths.longStickerBackgroundPath;
			final String iconFolderPath = StoragePaths.longStickerIconPath;
			
			PageRenderer.ensureDirectory(xmlFolderPath);
			PageRenderer.ensureDirectory(previewFolderPath);
			PageRenderer.ensureDirectory(bgFolderPath);
			PageRenderer.ensureDirectory(iconFolderPath);
			
			// Each cover item costs two steps, its XML and its preview. For one item the total is
			// 2, published as 1/2 and then 2/2.
			int totalCount = book.coverItems.size() * 2;
			int i = 0;
			
			for (BookData.BookAttribute item : book.coverItems)
			{
				String filename = item.attrName;
				// Both conditions must hold before downloading: the name stays inside the folder
				// and the file is not already there. Existing files are reused, and progress
				// advances either way.
				if (isInsideFolder(xmlFolderPath, filename))
				if (!new File(PathUtil.combine(xmlFolderPath, filename)).exists()) 
				{
					AppUtils.getServerUrl(LongStickerMakeProductActivity.this);
					String downloadurl = "https://app100.shop.example//download/longsticker_s1/xml/" + filename;
					DownloadAndMeasure.download(xmlFolderPath, filename, downloadurl);
				}
				publishProgress(new Integer[] { 0, ++i, totalCount });
				
				// Checking for cancellation after each file lets a retry or back press stop the
				// task early; returning here leaves success false.
				if (isCancelled()) return null;

				filename = item.attrImage;
				if (isInsideFolder(previewFolderPath, filename))
				if (!new File(PathUtil.combine(previewFolderPath, filename)).exists()) 
				{
					AppUtils.getServerUrl(LongStickerMakeProductActivity.this);
					String downloadurl = "https://app100.shop.example//download/longsticker_s1/preview/" + filename;
					DownloadAndMeasure.download(previewFolderPath, filename, downloadurl);
				}
				publishProgress(new Integer[] { 0, ++i, totalCount });

				if (isCancelled()) return null;
			}
			if (!fromCart)
			{
				String content = longSticker.selectedContent;
				// A new project keeps only the selected content from the passed-in state, and
				// everything else starts fresh.
				longSticker = new ProjectState();
				longSticker.selectedContent = content;
				// The millisecond time is the project's id: its record and cart row are found by it.
				longSticker.createdAt = System.currentTimeMillis();
				// One product is added per full group of imageCount photos, plus one more for a
				// remainder. For example, 7 bookmarks with imageCount 3 give 7 / 3 = 2 products,
				// and 7 % 3 = 1 adds a third.
				for (int i3 = 0; i3 < BookmarkStore.bookmarks.size() / imageCount; i3++)
				{
					longSticker.products.add(book);
				}
				
				if (BookmarkStore.bookmarks.size() % imageCount > 0)
				{
					longSticker.products.add(book);
				}
				
				// The sale_price value, stored in sizeType, becomes the sticker count used when
				// pages are built.
				longSticker.stickerCount = book.sizeType;
				LongStickerEditActivity.stickers = longSticker.buildStickerPages(LongStickerMakeProductActivity.this);
				
				for (int i3 = 0; i3 < BookmarkStore.bookmarks.size(); i3++)
				{
					List<PageImage> pageImages = new ArrayList<PageImage>();
					
					PageImage p = new PageImage();
					BookmarkStore.Bookmark book1 = BookmarkStore.bookmarks.get(i3);
					
					// Page 0 marks a photo from the device gallery, looked up in PhotoCache by id.
					// Any other page indexes a session list, and that page number also selects the
					// folder prefix for the file name.
					if (book1.page == 0)
					{
						PhotoCache.PhotoItem item = PhotoCache.findItem(book1.bookId);
						p.timestamp = item.id;
						p.name = item.path;
						p.rotation = AppUtils.getExifRotation(p.name);
						
						// Missing dimensions are loaded on demand, and the photo's EXIF date is
						// read into its title at the same time.
						if ((item.width == 0) || (item.height == 0))
						{
							item.loadDimensions();
							
							item.title = PageRenderer.readExifDate(item.path);
						}
						p.imageWidth = item.width;
						p.imageHeight = item.height;
						
					}
					else
					{
						// bookId serves as an index into the session's entries here, while on the
						// gallery path it is the cache id.
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(book1.page).entries.get(book1.bookId.intValue());
						
						p.timestamp = entry.entryId;
						p.name = (StoragePaths.snsSharePaths[book1.page] + entry.label);
						p.rotation = AppUtils.getExifRotation(entry.description);

						p.imageWidth = entry.width;
						p.imageHeight = entry.height;
					}

					pageImages.add(p);
			        // Photos fill products in order, imageCount at a time. With imageCount 3,
			        // bookmark 6 gives 6 / 3 = 2 and lands on the third sticker page.
			        int idx = i3 / imageCount;
			        
			        LongStickerEditActivity.stickers.get(idx).items.add(p);
				}
				
				LongStickerEditActivity.stickers = longSticker.buildStickerPages(LongStickerMakeProductActivity.this);
				
				int k = 0;
				int j = LongStickerEditActivity.stickers.size();
				
				// For every page, its background and icons are downloaded when missing, then a
				// preview is rendered at scale 2 and saved as PNG. The page's progress is
				// published as stage 1.
				for (int i1 = 0; i1 < LongStickerEditActivity.stickers.size(); i1++)
				{
					StickerPage page = LongStickerEditActivity.stickers.get(i1);
					
					String filename = page.subtitle;
		            if (isInsideFolder(bgFolderPath, filename))
		            if (!new File(PathUtil.combine(bgFolderPath, filename)).exists())
		            {
		            	AppUtils.getServerUrl(LongStickerMakeProductActivity.this);
		    			String downloadurl = "https://app100.shop.example//download/longsticker_s1/background/" + filename;
		                
		    			DownloadAndMeasure.download(bgFolderPath, filename, downloadurl);
		            }
		            
		            for (int i2 = 0; i2 < page.iconImages.size(); i2++)
		            {
						filename = page.iconImages.get(i2).fileName;
			            if (isInsideFolder(iconFolderPath, filename))
			            if (!new File(PathUtil.combine(iconFolderPath, filename)).exists())
			            {
			            	AppUtils.getServerUrl(LongStickerMakeProductActivity.this);
			    			String downloadurl = "https://app100.shop.example//download/longsticker_s1/icon/" + filename;
			                
			    			DownloadAndMeasure.download(iconFolderPath, filename, downloadurl);
			            }
		            }
		            
		            try
		            {
		            	Bitmap bitmap = PageRenderer.renderLongSticker(LongStickerMakeProductActivity.this, page, 2.0F, false);
						
		            	File file = new File(String.format("%s%s", StoragePaths.longStickerPreviewPath, page.fileName));
		            	
			            // When a preview with this page's name already exists, the page is given a
			            // new name from the current millisecond time, so the old file is left
			            // untouched.
			            if (file.exists())
			            {
			                page.fileName = System.currentTimeMillis() + ".png";
							file = new File(String.format("%s%s", StoragePaths.longStickerPreviewPath, page.fileName));
			            }
			            
			            FileOutputStream out = new FileOutputStream(file);
			            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			            bitmap.recycle();
			            out.flush();
			            out.close();
			            bitmap.recycle();
		            }
		            catch (Exception e)
		            {
						e.printStackTrace();
		            }
					
					publishProgress(new Integer[] { 1, ++k, j });
					
					if (isCancelled()) return null;
				}				
			}
			else
			{
				// A cart project already carries its products and photos, so only its pages are
				// rebuilt, with no downloads and no rendering.
				LongStickerEditActivity.stickers = longSticker.buildStickerPages(LongStickerMakeProductActivity.this);
			}
			
			// A failed config read or parse returns above with success still false, so success is
			// set only after the config was read.
			success = true;

			return null;
		}
		
		@Override
		public void onPostExecute(Void result)
		{
			// A cancelled task does nothing here, because the retry or close path has already
			// taken over the screen.
			if (!isCancelled())
			{
            	if (success)
            	{
                    txtStatus.setText("업데이트 완료");
                    
                    loadingView.setProgress(loadingView.max);

                    // The editor receives the prepared project and the cart flag, and this screen
                    // closes without a transition animation.
                    Intent intent = new Intent(LongStickerMakeProductActivity.this, LongStickerEditActivity.class);
                    intent.putExtra("LongSticker", longSticker);
                    intent.putExtra("fromcart", fromCart);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            	else
            	{
                	Toast.makeText(
                			LongStickerMakeProductActivity.this, 
                			"디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", 
                			Toast.LENGTH_LONG)
                	.show();
                	
                	// The cart caller sees RESULT_CANCELED; a new project just closes after the
                	// toast.
                	if (fromCart)
                	{
                		setResult(RESULT_CANCELED);
                	}
                	
                	finish();
                }
			}
		}
		
		@Override
		public void onPreExecute()
		{
            loadingView.setMax(100);
            loadingView.setProgress(0);
		}

		@Override
		public void onProgressUpdate(Integer... progress)
		{
            // The bar is rescaled on each update, because layout files and rendered pages have
            // different totals.
            loadingView.setMax(progress[2]);
            loadingView.setProgress(progress[1]);
            
            String state = "";
            switch (progress[0])
            {
            	case 0:
            		state = "레이아웃 업데이트중";
            		break;
            	case 1:
            		state = "회원님만의 상품을 만들고 있습니다.";
            		break;
            	case 2:
            		state = "업데이트 완료";
            		break;
            }
            // For example, 3 done of 4 gives 3 * 100 / 4 = 75.
            int percent = progress[1] * 100 / progress[2];
            StringBuilder builder = StringUtils.newBuilder(state, " ").append(progress[1]).append("/");
            com.google.firebase.ProgressCaption.showWithTotal(builder, progress[2], txtStatus);
            
            // The activity fields are qualified because the parameter named progress hides the
            // field; these values are what progressChecker compares to detect a stall.
            LongStickerMakeProductActivity.this.state = progress[0];
            LongStickerMakeProductActivity.this.progress = progress[1];
		}
	}
}
