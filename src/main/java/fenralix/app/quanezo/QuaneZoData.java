/*
 * Holds one printable design layout: the page size, background images, icon images and photo
 * frames parsed from an XML file in local storage. Alongside the layout it carries the print
 * flags, the chosen photos and the product record, and it is passed between screens as a
 * Serializable extra. The XML constructor parses on the calling thread, so the lists are filled
 * when it returns. It then starts an AsyncTask that fetches any background or icon file not yet on
 * disk from the server. The no-argument constructor gives an empty layout and downloads nothing.
 */
package fenralix.app.quanezo;

import android.content.Context;
import android.os.AsyncTask;

import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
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

import fenralix.app.galrilio.BookData;

public class QuaneZoData implements Serializable {
	/**
	 * One photo slot, placed using the x, y, width and height attributes of an imageFrame element;
	 * the number of frames is used elsewhere as the number of photos to pick.
	 */
	public class ImageFrame implements Serializable {
		private static final long serialVersionUID = 1L;

		public float width = 0;
		public float height = 0;
		public float posX = 0;
		public float posY = 0;
	}

	/**
	 * A background graphic placed on the page; fileName is relative, and getFilePath resolves it
	 * under the background storage directory, which is both where downloads land and where the
	 * file is read from.
	 */
	public class BackgroundImage implements Serializable {
		private static final long serialVersionUID = 1L;

		public String fileName = "";

		public float width = 0;
		public float height = 0;
		public float posX = 0;
		public float posY = 0;

		public String getFilePath() {
			return StoragePaths.quaneZoBackgroundPath + fileName;
		}
	}

	/**
	 * Same shape as BackgroundImage, but files resolve under the icon storage directory and are
	 * fetched from the icon folder on the server.
	 */
	public class IconImage implements Serializable {
		private static final long serialVersionUID = 1L;

		public String fileName = "";

		public float width = 0;
		public float height = 0;
		public float posX = 0;
		public float posY = 0;

		public String getFilePath() {
			return StoragePaths.quaneZoIconPath + fileName;
		}
	}

	// 기본 값
	public BookData book = new BookData();

	public ArrayList<BackgroundImage> backgrounds = new ArrayList<BackgroundImage>();
	public ArrayList<ImageFrame> frames = new ArrayList<ImageFrame>();
	public ArrayList<IconImage> icons = new ArrayList<IconImage>();
	public ArrayList<PhotoInfo> items = new ArrayList<PhotoInfo>();

	public float pageWidth = 0;
	public float pageHeight = 0;

	/**
	 * This initializer runs while frames is still empty, so the value is 0 until the XML
	 * constructor sets it after parsing; it does not follow later changes to frames.
	 */
	public int frameCount = frames.size();

	/**
	 * Both constructors reset these to 0 and 1; the selection screen then overwrites them with the
	 * user's option choices.
	 */
	public int paperFlag = 0;
	public int borderFlag = 1;

	public String fileName;

	public QuaneZoData() {
		items.clear();

		paperFlag = 0;
		borderFlag = 1;

		book = new BookData();
		fileName = "";
	}

