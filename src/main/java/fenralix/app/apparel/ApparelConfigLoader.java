/*
 * Builds apparel product templates from an XML config whose root holds a product-info section,
 * carrying a JSON options payload, and a product-content section that lists image items. The
 * constructor fetches the config from a URL built from code, size and color, and parseConfig
 * parses it into the productInfo field. The static loadConfig instead reads a locally cached file
 * named after the product code, and in test mode it only downloads that file. Both paths read the
 * same structure the same way, and they print and swallow I/O and parse failures, so callers get
 * an empty or partly filled template rather than an exception.
 */
package fenralix.app.apparel;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class ApparelConfigLoader {
	/**
	 * Request URL assembled by the constructor and read by parseConfig, so it must be set before
	 * parseConfig runs.
	 */
	public String configUrl;
	/**
	 * Assigned only by parseConfig after a whole document has been walked; it stays null if the
	 * stream could not be opened or parsing threw.
	 */
	public ApparelTemplate productInfo;

	/**
	 * Parsing happens inside the constructor, so the instance is complete once construction
	 * returns; for example, code "A", size "M" and color "red" end the query with
	 * book_type=A&book_size=M&book_color=red.
	 */
	public ApparelConfigLoader(Context context, String product_code,
			String product_size, String product_color) {
            AppUtils.getServerUrl(context);
            configUrl = "https://app100.printshop.example/"
            + "/download/apparel_s1/"
            + "fancy_config_s1.asp?book_type=" + product_code + "&book_size="
            + product_size + "&book_color=" + product_color;
			// Must come after configUrl is assigned, because parseConfig reads that field to open
			// its stream.
			parseConfig();
		
	}
	
	/**
	 * Returns a new empty template in test mode, and otherwise a template parsed from the cached
	 * file; unlike the constructor's URL, this request URL carries no color parameter.
	 */
	static public ApparelTemplate loadConfig(Context context, String product_code,
			String product_size, boolean testmode) {

		ArrayList<ApparelTemplate.ApparelImageInfo> imgInfoList = new ArrayList<ApparelTemplate.ApparelImageInfo>();
		// This empty template is what callers receive in test mode, or when the cached file cannot
		// be opened.
		ApparelTemplate productInfo = new ApparelTemplate();

		InputStream in = null;
		String book_size = product_size;

		AppUtils.getServerUrl(context);
		String DETAIL_VIEW_URL = "https://app100.printshop.example/"
				+ "/download/apparel_s1/"
				+ "fancy_config_s1.asp?book_type=" + product_code
				+ "&book_size=" + book_size;

		// Cache file per product code; for example, code "T01" maps to "T01_fancy_config_s1.xml"
		// under apparelPath, so different sizes of one product share one cached file.
		String CONFIG_FILE = StoragePaths.apparelPath
				+ product_code + "_fancy_config_s1.xml";
		// Creates the cache folder before any download or read uses the file path.
		PageRenderer.ensureDirectory(StoragePaths.apparelPath);

		// test mode only refreshes the cached config file
		if (testmode) {
			// The download result is not checked, and the empty template is returned; a later
			// non-test call reads whatever file this left behind.
			AppUtils.downloadFile(DETAIL_VIEW_URL, CONFIG_FILE);

			return productInfo;
		}

		// A missing cache file raises FileNotFoundException, which is an IOException, so the
		// method falls through to return the empty template.
		try {
			in = new FileInputStream(CONFIG_FILE);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document document = builder.parse(in);
			Element element = document.getDocumentElement();
			NodeList list1 = element.getChildNodes();
			productInfo = new ApparelTemplate();

			// Only element children named fenralix_product_info or fenralix_product_content are
			// handled, and the type check skips whitespace text nodes. The two sections may come
			// in either order, but a repeated section replaces the sides or imageInfos built by an
			// earlier one.
			for (int i = 0; i < list1.getLength(); i++) {
				if (list1.item(i).getNodeType() == Node.ELEMENT_NODE && list1.item(i).getNodeName().equals("fenralix_product_info")) {
					NodeList childlist = list1.item(i).getChildNodes();
					String value = null;

					for (int index = 0; index < childlist.getLength(); index++) {
						ArrayList<String> optcodeList = new ArrayList<String>();
						optcodeList.clear();
						
						// The text of goods_options must be a single JSON object; any other text
						// throws JSONException, which is caught below and leaves the template's
						// JSON-derived fields unset.
						if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_options")) {

							value = childlist.item(index).getTextContent();
							try {
								JSONObject jsonObject = new JSONObject(value);
								// getString throws when a key is absent, so one missing key
								// abandons every later assignment, sides included, while fields
								// assigned before it keep their values; note that brand receives
								// "book_size" and color receives "total_discount_price".
								productInfo.productCode = jsonObject.getString("book_type");
								productInfo.brand = jsonObject.getString("book_size");
								String book_cover = jsonObject.getString("book_cover");
								String book_color = jsonObject.getString("book_color");
								String book_color_name = jsonObject.getString("color_name");
								String book_color_price = jsonObject.getString("color_price");
								String book_paper = jsonObject.getString("book_paper");
								productInfo.type = jsonObject.getString("book_content");
								String product_name = jsonObject.getString("product_name");
								String book_page_price = jsonObject.getString("discount_price");
								String book_option_price = jsonObject.getString("option_price");
								productInfo.color = jsonObject.getString("total_discount_price");
								String able_object_size = jsonObject.getString("able_object_size");
								String dpi = jsonObject.getString("dpi");
								String check_warning_message = jsonObject.getString("check_warning_message");
								String warning_message = jsonObject.getString("warning_message");
								productInfo.size = jsonObject.getString("object_fill_ratio");
								productInfo.material = jsonObject.getString("back_download_url");
								productInfo.frontPrefix = jsonObject.getString("front_download_url");
								String layout_download_url = jsonObject.getString("layout_download_url");
								String icon_download_url = jsonObject.getString("icon_download_url");
								
								// Every key of the "tshirt" object other than "color" becomes one
								// side, named by that key and built from its nested object; for
								// example, {"S":{..},"M":{..},"color":..} yields sides S and M.
								JSONObject tshirtObject = jsonObject.getJSONObject("tshirt");
								JSONArray nameArray = tshirtObject.names();
								// Sides are rebuilt from scratch for each goods_options element,
								// so only the last one's sides survive.
								productInfo.sides = new ArrayList<ApparelTemplate.ApparelSide>();
								for (int j = 0; j < nameArray.length(); j++) {
									String name = nameArray.getString(j);
									if (name.equals("color"))
										continue;
									JSONObject tshirtJsonObject = tshirtObject.getJSONObject(name);
									ApparelTemplate.ApparelSide apparelSide = new ApparelTemplate.ApparelSide(tshirtJsonObject);
									apparelSide.sideName = name;
									productInfo.sides.add(apparelSide);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_option_name")) {
							// The description keeps pipe separators but loses tabs, line breaks
							// and braces; for example, "{Front|\nBack}" becomes "Front|Back",
							// which the page chooser later splits on the pipe.
							productInfo.description = childlist.item(index).getTextContent().replace("\t", "").replace("\r", "").replace("\n", "").replace("{", "").replace("}", "");
						} else if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_option_code1")) {
							String goodsOptionCode1 = childlist.item(index).getTextContent().replace("\t", "").replace("\r", "");
							goodsOptionCode1.replace("\n", "").replace("{", "").replace("}", "");
						} else if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_option_code2")) {
							String goodsOptionCode2 = childlist.item(index).getTextContent().replace("\t", "").replace("\r", "");
							goodsOptionCode2.replace("\n", "").replace("{", "").replace("}", "");
						}
					}

				} else if (list1.item(i).getNodeType() == Node.ELEMENT_NODE && list1.item(i).getNodeName().equals("fenralix_product_content")) {
					NodeList childList = list1.item(i).getChildNodes();
					productInfo.imageInfos = new ArrayList<ApparelTemplate.ApparelImageInfo>();
					for (int index = 0; index < childList.getLength(); index++) {
						if (childList.item(index).getNodeType() == Node.ELEMENT_NODE && childList.item(index).getNodeName().equals("product_content")) {
							// Every product_content and item element must carry the attributes
							// read here; getNamedItem yields null for a missing one, and the
							// resulting NullPointerException is not among the caught exceptions,
							// so it reaches the caller.
							String codeValue = childList.item(index).getAttributes().getNamedItem("code").getTextContent();
							NodeList itemList = childList.item(index).getChildNodes();
							for (int index1 = 0; index1 < itemList.getLength(); index1++) {
								if (itemList.item(index1).getNodeType() == Node.ELEMENT_NODE && itemList.item(index1).getNodeName().equals("item")) {
									ApparelTemplate.ApparelImageInfo baseImageItem = new ApparelTemplate.ApparelImageInfo();
									String type = itemList.item(index1).getAttributes().getNamedItem("type").getTextContent();
									// Of the item's attributes, only "xml" is stored, as the image
									// info's name; each item element adds exactly one entry.
									baseImageItem.name = itemList.item(index1).getAttributes().getNamedItem("xml").getTextContent();
									String defaultValue = itemList.item(index1).getAttributes().getNamedItem("code").getTextContent();
									productInfo.imageInfos.add(baseImageItem);
									
								}
							}
						}
					}

				}
			}

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return productInfo;
	}

	/**
	 * Reads from the network stream instead of the cache file, but walks the document with the
	 * same rules as loadConfig.
	 */
	public void parseConfig() {
		InputStream in = null;
		try {
            in = AppUtils.openUrlStream(configUrl);
            // A null stream skips parsing entirely, leaving productInfo at its previous value.
            if (in != null) {
            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            	DocumentBuilder builder = dbf.newDocumentBuilder();
            	Document document = builder.parse(in);
            	Element element = document.getDocumentElement();
            	NodeList list1 = element.getChildNodes();
            	// Results go into a local template first, so the field changes only when the whole
            	// walk completes.
            	ApparelTemplate productInfo = new ApparelTemplate();

            	for (int i = 0; i < list1.getLength(); i++) {
            		if (list1.item(i).getNodeType() == Node.ELEMENT_NODE && list1.item(i).getNodeName().equals("fenralix_product_info")) {
            			NodeList childlist = list1.item(i).getChildNodes();
            			String value = null;

            			for (int index = 0; index < childlist.getLength(); index++) {
            				ArrayList<String> optcodeList = new ArrayList<String>();
            				optcodeList.clear();
            				// A JSONException here is caught inside the loop, so the remaining XML
            				// children are still processed and the field is still assigned.
            				if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_options")) {
            					value = childlist.item(index).getTextContent();
            					try {
            						JSONObject jsonObject = new JSONObject(value);
            						productInfo.productCode = jsonObject.getString("book_type");
            						productInfo.brand = jsonObject.getString("book_size");
            						String book_cover = jsonObject.getString("book_cover");
            						String book_color = jsonObject.getString("book_color");
            						String book_color_name = jsonObject.getString("color_name");
            						String book_color_price = jsonObject.getString("color_price");
            						String book_paper = jsonObject.getString("book_paper");
            						productInfo.type = jsonObject.getString("book_content");
            						String product_name = jsonObject.getString("product_name");
            						String book_page_price = jsonObject.getString("discount_price");
            						String book_option_price = jsonObject.getString("option_price");
            						productInfo.color = jsonObject.getString("total_discount_price");
            						String able_object_size = jsonObject.getString("able_object_size");
            						String dpi = jsonObject.getString("dpi");
            						String check_warning_message = jsonObject.getString("check_warning_message");
            						String warning_message = jsonObject.getString("warning_message");
            						productInfo.size = jsonObject.getString("object_fill_ratio");
            						productInfo.material = jsonObject.getString("back_download_url");
            						productInfo.frontPrefix = jsonObject.getString("front_download_url");
            						String layout_download_url = jsonObject.getString("layout_download_url");
            						String icon_download_url = jsonObject.getString("icon_download_url");

            						JSONObject tshirtObject = jsonObject.getJSONObject("tshirt");
            						JSONArray nameArray = tshirtObject.names();
            						productInfo.sides = new ArrayList<ApparelTemplate.ApparelSide>();
            						for (int j = 0; j < nameArray.length(); j++) {
            							String name = nameArray.getString(j);
            							if (name.equals("color"))
            								continue;
            							JSONObject tshirtJsonObject = tshirtObject.getJSONObject(name);
            							ApparelTemplate.ApparelSide apparelSide = new ApparelTemplate.ApparelSide(tshirtJsonObject);
            							apparelSide.sideName = name;
            							productInfo.sides.add(apparelSide);
            						}
            					} catch (JSONException e) {
            						e.printStackTrace();
            					}
            				} else if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_option_name")) {
            					// Same cleanup as in loadConfig; the pipe separators survive for
            					// the page chooser.
            					productInfo.description = childlist.item(index).getTextContent().replace("\t", "").replace("\r", "").replace("\n", "").replace("{", "").replace("}", "");
            				} else if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_option_code1")) {
            					String goodsOptionCode1 = childlist.item(index).getTextContent().replace("\t", "").replace("\r", "").replace("\n", "");
            					goodsOptionCode1.replace("{", "").replace("}", "");
            				} else if (childlist.item(index).getNodeType() == Node.ELEMENT_NODE && childlist.item(index).getNodeName().equals("goods_option_code2")) {
            					String goodsOptionCode2 = childlist.item(index).getTextContent().replace("\t", "").replace("\r", "").replace("\n", "");
            					goodsOptionCode2.replace("{", "").replace("}", "");
            				}
            			}

            		} else if (list1.item(i).getNodeType() == Node.ELEMENT_NODE && list1.item(i).getNodeName().equals("fenralix_product_content")) {
            			NodeList childList = list1.item(i).getChildNodes();
            			// Replaced on each content section, matching loadConfig's behavior.
            			productInfo.imageInfos = new ArrayList<ApparelTemplate.ApparelImageInfo>();
            			for (int index = 0; index < childList.getLength(); index++) {
            				if (childList.item(index).getNodeType() == Node.ELEMENT_NODE && childList.item(index).getNodeName().equals("product_content")) {
            					String codeValue = childList.item(index).getAttributes().getNamedItem("code").getTextContent();
            					NodeList itemList = childList.item(index).getChildNodes();
            					for (int index1 = 0; index1 < itemList.getLength(); index1++) {
            						if (itemList.item(index1).getNodeType() == Node.ELEMENT_NODE && itemList.item(index1).getNodeName().equals("item")) {
            							ApparelTemplate.ApparelImageInfo baseImageItem = new ApparelTemplate.ApparelImageInfo();
            							String type = itemList.item(index1).getAttributes().getNamedItem("type").getTextContent();
            							baseImageItem.name = itemList.item(index1).getAttributes().getNamedItem("xml").getTextContent();
            							String defaultValue = itemList.item(index1).getAttributes().getNamedItem("code").getTextContent();
            							productInfo.imageInfos.add(baseImageItem);
            						}
            					}
            				}
            			}

            		}
            	}
            	// Reached only if no IOException or SAXException interrupts the walk; in that case
            	// the field keeps its old value.
            	this.productInfo = productInfo;

            }

			// The stream is closed here only when no exception was thrown earlier in the try
			// block.
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	
	
}
