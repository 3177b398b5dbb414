/*
 * Shows a loading screen while it downloads a card template config from the server and parses it.
 * It then fetches any missing template, preview, background and icon files and builds the
 * photo-card pages, either new from the selected photos or rebuilt from a card passed back from
 * the cart. It renders each page to a PNG preview and opens CardEditActivity. DownloadTask does
 * the work off the UI thread and reports progress through onProgressUpdate. pollingRunnable
 * re-posts itself on a Handler and offers a retry when that progress stops moving. State is shared
 * through static fields: currentCard, CardEditActivity.cardPages and cardInfo, and
 * BookmarkStore.bookmarks.
 */
package fenralix.app.transparentphotocard;

import gif.GifLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.OrderItem;
import app.model.EntryList;
import app.model.BookmarkStore;

import app.photocard.model.PhotoCardProject;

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

import app.catalog.ProductMakeClickListener;

public class CardMakeProductActivity extends FenralixBaseActivity implements View.OnClickListener{
	/**
	 * The task currently running; the retry dialog replaces it, and the back and decline paths
	 * cancel it.
	 */
	public DownloadTask downloadTask;
	public TextView statusText;
	public LoadingView loadingView;
	/**
	 * Static so CardEditActivity and the inner task share it: it is set from the intent when
	 * coming from the cart, replaced in downloadAll for a new card, and cleared to null when the
	 * user confirms going back.
	 */
	public static PhotoCardProject currentCard = null;
	public static OrderItem sharedInfo;
	/**
	 * Chooses the path: true deserializes an existing card from the intent, false builds a new
	 * card from designInfo and paperType; a missing extra means false.
	 */
	public boolean fromCart = false;