	/**
	 * Not static, so it reads this object's backgrounds and icons lists directly; context must be
	 * set before execute because doInBackground uses it to get the server URL.
	 */
	public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
		public Context context;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... params) {
			String backDir = StoragePaths.quaneZoBackgroundPath;
			String iconDir = StoragePaths.quaneZoIconPath;

			// 디렉토리 없으면 만들고~.
			PageRenderer.ensureDirectory(backDir);
			PageRenderer.ensureDirectory(iconDir);

			// Both loops run after the directories exist, so downloadFile always has a target
			// folder.
			int index = 0;

			for (index = 0; index < backgrounds.size(); ++index) {
				BackgroundImage bimage = backgrounds.get(index);

				File file = new File(bimage.getFilePath());
				// Only missing files are fetched, so a file already on disk is reused as is; for
				// fileName a.png the URL is the server base followed by
				// /download/4cut_fancy/background/a.png, saved locally under the same name.
				if (!file.exists()) {
					StringBuilder precomputed0 = new StringBuilder();
					StringBuilder sb0 = precomputed0;
					sb0.append(AppUtils.getServerUrl(context));
					sb0.append("/download/4cut_fancy/background/");
					StringBuilder precomputed1 = sb0;
					precomputed1.append(bimage.fileName);
					AppUtils.downloadFile(precomputed1.toString(), bimage.getFilePath());
				}
			}

			for (index = 0; index < icons.size(); ++index) {
				IconImage image = icons.get(index);

				File file = new File(image.getFilePath());
				if (!file.exists()) {
					StringBuilder precomputed0 = new StringBuilder();
					StringBuilder sb0 = precomputed0;
					sb0.append(AppUtils.getServerUrl(context));
					sb0.append("/download/4cut_fancy/icon/");
					StringBuilder precomputed1 = sb0;
					precomputed1.append(image.fileName);
					AppUtils.downloadFile(precomputed1.toString(), image.getFilePath());
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Only element children are read, along root > book > page > image or imageFrame. Each page
	 * element overwrites pageWidth and pageHeight, so with several pages the last one wins, while
	 * images and frames from every page accumulate in the same lists.
	 */
	public QuaneZoData(String xmlFileName, Context ctx) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(StoragePaths.quaneZoXmlPath + xmlFileName);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();

			Document doc = docBuilder.parse(in);

			Element el = doc.getDocumentElement();

			NodeList nl = el.getChildNodes();

			int i = 0;

			for (int lenb = nl.getLength(); i < lenb; ++i) {
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && nl.item(i).getNodeName().equals("book")) {
					NodeList nlb = nl.item(i).getChildNodes();
					int j = 0;

					for (int lenc = nlb.getLength(); j < lenc; ++j) {
						if (nlb.item(j).getNodeType() == Node.ELEMENT_NODE && nlb.item(j).getNodeName().equals("page")) {
							NamedNodeMap attributeMap = nlb.item(j).getAttributes();

							// A missing attribute makes getNamedItem return null and throws
							// NullPointerException, and a non-numeric value throws
							// NumberFormatException; neither is among the catches below, so both
							// reach the caller.
							pageWidth = Float.parseFloat(attributeMap.getNamedItem("width").getTextContent());
							pageHeight = Float.parseFloat(attributeMap.getNamedItem("height").getTextContent());

							NodeList pnl = nlb.item(j).getChildNodes();
							int k = 0;
							for (int lend = pnl.getLength(); k < lend; ++k) {
								Node subNode = pnl.item(k);
								if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().equals("image")) {

									NamedNodeMap anm = subNode.getAttributes();
									Node named = anm.getNamedItem("src");
									String retString = named.getTextContent();
									// The src attribute picks the kind; an image element with any
									// other src value is skipped.
									if (retString.equals("res:background")) {
										BackgroundImage bgi = new BackgroundImage();

										bgi.fileName = subNode.getAttributes().getNamedItem("filename").getTextContent();

										bgi.width = Float.parseFloat(subNode.getAttributes().getNamedItem("width").getTextContent());
										bgi.height = Float.parseFloat(subNode.getAttributes().getNamedItem("height").getTextContent());
										bgi.posX = Float.parseFloat(subNode.getAttributes().getNamedItem("x").getTextContent());
										bgi.posY = Float.parseFloat(subNode.getAttributes().getNamedItem("y").getTextContent());

										backgrounds.add(bgi);
									} else if (retString.equals("res:icon")) {
										IconImage ii = new IconImage();

										subNode.getAttributes().getNamedItem("id").getTextContent();
										ii.fileName = subNode.getAttributes().getNamedItem("filename").getTextContent();
										ii.width = Float.parseFloat(subNode.getAttributes().getNamedItem("width").getTextContent());
										ii.height = Float.parseFloat(subNode.getAttributes().getNamedItem("height").getTextContent());
										ii.posX = Float.parseFloat(subNode.getAttributes().getNamedItem("x").getTextContent());
										ii.posY = Float.parseFloat(subNode.getAttributes().getNamedItem("y").getTextContent());

										icons.add(ii);
									}
								} else if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().equals("imageFrame")) {
									ImageFrame ifm = new ImageFrame();

									ifm.width = Float.parseFloat(subNode.getAttributes().getNamedItem("width").getTextContent());
									ifm.height = Float.parseFloat(subNode.getAttributes().getNamedItem("height").getTextContent());
									ifm.posX = Float.parseFloat(subNode.getAttributes().getNamedItem("x").getTextContent());
									ifm.posY = Float.parseFloat(subNode.getAttributes().getNamedItem("y").getTextContent());

									frames.add(ifm);
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		// The stream is closed here, after the catches, so it is closed whether parsing succeeded
		// or one of the caught exceptions was logged.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 읽은 뒤 데이터 초기화.
		long timenow = System.currentTimeMillis();
		timenow /= 864000;
		// Set after parsing so it matches the number of imageFrame elements read.
		frameCount = frames.size();

		items.clear();
		paperFlag = 0;
		borderFlag = 1;

		fileName = xmlFileName;

		// This replaces the book argument state. QuaneZoSelectActivity sets book again right after
		// construction.
		book = new BookData();

		// Runs asynchronously, so the constructor returns before the downloads finish; callers can
		// use the parsed lists at once, but the image files may not exist yet.
		ImageDownloadTask down = new ImageDownloadTask();
		down.context = ctx;

		// 배경과 아이콘 파일을 미리 다운로드.
		down.execute();

	}
}
