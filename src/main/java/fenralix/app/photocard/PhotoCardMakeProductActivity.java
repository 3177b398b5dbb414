/*
 * Prepares a photo card for editing and shows a progress screen while it works. A background task
 * downloads a product config XML, then any missing layout XML and thumbnail files it lists. For a
 * new card it also turns the bookmarked photos into pages, downloads missing backgrounds and
 * icons, and renders preview PNGs. Each step publishes a triple of stage, done count and total,
 * which drives the status text, the loading bar and the stall-check snapshot. When the task
 * succeeds it hands the card to PhotoCardEditActivity. The stall check runs every 50 seconds and
 * offers to retry when nothing has moved.
 */
package fenralix.app.photocard;

import gif.GifLoader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import app.calendar.ui.MakeProductBackListener;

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

import cards.CardInfo;

public class PhotoCardMakeProductActivity extends FenralixBaseActivity implements View.OnClickListener {

	/** The cart line being edited again; a blank one while a new card is made. */
	public static OrderItem sPhotoLog = new OrderItem();
	/**
	 * Replaced by a fresh task whenever the user retries from the stall dialog, so always cancel
	 * this reference, never a saved copy.
	 */
	PhotoCardDataTask dataTask;

	/**
	 * Only set in the new-card flow; stays null when the activity is opened from the cart.
	 */
	private BookData designInfo;
	private boolean fromCart = false;
	/**
	 * Read from the intent only in the new-card flow and copied onto the new CardInfo.
	 */
	private int paperType;

	/**
	 * Comes from the intent in the cart flow; the background task creates it in the new-card flow.
	 */
	private CardInfo cardInfo;
	TextView statusText;
	LoadingView loadingView;
	/**
	 * currentState and currentProgress hold the latest published stage and count; lastState and
	 * lastProgress hold the values the stall check saw on its previous run.
	 */
	private int currentState;
	private int lastState;
	private int currentProgress;
	private int lastProgress;
	private Handler handler;
	/**
	 * Gates the repost in the stall check's finally block; setting it false ends the polling loop
	 * after the current run.
	 */
	private Boolean polling = Boolean.FALSE;
	/**
	 * 50,000 ms, so a stall is reported only when stage and count have not changed for about 50
	 * seconds.
	 */
	private int pollIntervalMs = 50_000;