	public BookData designInfo;
	/**
	 * Copied into the new card's pageLimit in downloadAll; it is 0 when the intent has no such
	 * extra.
	 */
	public int paperType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_design_make_newcalendar);
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		if(fromCart)
		{
			currentCard = (PhotoCardProject)getIntent().getSerializableExtra("card");
		}
		else
		{
			paperType = getIntent().getIntExtra("paperType", 0);
			// API 33 and above use the typed getSerializableExtra overload; older versions use the
			// untyped one with a cast.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				designInfo = getIntent().getSerializableExtra("designInfo", BookData.class);
			}
			else {
				designInfo = (BookData)getIntent().getSerializableExtra("designInfo");
			}
		}
		statusText = findViewById(R.id.txtUpdateName);
		loadingView = findViewById(R.id.loadingView);
		GifImageView gifImage= findViewById(R.id.gifDownloadImage);
		GifLoader.load(gifImage, this, "gif/upload_icon.gif");

		findViewById(R.id.imClose).setOnClickListener(new ProductMakeClickListener(this, 1));
		
		downloadTask = new DownloadTask();
		// The first run uses execute(), while a retry uses executeOnExecutor with the thread pool.
		downloadTask.execute();

		//update check
		lastStage = -1;
		lastProgress = -1;

		pollingActive = true;
		handler = new Handler();
		// Runs the check once now on the UI thread; its finally block then re-posts it every
		// retryDelayMs while pollingActive is true.
		pollingRunnable.run();

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending check, and the cleared flag stops a check already running from
		// posting itself again after the activity is gone.
		handler.removeCallbacks(pollingRunnable);
		pollingActive = false;
	}
	
	/**
	 * Delay between stall checks, 50000 ms = 50 seconds.
	 */
	public int retryDelayMs = 50000;
	/**
	 * stage and progress are written by onProgressUpdate; pollingRunnable compares them with
	 * lastStage and lastProgress.
	 */
	public int stage;
	public int progress;
	public int lastStage;
	public int lastProgress;
	public Handler handler;
	public Boolean pollingActive = false;
	// asks to retry when the progress has not moved since the previous check
	public Runnable pollingRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// A stall means neither value changed across one full delay. For example, stage 0
				// at 3/10 on two checks 50 s apart shows the dialog; 3/10 then 4/10 does not.
				if ((lastStage == stage) && (progress == lastProgress)) {
					// show popup here
					LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(CardMakeProductActivity.this,
							"\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0 \uc0c1\ud0dc\uac00 \uc6d0\ud65c\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\uc7ac\uc2dc\ub3c4 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "\uc608","\uc544\ub2c8\uc624");
					confirmDialog.show();

					// stop polling
					handler.removeCallbacks(pollingRunnable);
					pollingActive = Boolean.FALSE;

					confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							if (confirmDialog.confirmed) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// restart the download
										if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
											downloadTask.cancel(true);
										}
										downloadTask = new DownloadTask();
										downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										// stage and progress keep their old values (0 or more), so
										// -1 makes the restarted check see a change and wait one
										// full delay before judging a stall.
										lastStage = -1;
										lastProgress = -1;
										pollingActive = true;
										pollingRunnable.run();
									}
								});
							} else {
								// Declining leaves the screen: a card from the cart goes back to
								// CartActivity, otherwise the activity just finishes without an
								// animation; the task is cancelled and the shared photo selection
								// cleared either way.
								if (fromCart) {
									Intent intent = new Intent(CardMakeProductActivity.this, CartActivity.class);
									startActivity(intent);
									finish();
								} else {
									finish();
									overridePendingTransition(0, 0);
								}
								downloadTask.cancel(true);
								BookmarkStore.bookmarks.clear();
							}
						}
					});

				}
				// Recorded on every run, including the one that showed the dialog, as the baseline
				// for the next comparison.
				lastStage = stage;
				lastProgress = progress;
			} finally {
				// In finally so the next check is still scheduled if the body throws, unless
				// polling was switched off above or in onDestroy.
				if (pollingActive) handler.postDelayed(pollingRunnable, retryDelayMs);
			}
		}
	};

	/**
	 * Runs downloadAll in the background and publishes progress as triples of stage, done count
	 * and total count.
	 */
	public class DownloadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Set to true only at the very end of downloadAll; onPostExecute reads it to choose
		 * between opening the editor and showing the failure toast.
		 */
		public boolean success = false;

		@Override
		public void onPreExecute() {
			loadingView.setProgress(loadingView.max);
			
		}

		@Override
		public Void doInBackground(Void... arg0) {
			return this.downloadAll();
		}


		@Override
		public void onPostExecute(Void result) {
			// A task that was replaced on retry, or cancelled on back, neither opens the editor
			// nor reports failure.
			if (isCancelled()) {
				return;
			}
			if(success)
			{
				statusText.setText("\uc5c5\ub370\uc774\ud2b8 \uc644\ub8cc");
				loadingView.setProgress(loadingView.max);
				// The card goes to CardEditActivity both as an intent extra and through the static
				// cardInfo; cardPages was already set by downloadAll.
				Intent intent = new Intent(CardMakeProductActivity.this, CardEditActivity.class);
				intent.putExtra("card", currentCard);
				intent.putExtra("designInfo", designInfo);
				CardEditActivity.cardInfo = currentCard;
				intent.putExtra("fromcart", fromCart);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}else{
				Toast.makeText(CardMakeProductActivity.this,
						"\ub514\uc790\uc778 \uc5c5\ub370\uc774\ud2b8\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\n"+"\uc778\ud14c\ub137\uc5f0\uacb0\uc0c1\ud0dc\uc640 \ud3f0\uc758 \uc5ec\uc720\uc6a9\ub7c9\uc744 \ud655\uc778\ud574\uc8fc\uc138\uc694.",
					Toast.LENGTH_LONG).show();
				// Only the cart path reports RESULT_CANCELED to its caller before finishing.
				if(fromCart)
					setResult(RESULT_CANCELED);
				finish();
			}
		}
		@Override
		public void onProgressUpdate(Integer... values) {
			// values[0] is the stage, values[1] the done count and values[2] the total.
			// publishProgress(0, 3, 10) sets the bar to 3 of 10 and ends the label with "3/10".
			loadingView.setMaxAndProgress(values[2], values[1]);
			String updateText = "";
			switch (values[0]) {
			case 0:
				updateText = "\ub808\uc774\uc544\uc6c3 \uc5c5\ub370\uc774\ud2b8\uc911";
				break;
			case 1:
				updateText = "\ud68c\uc6d0\ub2d8\ub9cc\uc758 \uc0c1\ud488\uc744 \ub9cc\ub4e4\uace0 \uc788\uc2b5\ub2c8\ub2e4.";
				break;
			case 2:
				updateText = "\uc5c5\ub370\uc774\ud2b8 \uc644\ub8cc";
				break;
			default:
				break;
			}
			statusText.setText(updateText + " " + values[1] + "/" + values[2]);
			// Saved for the stall check in pollingRunnable.
			stage = values[0];
			progress = values[1];
		}
		/**
		 * Steps run in a fixed order: config download and parse, template files, card and page
		 * building, then per-page downloads and renders. It always returns null and reports its
		 * result through success.
		 */
		public Void downloadAll()
		{
			AppUtils.getServerUrl(CardMakeProductActivity.this);

			String fileName = "config.asp";
			String savePath= StoragePaths.transPhotocardFolderPath;
			String downloadUrl = "https://downloads.example//download/transparency_card_s2/" + fileName;
			// The config is saved under the photocard folder and read back from the same path just
			// below.
			AppUtils.downloadFile(downloadUrl, savePath + fileName);
			ArrayList<BookData.BookAttribute> templates = new ArrayList<BookData.BookAttribute>();
			ArrayList<BookData.BookAttribute> options = new ArrayList<BookData.BookAttribute>();
			ArrayList<String> optionPages = new ArrayList<String>();
			ArrayList<String> optionSizes = new ArrayList<String>();
			// Parse or IO failures are logged and end the task with success left false.
			try {
				FileInputStream in = new FileInputStream(StoragePaths.transPhotocardFolderPath + "config.asp");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

				DocumentBuilder builder = factory.newDocumentBuilder();

				Document doc = builder.parse(in);

				Element root = doc.getDocumentElement();

				// Both lists start as the root's children; the next two loops narrow products to
				// the product-list element's children and children to the product-option element's
				// children, and leave them as the root's children if that element is absent.
				NodeList children = root.getChildNodes();
				NodeList products = root.getChildNodes();
				NodeList productList;
				for(int i = 0; i < products.getLength(); i++)
				{
					if (products.item(i).getNodeType() == Node.ELEMENT_NODE && products.item(i).getNodeName().equals("fenralix_product_list")) {
						products = products.item(i).getChildNodes();
						break;
					}
				}
				for(int i = 0; i < children.getLength(); i++)
				{
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE && children.item(i).getNodeName().equals("fenralix_product_option")) {
						children = children.item(i).getChildNodes();
						break;
					}
				}
				for(int i = 0; i < products.getLength(); i++)
				{
					if (products.item(i).getNodeType() == Node.ELEMENT_NODE && products.item(i).getNodeName().equals("product")) {
						productList = products.item(i).getChildNodes();
						for (int j = 0; j < productList.getLength(); j++)
						{
							if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("book_type")) {
								productList.item(j).getTextContent();
							}else if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("name")) {
								productList.item(j).getTextContent();
							}else if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("size")) {
							}else if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("version")) {
								Integer.parseInt(productList.item(j).getTextContent());
							}else if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("book_content")) {
								productList.item(j).getTextContent();
							}else if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("need_img")) {
								productList.item(j).getTextContent();
							}else if (productList.item(j).getNodeType() == Node.ELEMENT_NODE && productList.item(j).getNodeName().equals("item")) {
								// Each item element becomes a template. getAttribute returns an
								// empty string for a missing attribute, and isInsideFolder later
								// rejects empty names, so no download is tried for it.
								Element eElement = (Element) productList.item(j);

								BookData.BookAttribute itemTemp = new BookData.BookAttribute();
								itemTemp.attrName = eElement.getAttribute("xml");
								itemTemp.attrImage = eElement.getAttribute("thumb");
								templates.add(itemTemp);
							}
						}
					}
				}

				for(int i = 0; i < children.getLength(); i++)
				{
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE && children.item(i).getNodeName().equals("option_page")) {
						NodeList pageNode = children.item(i).getChildNodes();
						for(int p = 0; p < pageNode.getLength(); p++)
						{
							if (pageNode.item(p).getNodeType() == Node.ELEMENT_NODE && pageNode.item(p).getNodeName().equals("option")) {
								NamedNodeMap property = pageNode.item(p).getAttributes();
								for(int q = 0; q < property.getLength(); q++)
								{
									Node currentNode = property.item(q);
									if(currentNode.getNodeType()==Node.ATTRIBUTE_NODE && currentNode.getNodeName().equals("book_size"))
									{
										currentNode.getTextContent();
									}
									else if((currentNode.getNodeType()==Node.ATTRIBUTE_NODE && currentNode.getNodeName().equals("product_count"))
											||(currentNode.getNodeType()==Node.ATTRIBUTE_NODE && currentNode.getNodeName().equals("origin_price"))
											||(currentNode.getNodeType()==Node.ATTRIBUTE_NODE && currentNode.getNodeName().equals("sale_price"))
											||(currentNode.getNodeType()==Node.ATTRIBUTE_NODE && currentNode.getNodeName().equals("selected")))
									{

										Integer.parseInt(currentNode.getTextContent());
									}
								}
							}
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			}

			String xmlPath = StoragePaths.transXmlPath;
			String prevPath = StoragePaths.transPreviewPath;
			String backgroundPath = StoragePaths.transBackgroundPath;
			String iconPath = StoragePaths.transIconPath;
			
			int totalWorking = 0;
			int totalDone = 0;
			//update template
			totalWorking = templates.size() * 2;
			for (BookData.BookAttribute atit : templates) {
				String fileName2 = atit.attrName;
				boolean existFile = new File(PathUtil.join(xmlPath, fileName2)).exists();
				// A file is fetched only if it is absent and its name resolves inside the target
				// folder.
				if (!existFile && isInsideFolder(xmlPath, fileName2)) {
					String savePath2 = xmlPath;
					String downloadUrl2 = "https://downloads.example//download/transparency_card_s1/xml/" + fileName2;
					AppUtils.getServerUrl(CardMakeProductActivity.this);
					DownloadAndMeasure.download(savePath2, fileName2, downloadUrl2);
				}
				publishProgress(0, ++totalDone, totalWorking);
				// Checking for cancellation after each file lets a retry or back press stop the
				// task within one download.
				if(isCancelled())
				{
					return null;
				}
				fileName2 = atit.attrImage;
				existFile = new File(PathUtil.join(prevPath, fileName2)).exists();
				if (!existFile && isInsideFolder(prevPath, fileName2)) {
					String savePath2 = prevPath;
					String downloadUrl2 = "https://downloads.example//download/transparency_card_s1/preview/" + fileName2;
					AppUtils.getServerUrl(CardMakeProductActivity.this);
					DownloadAndMeasure.download(savePath2, fileName2, downloadUrl2);
				}
				publishProgress(0, ++totalDone, totalWorking);
				if(isCancelled())
				{
					return null;
				}
			}
			try {
				// Only new cards are built here; a card from the cart keeps its deserialized
				// pages. With no templates, templates.get(0) throws, and the catch logs it and
				// ends the task with success left false.
				if(!isFromCart(CardMakeProductActivity.this)) {
				currentCard = new PhotoCardProject();
				// Adds one fileNames entry per bookmarked photo, each the first template's name; 3
				// bookmarks give 3 identical entries.
				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					currentCard.fileNames.add(templates.get(0).attrName);
				}
				// Read through the static getters, which take the activity.
				currentCard.cardCount = getDesignInfo(CardMakeProductActivity.this).sizeType;
				currentCard.pageLimit = getPaperType(CardMakeProductActivity.this);
				currentCard.pages.clear();
				// Pages are built here so the loop below can attach photos to them by index.
				CardEditActivity.cardPages = currentCard.buildPages(CardMakeProductActivity.this);
				}
			}catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if(!isFromCart(CardMakeProductActivity.this)) {
				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					PageImage image = new PageImage();
					BookmarkStore.Bookmark item = BookmarkStore.bookmarks.get(i);

					// Page 0 marks a local photo looked up in PhotoCache by bookId; any other
					// value indexes BookmarkStore.sessions, with bookId as the entry index.
					if (item.page == 0) {
						PhotoCache.PhotoItem pitem = PhotoCache.findItem(item.bookId);

						image.timestamp = pitem.id;
						image.name = pitem.path;
						image.rotation = AppUtils.getExifRotation(image.name);
						// Width and height are loaded only when still zero, and the title is then
						// set from the file's EXIF date.
						if (pitem.width == 0 || pitem.height == 0) {
							pitem.loadDimensions();
							pitem.title = PageRenderer.readExifDate(pitem.path);
						}

						image.imageWidth = pitem.width;
						image.imageHeight = pitem.height;

					} else {
						// read thumbnail filename
						EntryList.ListEntry thumbnail = BookmarkStore.sessions.elementAt(item.page)
								.entries.get(item.bookId.intValue());
						image.timestamp = thumbnail.entryId;
						// The file path is the share folder for that page index joined with the
						// entry's label; the rotation is read from the entry's description.
						image.name = StoragePaths.snsSharePaths[item.page]
								+ thumbnail.label;
						image.rotation = AppUtils
								.getExifRotation(thumbnail.description);

						image.imageWidth = thumbnail.width;
						image.imageHeight = thumbnail.height;
					}
					ArrayList<PageImage> newPhotos = new ArrayList<PageImage>();
					newPhotos.add(image);
					// The i-th bookmarked photo goes onto the i-th page, so buildPages must return
					// at least as many pages as there are bookmarks.
					CardEditActivity.cardPages.get(i).photos.add(image);
				}

				CardEditActivity.cardPages = currentCard.buildPages(CardMakeProductActivity.this);
				// Stage 1 counts one step per page, so 4 pages give steps 1/4 to 4/4.
				totalWorking = CardEditActivity.cardPages.size();
				totalDone = 0;
				for (int k = 0; k < CardEditActivity.cardPages.size(); k++) {
					PhotoCardLoader dd = CardEditActivity.cardPages.get(k);
					// The page's background frame is fetched first, then each of its icons, each
					// under the same missing-and-inside-folder rule.
					String fileName2 = dd.frameName;
					boolean existFile = new File(PathUtil.join(backgroundPath, fileName2)).exists();
					if (!existFile && isInsideFolder(backgroundPath, fileName2)) {
						String savePath2 = backgroundPath;
						String downloadUrl2 = "https://downloads.example//download/transparency_card_s1/background/" + fileName2;
						AppUtils.getServerUrl(CardMakeProductActivity.this);
						DownloadAndMeasure.download(savePath2, fileName2, downloadUrl2);
					}
					for (int q = 0; q < dd.icons.size(); q++) {
						fileName2 = dd.icons.get(q).iconFileName;
						existFile = new File(PathUtil.join(iconPath, fileName2)).exists();
						if (!existFile && isInsideFolder(iconPath, fileName2)) {
							String savePath2 = iconPath;
							String downloadUrl2 = "https://downloads.example//download/transparency_card_s1/icon/" + fileName2;
							AppUtils.getServerUrl(CardMakeProductActivity.this);
							DownloadAndMeasure.download(savePath2, fileName2, downloadUrl2);
						}
					}
					try {
						// PageRenderer draws the page with a factor of 4.0f, and the bitmap is
						// written as PNG, a lossless format that ignores the quality value of 100.
						Bitmap b = PageRenderer.renderCard(CardMakeProductActivity.this,dd, 4.0f);
						File f = new File(String.format("%s%s",
								StoragePaths.transPreviewPath,dd.imageFileName));
						// If a preview with this name already exists, the page gets a new name
						// built from the current milliseconds plus ".png". The old file stays
						// unchanged, and later code reads the new name from dd.imageFileName.
						if (f.exists()) {
							dd.imageFileName = System.currentTimeMillis() + ".png";
							f = new File(String.format("%s%s",
									StoragePaths.transPreviewPath,dd.imageFileName));
						}
						FileOutputStream fos = new FileOutputStream(f);
						b.compress(Bitmap.CompressFormat.PNG,100,fos);
						b.recycle();

						fos.flush();
						fos.close();

						b.recycle();
					}catch(Exception e)
					{
						e.printStackTrace();

					}
					publishProgress(1, ++totalDone, totalWorking);
					if(isCancelled())
					{
						return null;
					}
				}

			}
			else
			{
				// The cart branch downloads and renders the same way but publishes no progress, so
				// stage and progress keep their values from the template phase.
				CardEditActivity.cardPages = currentCard.buildPages(CardMakeProductActivity.this);
				for (int k = 0; k < CardEditActivity.cardPages.size(); k++) {
					PhotoCardLoader dd = CardEditActivity.cardPages.get(k);
					String fileName2 = dd.frameName;
					boolean existFile = new File(PathUtil.join(backgroundPath, fileName2)).exists();
					if (!existFile && isInsideFolder(backgroundPath, fileName2)) {
						String savePath2 = backgroundPath;
						String downloadUrl2 = "https://downloads.example//download/transparency_card_s1/background/" + fileName2;
						AppUtils.getServerUrl(CardMakeProductActivity.this);
						DownloadAndMeasure.download(savePath2, fileName2, downloadUrl2);
					}
					for (int q = 0; q < dd.icons.size(); q++) {
						fileName2 = dd.icons.get(q).iconFileName;
						existFile = new File(PathUtil.join(iconPath, fileName2)).exists();
						if (!existFile && isInsideFolder(iconPath, fileName2)) {
							String savePath2 = iconPath;
							String downloadUrl2 = "https://downloads.example//download/transparency_card_s1/icon/" + fileName2;
							AppUtils.getServerUrl(CardMakeProductActivity.this);
							DownloadAndMeasure.download(savePath2, fileName2, downloadUrl2);
						}
					}
					try {
						Bitmap b = PageRenderer.renderCard(CardMakeProductActivity.this,dd, 4.0f);
						File f = new File(String.format("%s%s",
								StoragePaths.transPreviewPath,dd.imageFileName));
						if (f.exists()) {
							dd.imageFileName = System.currentTimeMillis() + ".png";
							f = new File(String.format("%s%s",
									StoragePaths.transPreviewPath,dd.imageFileName));
						}
						FileOutputStream fos = new FileOutputStream(f);
						b.compress(Bitmap.CompressFormat.PNG,100,fos);
						b.recycle();

						fos.flush();
						fos.close();

						b.recycle();
					}catch(Exception e)
					{
						e.printStackTrace();

					}
				}

			}
			// Set whenever the loops finish without cancellation, even if a render failed and was
			// only logged.
			success = true;
			return null;
		}

	}

	@Override
	public void onBackPressed() {
		// Asks before leaving; if the user declines, the dialog closes and the task keeps running.
		LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(this,"\uc5c5\ub370\uc774\ud2b8\ub97c \ucde8\uc18c\ud558\uace0\n\uba54\uc778 \ud398\uc774\uc9c0\ub85c \uc774\ub3d9\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "\uc608","\uc544\ub2c8\uc624");
		confirmDialog.show();
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (((LabeledConfirmDialog)dialogInterface).confirmed) {
					finish();
					overridePendingTransition(0, 0);
					// Cancelling the task makes downloadAll stop at its next cancellation check
					// and keeps onPostExecute from opening the editor.
					downloadTask.cancel(true);
					BookmarkStore.bookmarks.clear();
					currentCard = null;
				}
			}
		});

	}

	/**
	 * Resolves both paths canonically so a name cannot reach outside the folder. With folder /a/b,
	 * "../c.xml" resolves to /a/c.xml, which lacks the prefix "/a/b/", so it returns false. The
	 * added separator keeps "/a/bc" from matching "/a/b". Null or empty names and IOExceptions
	 * return false.
	 */
	private static boolean isInsideFolder(String folder, String name)
	{
		if (name == null || name.isEmpty()) {
			return false;
		}
		try {
			File base = new File(folder == null ? "" : folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Static accessors that let the inner task read the activity's fields from its instance.
	 */
	public static BookData getDesignInfo(CardMakeProductActivity cardMakeProductActivity)
	{
		return cardMakeProductActivity.designInfo;
	}

	public static int getPaperType(CardMakeProductActivity cardMakeProductActivity)
	{
		return cardMakeProductActivity.paperType;
	}
	public static boolean isFromCart(CardMakeProductActivity cardMakeProductActivity)
	{
		return cardMakeProductActivity.fromCart;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
