/*
 * Fetches the product configuration to a local XML file and parses it with DOM into BookData
 * objects. Only children of root elements named fancy_product_list are read. A fancy_download
 * element supplies the version kept in the static configVersion, and each product element becomes
 * one BookData whose item children become cover attributes. I/O and parse failures are printed,
 * and whatever products were collected so far are returned, so callers may get an empty or partial
 * list.
 */
package quanezo.download;

import android.content.Context;

import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.BookData;

public class ProductListParser
{
	/**
	 * Shared static state. It is overwritten each time a version element is parsed and left
	 * unchanged when the file has none, so it can carry over from an earlier load.
	 */
	public static int configVersion;
	public static String configUrl;

	public static ArrayList<BookData> loadProducts(Context context, boolean bDown)
	{
		AppUtils.getServerUrl(context);
		configUrl = "https://files.cutstudio.example//download/4cut_fancy/4cut_fancy_config.asp";

		ArrayList<BookData> productList = new ArrayList<BookData>();
		String filename = AppUtils.getFileNameWithoutExtension(configUrl);
		// The local copy is named after the config file with an ".xml" extension, placed in
		// quaneZoPath.
		String strfilename = String.format("%s%s%s", StoragePaths.quaneZoPath, filename, ".xml");

		if (bDown || !AppUtils.isNullOrEmpty(strfilename))
		{
			AppUtils.downloadFile(configUrl, strfilename);
		}

		try
		{

			// A missing local file raises FileNotFoundException, which is caught below as an
			// IOException and gives an empty list.
			FileInputStream fs = new FileInputStream(strfilename);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 엔티티 참조를 펼치지 않는다
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(fs);
			Element docEle = doc.getDocumentElement();

			NodeList nl = docEle.getChildNodes();
			NodeList childListItem;
			NodeList childListAttr;
			String attrTag;
			Node ni;

			for (int i = 0; i < nl.getLength(); i++)
			{
				ni = nl.item(i);

				if (ni.getNodeType() == Node.ELEMENT_NODE)
				{
					attrTag = ni.getNodeName();
					if (attrTag.equals("fancy_product_list"))
					{
						childListItem = nl.item(i).getChildNodes();
						for (int j = 0; j < childListItem.getLength(); j++)
						{
							// A BookData is made for every child node, but only product elements
							// are added to the list.
							BookData bookdata = new BookData();
							ni = childListItem.item(j);

							if (ni.getNodeType() == Node.ELEMENT_NODE)
							{
								attrTag = ni.getNodeName();
								if (attrTag.equals("fancy_download"))
								{
									childListAttr = ni.getChildNodes();
									for (int k = 0; k < childListAttr.getLength(); k++)
									{
										ni = childListAttr.item(k);

										if (ni.getNodeType() == Node.ELEMENT_NODE)
										{
											attrTag = ni.getNodeName();
											if (attrTag.equals("version"))
											{
												// A non-numeric version throws
												// NumberFormatException, which is not caught here
												// and leaves the method.
												configVersion = Integer.parseInt((ni.getTextContent()));
											}
										}
									}
								}
								else if (attrTag.equals("product"))
								{
									childListAttr = ni.getChildNodes();
									ArrayList<BookData.BookAttribute> coverItems = new ArrayList<BookData.BookAttribute>();
									for (int k = 0; k < childListAttr.getLength(); k++)
									{
										ni = childListAttr.item(k);
										if (ni.getNodeType() == Node.ELEMENT_NODE)
										{
											attrTag = ni.getNodeName();
											// Tag names differ from the fields they fill:
											// book_type sets version, book_group sets bookCode,
											// book_size sets thumbnail, version sets pageCount,
											// size sets scale, name sets fontFace, book_content
											// sets fontStyle, origin_price sets coverKind,
											// sale_price sets sizeType and need_img sets
											// backgroundFile. A tag repeated within one product
											// keeps its last value.
											if (attrTag.equals("book_type"))
											{
												bookdata.version = ni.getTextContent();
											}
											else if (attrTag.equals("book_group"))
											{
												bookdata.bookCode = ni.getTextContent();
											}
											else if (attrTag.equals("book_size"))
											{
												bookdata.thumbnail = ni.getTextContent();
											}
											else if (attrTag.equals("version"))
											{
												bookdata.pageCount = Integer.parseInt(ni.getTextContent());
											}
											else if (attrTag.equals("size"))
											{
												bookdata.scale = Float.parseFloat(ni.getTextContent());
											}
											else if (attrTag.equals("name"))
											{
												bookdata.fontFace = ni.getTextContent();
											}
											else if (attrTag.equals("book_content"))
											{
												bookdata.fontStyle = ni.getTextContent();
											}
											else if (attrTag.equals("origin_price"))
											{
												bookdata.coverKind = Integer.parseInt((ni.getTextContent()));
											}
											else if (attrTag.equals("sale_price"))
											{
												bookdata.sizeType = Integer.parseInt((ni.getTextContent()));
											}
											else if (attrTag.equals("need_img"))
											{
												bookdata.backgroundFile = ni.getTextContent();
											}
											else if (attrTag.equals("item"))
											{
												// Each item element adds one cover attribute from
												// its type, xml and thumb attributes, in document
												// order. The download tasks use only the first.
												Element ele;
												ele = (Element) ni;
												BookData.BookAttribute coverItem = new BookData.BookAttribute();
												coverItem.attrType = ele.getAttribute("type");
												coverItem.attrName = ele.getAttribute("xml");
												coverItem.attrImage = ele.getAttribute("thumb");

												coverItems.add(coverItem);
											}
										}
									}
									// Attached even when empty, so a product with no item elements
									// still enters the list.
									bookdata.coverItems = coverItems;
									productList.add(bookdata);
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
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		return productList;
	}

}
