/*
 * Downloads the AI book configuration XML and turns it into in-memory lists for one cover type.
 * The constructor records the cover type and fills the fixed request URLs. loadConfig then opens
 * configUrl and walks the book_product_list elements under the root. It keeps the cover_range
 * entries whose type attribute matches the layout name for coverType in coverRanges, and copies
 * every ai_book_info item into bookItems. bookItems is emptied on each successful open while
 * coverRanges is only appended to, so calling loadConfig twice accumulates cover ranges.
 */
package fenralix.app.airophotobook;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import app.render.AppUtils;
import app.render.PageRenderer;

public class AiroConfigLoader {

	public String tipPath;// ai book tip
	public String pageUrl;// 사진수에 따른 페이지 정보 api url
	public String layoutUrl; // 레이아웃 정보 api
	public String configUrl; // ai book 설정파일
	public String backgroundUrl; // 페이지 수에 따른 배경 정보 api


	
	public Context context;
	/**
	 * Selects which cover_range entries loadConfig keeps, through
	 * PageRenderer.getLayoutName(coverType).
	 */
	public int coverType;
	public ArrayList<Tip> tips = new ArrayList<Tip>();
	public ArrayList<ArrayList<String>> layoutLists = new ArrayList<ArrayList<String>>();

	public class Tip {
		public String text;
	}

	public ArrayList<BookData.BookAttribute> bookItems = new ArrayList<BookData.BookAttribute>();

	public ArrayList<BookElement> coverRanges = new ArrayList<BookElement>();

	public ArrayList<String> backgrounds = new ArrayList<String>();

	public AiroConfigLoader(Context context, int coverType) {
		this.context = context;
		this.coverType = coverType;
		
		AppUtils.getServerUrl(context);
		tipPath = "https://app.photoservice.example//service_information/app_api/airo_tip.xml";

		AppUtils.getServerUrl(context);
		// Ends with img_cnt= so the caller appends the photo count; backgroundUrl likewise ends
		// with page_cnt=.
		pageUrl = "https://app.photoservice.example/service/airo/airo.api.s2.asp?mode=page_information&img_cnt=";

		AppUtils.getServerUrl(context);
		// Carries six %d placeholders, so it must be formatted with exactly six integer arguments.
		layoutUrl = "https://app.photoservice.example/service/airo/airo.api.asp?mode=layout_information&lay1o=%d&lay2o=%d&lay3o=%d&lay4o=%d&lay5o=%d&lay6o=%d";

		AppUtils.getServerUrl(context);
		configUrl = "https://app.photoservice.example//download/photobook_s8/ai_book_config_s2.asp";

		AppUtils.getServerUrl(context);
		backgroundUrl = "https://app.photoservice.example/service/airo/airo.api.asp?mode=background_information&page_cnt=";

	}

	public void loadConfig() {
		InputStream stream = null;

		try {
			
			// A null stream skips all parsing, leaving bookItems and coverRanges as they were.
			stream = AppUtils.openUrlStream(configUrl);
			if (stream != null) {

				// Cleared only after the stream has opened, so a failed download keeps the
				// previous items.
				bookItems.clear();

				DocumentBuilder builder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();

				Document doc = builder.parse(stream);
				Element root = doc.getDocumentElement();
				// Only direct children of the root are scanned; a book_product_list nested deeper
				// is ignored.
				NodeList body = root.getChildNodes();

				for (int i = 0; i < body.getLength(); i++) {
					Node bookList = body.item(i);

					if (bookList.getNodeType() == Node.ELEMENT_NODE
							&& bookList.getNodeName().equals("book_product_list")) {
						NodeList bookLists = bookList.getChildNodes();

						for (int y = 0; y < bookLists.getLength(); y++) {

							// A fresh element and offset list are made for every child node, text
							// nodes included; they are kept only when a matching cover_range is
							// found.
							BookElement bookElement = new BookElement();
							ArrayList<BookElement.ElementOffset> elementOffsets = new ArrayList<BookElement.ElementOffset>();
							elementOffsets.clear();

							Node coverList = bookLists.item(y);

							if (coverList.getNodeType() == Node.ELEMENT_NODE
									&& coverList.getNodeName().equals("cover_range")) {

								Element cover = (Element) bookLists.item(y);
								bookElement.kind = cover.getAttribute("id");
								bookElement.label = cover.getAttribute("type");

								// getAttribute returns an empty string for a missing attribute, so
								// posX and posY are set only when both edit_width and edit_height
								// are present; a non-numeric value throws NumberFormatException,
								// which none of the catch clauses below handle.
								if (!cover.getAttribute("edit_width").isEmpty() && !cover.getAttribute("edit_height").isEmpty()) {
									bookElement.posX = Float.valueOf(cover
											.getAttribute("edit_width"));
									bookElement.posY = Float.valueOf(cover
											.getAttribute("edit_height"));
								}

								// Entries for other layouts are parsed up to here and then
								// dropped.
								if (bookElement.label.equals(PageRenderer.getLayoutName(coverType))) {

									NodeList itemList = bookLists.item(y)
											.getChildNodes();

									for (int z = 0; z < itemList.getLength(); z++) {
										if (itemList.item(z).getNodeType() == Node.ELEMENT_NODE
												&& itemList.item(z).getNodeName()
												.equals("range_info")) {
											BookElement.ElementOffset elementOffset = new BookElement.ElementOffset();
											Element item = (Element) itemList.item(z);
											// range, width and height must all be present and
											// numeric on every range_info, or
											// NumberFormatException propagates out of loadConfig.
											elementOffset.index = Integer
													.valueOf(item.getAttribute("range"));
											elementOffset.offsetX = Float
													.valueOf(item.getAttribute("width"));
											elementOffset.offsetY = Float
													.valueOf(item.getAttribute("height"));
											// img is optional; without it tag keeps its default.
											if (item.hasAttribute("img"))
												elementOffset.tag = item.getAttribute("img");
											elementOffsets.add(elementOffset);

										}
									}
									bookElement.points = elementOffsets;
									coverRanges.add(bookElement);
								}
							}
							// Checked separately from cover_range; a node can match at most one of
							// the two names.
							if (bookLists.item(y).getNodeType() == Node.ELEMENT_NODE
									&& bookLists.item(y).getNodeName()
											.equals("ai_book_info")) {
								NodeList itemList = bookLists.item(y)
										.getChildNodes();
								for (int z = 0; z < itemList.getLength(); z++) {
									if (itemList.item(z).getNodeType() == Node.ELEMENT_NODE
											&& itemList.item(z).getNodeName().equals("item")) {
										BookData.BookAttribute items = new BookData.BookAttribute();
										Element item = (Element) itemList.item(z);
										// Attributes map by position, not by name: size goes to
										// attrValue, sort to attrText, background_xml to attrKey,
										// layout_xml to attrName, deco_xml to attrLabel and thumb
										// to attrImage; missing ones become empty strings.
										items.attrType = item.getAttribute("type");
										items.attrValue = item.getAttribute("size");
										items.attrText = item.getAttribute("sort");
										items.attrKey = item.getAttribute("background_xml");
										items.attrName = item.getAttribute("layout_xml");
										items.attrLabel = item.getAttribute("deco_xml");
										items.attrImage = item.getAttribute("thumb");
										bookItems.add(items);
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e1) {
			// Read and parse failures are only logged, so items added before the failure stay in
			// the lists.
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Closing happens both after normal completion and after the caught failures.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