	// 진행 상황이 멈춰 있으면 재시도 여부를 묻는다
	private Runnable stallCheck = new Runnable() {
		@Override
		public void run() {
			try {
				// Any published step between two runs changes one of the pair and resets the
				// check. For example, a run that sees stage 0 and count 3 and a later run that
				// sees the same pair shows the dialog.
				if (lastState == currentState && currentProgress == lastProgress) {

					LabeledConfirmDialog dialog = new LabeledConfirmDialog(PhotoCardMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
					dialog.show();
					// Polling stops while the dialog is open, so a second dialog cannot stack on
					// top of the first.
					handler.removeCallbacks(stallCheck);
					polling = false;

					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							if (dialog.confirmed) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The old task is cancelled before the new one starts, so
										// at most one build is meant to be live.
										if(dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED){
											dataTask.cancel(true);
										}
										dataTask = new PhotoCardDataTask();
										// Runs on the thread pool rather than the serial default
										// executor, so the new task does not wait for the
										// cancelled one's blocking work to end.
										dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

										// The -1 snapshot can never match a real stage, so the
										// immediate run below cannot show the dialog and only
										// records the current values.
										lastState = -1;
										lastProgress = -1;
										polling = true;
										stallCheck.run();

									}
								});
							} else {
								// Declining from the cart returns to CartActivity. Otherwise the
								// screen just closes, and the bookmark selection is cleared so a
								// later session starts fresh.
								if (fromCart) {
									dataTask.cancel(true);
									Intent intent = new Intent(PhotoCardMakeProductActivity.this, CartActivity.class);
									startActivity(intent);
									finish();
								} else {
									finish();
									overridePendingTransition(0, 0);
									dataTask.cancel(true);

									BookmarkStore.bookmarks.clear();
								}
							}
						}
					});

				}
				lastState = currentState;
				lastProgress = currentProgress;
			} catch (Throwable e) {
				throw e;
			} finally {
				// Runs even if the body throws, so polling continues until the flag is cleared.
				if (polling) {
					handler.postDelayed(stallCheck, pollIntervalMs);
				}
			}
		}
	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_design_make_newcalendar);

		// The fromcart extra picks the flow. The cart flow reads a ready CardInfo, and the
		// new-card flow reads the paper type and the design data.
		fromCart = this.getIntent().getBooleanExtra("fromcart", false);
		if (fromCart) {
			cardInfo = (CardInfo) this.getIntent().getSerializableExtra("card");
		} else {
			int sdkVersion = Build.VERSION.SDK_INT;
			paperType = this.getIntent().getIntExtra("paperType", 0);
			// API 33 added the typed getSerializableExtra overload; older platforms need the
			// untyped call and a cast.
			if (sdkVersion >= 33) {
				designInfo = this.getIntent().getSerializableExtra("designInfo", BookData.class);
			} else {
				designInfo = (BookData) this.getIntent().getSerializableExtra("designInfo");
			}
		}

		statusText = this.findViewById(R.id.txtUpdateName);
		loadingView = findViewById(R.id.loadingView);

		GifImageView gif = findViewById(R.id.gifDownloadImage);
		GifLoader.load(gif, this, "gif/upload_icon.gif");

		findViewById(R.id.imClose).setOnClickListener(new MakeProductBackListener(this, 1));
		dataTask = new PhotoCardDataTask();
		dataTask.execute();

		// With the -1 snapshot, this first run only records the starting values and schedules the
		// next check 50 seconds later.
		lastState = -1;
		lastProgress = -1;
		handler = new Handler();
		polling = true;
		stallCheck.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(stallCheck);
		polling = false;
	}

	public class PhotoCardDataTask extends AsyncTask {
		boolean succeeded = false;

		@Override
		protected void onPreExecute() {
			loadingView.setMaxAndProgress(100, 0);
		}

		@Override
		protected void onProgressUpdate(Object[] object) {
			// The array is always stage, done, total as built by buildCardContent. The total is at
			// least 1 whenever progress is published, because each publish call sits inside a loop
			// over that many items.
			Integer[] values = (Integer[]) object;
			// setMaxAndProgress takes the maximum first. For example {0, 3, 8} sets max 8 and
			// progress 3 and shows the stage 0 header followed by " 3/8".
			loadingView.setMaxAndProgress(values[2], values[1]);

			String header = "";
			switch (values[0]) {
				case 0:
					header = "레이아웃 업데이트중";
					break;
				case 1:
					header = "회원님만의 상품을 만들고 있습니다.";
					break;
				case 2:
					header = "업데이트 완료";
					break;
			}
			String detail = ((values[1].intValue() * 100 / values[2].intValue())) + "%";

			StringBuilder text = new StringBuilder(header);
			text.append(" ").append(values[1]).append("/").append(values[2]);

			statusText.setText(text);

			// These feed the stall check, which runs on the same main thread as this callback.
			currentState = values[0];
			currentProgress = values[1];
		}


		/**
		 * Runs on the worker thread. It returns null in every case; success is reported only
		 * through the succeeded flag, which onPostExecute reads.
		 */
		public Void buildCardContent() {
			// 카드 빌드를 위한 임시 데이터
			String strCover = "";
			String strCoverTitle = "";
			String strCoverShowTitle = "";

			ArrayList<String> pictureNameList;

			ArrayList<BookData.BookAttribute> xmlSizeItems = new ArrayList<BookData.BookAttribute>();
			ArrayList<BookData.BookAttribute> optionSizeItems = new ArrayList<BookData.BookAttribute>();
			ArrayList<BookData.BookAttribute> bgItems = new ArrayList<BookData.BookAttribute>();

			DocumentBuilderFactory factory;
			DocumentBuilder parser;

			AppUtils.getServerUrl(PhotoCardMakeProductActivity.this);
			String xmlurl = "https://app100.cardprint.example//download/photocard_s2/config.asp";

			Log.i("url_xml", xmlurl);
			// The config is saved to disk first and then parsed from that local file.
			AppUtils.downloadFile(xmlurl, StoragePaths.photocardFolderPath + "config.asp");

			NodeList resourceNodes, rootNodes;
			NodeList productNodes = null;

			String xmlName;
			FileInputStream fs;

			// XML 데이타 읽어오려고

			pictureNameList = new ArrayList<String>();

			// Parse and IO failures end the build with succeeded false, so the failure message
			// shows.
			try {

				fs = new FileInputStream(StoragePaths.photocardFolderPath + "config.asp");
				factory = DocumentBuilderFactory.newInstance();
				parser = factory.newDocumentBuilder();
				Document doc = parser.parse(fs);
				rootNodes = doc.getDocumentElement().getChildNodes();

				// rootNodes falls back to the document root's children when no fenralix_product_list
				// element exists.
				resourceNodes = doc.getDocumentElement().getChildNodes();
				for (int i = 0; i < resourceNodes.getLength(); i++) {
					if (resourceNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						if (resourceNodes.item(i).getNodeName().equals("fenralix_product_list")) {
							rootNodes = resourceNodes.item(i).getChildNodes();
							break;
						}
					}
				}

				// productNodes is taken from the root children, using their own length as the
				// bound. If no fenralix_product_option element is found, it stays the root children.
				productNodes = resourceNodes;
				for (int i = 0; i < resourceNodes.getLength(); i++) {
					if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						if (productNodes.item(i).getNodeName().equals("fenralix_product_option")) {
							productNodes = productNodes.item(i).getChildNodes();
							break;
						}
					}
				}

				// 리스트 형태로 리소스 가져오기
				for (int i = 0; i < rootNodes.getLength(); i++) {
					if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						if (rootNodes.item(i).getNodeName().equals("product")) {
							NodeList resourceNodes2 = rootNodes.item(i).getChildNodes();
							for (int j = 0; j < resourceNodes2.getLength(); j++) {
								if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("book_type")) {
									strCover = resourceNodes2.item(j).getTextContent();
								} else if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("name")) {
									strCover = resourceNodes2.item(j).getTextContent();
								} else if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("size")) {
								} else if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("version")) {
									int localVersion = Integer.parseInt(resourceNodes2.item(j).getTextContent());
								} else if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("book_content")) {
									strCoverShowTitle = resourceNodes2.item(j).getTextContent();
								} else if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("need_img")) {
									strCoverTitle = resourceNodes2.item(j).getTextContent();
								} else if (resourceNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && resourceNodes2.item(j).getNodeName().equals("item")) {
									Element e2 = (Element) resourceNodes2.item(j);
									BookData.BookAttribute item = new BookData.BookAttribute();
									item.attrName = e2.getAttribute("xml");
									item.attrImage = e2.getAttribute("thumb");
									xmlSizeItems.add(item);
								}
							}
						}
					}
				}

				String pageArray = "";

				// book list 리소스 가져오기
				for (int i = 0; i < productNodes.getLength(); i++) {
					if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE && productNodes.item(i).getNodeName().equals("option_page")) {
						NodeList rl = productNodes.item(i).getChildNodes();

						for (int j = 0; j < rl.getLength(); j++) {
							if (rl.item(j).getNodeType() == Node.ELEMENT_NODE && rl.item(j).getNodeName().equals("option")) {
								NamedNodeMap nodeMap = rl.item(j).getAttributes();
								for (int r = 0; r < nodeMap.getLength(); ++r) {
									Node n = nodeMap.item(r);
									if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.getNodeName().equals("book_size")) {
										pageArray = n.getTextContent();
									} else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.getNodeName().equals("product_count")) {
										int productCount = Integer.parseInt(n.getTextContent());
									} else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.getNodeName().equals("origin_price")) {
										int productCount = Integer.parseInt(n.getTextContent());
									} else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.getNodeName().equals("sale_price")) {
										int basePay = Integer.parseInt(n.getTextContent());
									} else if (n.getNodeType() == Node.ATTRIBUTE_NODE && n.getNodeName().equals("selected")) {
										int basePay = Integer.parseInt(n.getTextContent());
									}
								}
							}
						}
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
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

			int publishedCount = 0, totalCount = 0;


			String xmlLocalDir = StoragePaths.photocardXmlPath;
			String thumbnailLocalDir = StoragePaths.photocardPreviewPath;
			String backgroundLocalDir = StoragePaths.photocardBackgroundPath;
			String iconLocalDir = StoragePaths.photocardIconPath;

			PageRenderer.ensureDirectory(xmlLocalDir);
			PageRenderer.ensureDirectory(thumbnailLocalDir);
			PageRenderer.ensureDirectory(backgroundLocalDir);
			PageRenderer.ensureDirectory(iconLocalDir);

			String fileName;
			// Each item publishes two steps, one for its layout XML and one for its thumbnail, so
			// 4 items give a total of 8.
			totalCount = xmlSizeItems.size() * 2;

			for (BookData.BookAttribute item : xmlSizeItems) {
				xmlName = item.attrName;
				File f = new File(PathUtil.join(xmlLocalDir, xmlName));
				// A file that already exists locally is reused. The step is still counted, so
				// progress advances the same with or without a download.
				if (!f.exists()) {
					AppUtils.getServerUrl(PhotoCardMakeProductActivity.this);

					fileName = "https://app100.cardprint.example//download/photocard_s2/xml/" + xmlName;
					DownloadAndMeasure.download(xmlLocalDir, xmlName, fileName);
				}
				publishProgress(new Integer[]{0, ++publishedCount, totalCount});
				// Checked after every step so a cancel from the dialogs stops the loop soon.
				// Returning here leaves succeeded false.
				if (isCancelled()) {
					return null;
				}

				String thumbnail = item.attrImage;
				File tf = new File(PathUtil.join(thumbnailLocalDir, thumbnail));
				if (!tf.exists()) {
					AppUtils.getServerUrl(PhotoCardMakeProductActivity.this);
					fileName = "https://app100.cardprint.example//download/photocard_s2/preview/" + thumbnail;
					DownloadAndMeasure.download(thumbnailLocalDir, thumbnail, fileName);
				}
				publishProgress(new Integer[]{0, ++publishedCount, totalCount});
				if (isCancelled()) {
					return null;
				}

			}



			if (!fromCart) {
				cardInfo = new CardInfo();
				cardInfo.paperType = paperType;

				// Adds the first cover's name once per bookmark, plus one more when the count is
				// odd. For example, 3 bookmarks give 4 names and 4 give 4. Nothing is added when
				// the design has no cover items.
				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
					if (designInfo.coverItems.size() > 0)
						cardInfo.attrNames.add(designInfo.coverItems.get(0).attrName);
				}

				if (BookmarkStore.bookmarks.size() % 2 == 1) {
					// 싱글일때는 나머지 1장은 그 책들에 이용되고 있는 커버 중 임의의 1장으로 처리한다.
					if (designInfo.coverItems.size() > 0)
						cardInfo.attrNames.add(designInfo.coverItems.get(0).attrName);
				}

				cardInfo.sizeType = designInfo.sizeType;

				// The page list is stored in PhotoCardEditActivity's static field, which the edit
				// screen reads once this activity hands over.
				PhotoCardEditActivity.photoCards = cardInfo.buildPages(PhotoCardMakeProductActivity.this);

				// Bookmark i fills page i, so the built page list must have at least as many pages
				// as there are bookmarks.
				for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {

					PageImage pageImage = new PageImage();
					ArrayList<PageImage> arrayList = new ArrayList<>();
					BookmarkStore.Bookmark b = BookmarkStore.bookmarks.get(i);
					// Page 0 marks a photo from the local gallery cache looked up by bookId. Any
					// other page indexes BookmarkStore.sessions, with bookId used as the entry
					// index and the file path prefixed from snsSharePaths for that page.
					if (b.page == 0) {
						PhotoCache.PhotoItem item = PhotoCache.findItem(b.bookId);
						pageImage.timestamp = item.id;
						pageImage.name = item.path;
						pageImage.type2 = AppUtils.getExifRotation(item.path);

						// Size and date are loaded lazily, only when the cached item has no
						// dimensions yet.
						if (item.width == 0 || item.height == 0) {
							item.loadDimensions();
							item.date = PageRenderer.readExifDate(item.path);
						}
						pageImage.imageWidth = item.width;
						pageImage.imageHeight = item.height;
					} else {
						EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(b.page).entries.get(b.bookId.intValue());
						pageImage.timestamp = entry.entryId;
						pageImage.name = StoragePaths.snsSharePaths[b.page] + entry.label;
						pageImage.type2 = AppUtils.getExifRotation(entry.description);
						pageImage.imageWidth = entry.width;
						pageImage.imageHeight = entry.height;
					}
					arrayList.add(pageImage);
					PhotoCardEditActivity.photoCards.get(i).images.add(pageImage);
				}

				PhotoCardEditActivity.photoCards = cardInfo.buildPages(PhotoCardMakeProductActivity.this);

				// Progress restarts at stage 1 with one step per page. For example, 6 pages give
				// steps 1/6 through 6/6.
				publishedCount = 0;
				totalCount = PhotoCardEditActivity.photoCards.size();

				for (int i = 0; i < PhotoCardEditActivity.photoCards.size(); i++) {
					PhotoCardPage photoCardPage = PhotoCardEditActivity.photoCards.get(i);

					String datFileName = photoCardPage.backgroundFileName;
					File f = new File(PathUtil.join(backgroundLocalDir, datFileName));
					if (!f.exists()) {
						AppUtils.getServerUrl(PhotoCardMakeProductActivity.this);
						fileName = "https://app100.cardprint.example//download/photocard_s2/background/" + datFileName;
						DownloadAndMeasure.download(backgroundLocalDir, datFileName, fileName);
					}

					// Every icon the page uses is fetched if missing before rendering, just as the
					// background is above.
					for (int j = 0; j < photoCardPage.icons.size(); j++) {
						String svgFileName = (PhotoCardEditActivity.photoCards.get(i).icons.get(j).fileName);
						File ff = new File(PathUtil.join(iconLocalDir, (svgFileName)));
						if (!ff.exists()) {
							AppUtils.getServerUrl(PhotoCardMakeProductActivity.this);
							fileName = "https://app100.cardprint.example//download/photocard_s2/icon/" + svgFileName;
							DownloadAndMeasure.download(iconLocalDir, svgFileName, fileName);
						}
					}

					try {
						Bitmap result = PageRenderer.renderPhotocard(PhotoCardMakeProductActivity.this, photoCardPage, 2.0f, false);
						File file = new File(String.format("%s%s", StoragePaths.photocardPreviewPath, photoCardPage.previewFile));
						// An existing file with that name is never overwritten. The page gets a
						// fresh name from the current time in milliseconds, and previewFile is
						// updated so later readers find the new file.
						if (file.exists()) {
							photoCardPage.previewFile = System.currentTimeMillis() + ".png";
							file = new File(String.format("%s%s", StoragePaths.photocardPreviewPath, photoCardPage.previewFile));
						}
						FileOutputStream out = new FileOutputStream(file);
						result.compress(Bitmap.CompressFormat.PNG, 100, out);
						result.recycle();

						out.flush();
						out.close();

						result.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}

					publishProgress(new Integer[]{1, ++publishedCount, totalCount});
					if (isCancelled()) {
						return null;
					}
				}
			} else {
				// The cart flow rebuilds pages from the saved card without downloading backgrounds
				// or icons or rendering previews. The config and layout downloads above still run
				// in both flows.
				PhotoCardEditActivity.photoCards = cardInfo.buildPages(PhotoCardMakeProductActivity.this);
			}
			// Reached only when no parse or IO failure returned early and no cancel was seen.
			succeeded = true;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// When the task is cancelled, the AsyncTask framework routes completion to onCancelled
			// instead of this method.
			if (isCancelled()) return;
			if (succeeded) {
				statusText.setText("업데이트 완료");
				loadingView.setProgress(loadingView.max);
				// designInfo is null here in the cart flow; the fromcart flag lets the edit screen
				// tell the two flows apart.
				Intent intent = new Intent(PhotoCardMakeProductActivity.this, PhotoCardEditActivity.class);
				intent.putExtra("card", cardInfo);
				intent.putExtra("designInfo", designInfo);
				intent.putExtra("fromcart", fromCart);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				Toast.makeText(PhotoCardMakeProductActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();

				if (fromCart) {
					// Lets the screen that opened this one from the cart see that the build
					// failed.
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
			}
		}

		@Override
		protected Object doInBackground(Object[] object) {
			Void rv;
			rv = buildCardContent();

			return rv;
		}

	}

	@Override
	public void onBackPressed() {
		// "메인 페이지로 이동하시겠습니까?" dialog 표시
		LabeledConfirmDialog d = new LabeledConfirmDialog(this, "업데이트를 취소하고\n메인 페이지로 이동하시겠습니까?", "예", "아니오");
		d.show();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {
					finish();
					overridePendingTransition(0, 0);
					dataTask.cancel(true);
					BookmarkStore.bookmarks.clear();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {

		}
	}
}
