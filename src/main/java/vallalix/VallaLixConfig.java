/*
 * Reads the feature's XML configuration with DOM parsing and turns it into lists and file
 * downloads. downloadBackgrounds works from the local config.xml alone, while loadCategories,
 * loadProducts and readUpdateVersion share the server config saved at the path from
 * configFilePath, re-downloading it first when asked to (readUpdateVersion always does). Each walk
 * keeps only element nodes and matches fixed tag names level by level, so unknown tags are
 * skipped. I/O and parser errors are printed, and whatever was collected before the error is
 * returned. Remote file names pass isWithinFolder before they are used in a local path.
 */
package vallalix;

import android.content.Context;

import app.printsquare.ArrayListFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.vallalix.VallaLixSizeLayoutActivity;
import fenralix.app.galrilio.BookData;

import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.StoragePaths;

public class VallaLixConfig {

	static {
		new LinkedHashMap<String, String>();
		new LinkedHashMap<String, String>();
		new LinkedHashMap<String, String>();
		new LinkedHashMap<String, String>();
		new LinkedHashMap<String, String>();
	}

	// Parser factory that does not load external entities.
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		// Each of the four parsing methods builds its own factory through this method, so the
		// entity settings apply to all of them.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// If this first setFeature throws, the second is never attempted and the factory keeps
			// its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// The platform parser does not support these features.
		}
		return dbf;
	}

	// Whether baseDir + fileName resolves to a location within baseDir.
	private static boolean isWithinFolder(String baseDir, String fileName) {
		try {
			// An empty baseDir resolves to the working directory, so the relative target below is
			// compared against the same root.
			String base = new File(baseDir.isEmpty() ? "." : baseDir).getCanonicalPath();
			String target = new File(baseDir + fileName).getCanonicalPath();
			// The separator is appended so that a sibling folder sharing the prefix fails: with
			// base "/data/bg", the target "/data/bg2/x.png" does not start with "/data/bg/".
			// Example: under "/data/bg/", "a.png" gives "/data/bg/a.png" and is accepted, while
			// "../a.png" gives "/data/a.png" and is rejected. An empty fileName resolves to the
			// base itself and is also rejected.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder, so the caller skips it.
			return false;
		}
	}
	
	/**
	 * Downloads every item thumb listed under the background groups of the local config.xml into
	 * vallaLixBackgroundPath. Files downloaded before an error stay on disk.
	 */
	public static void downloadBackgrounds() {
		try
		{
			FileInputStream cfgis = new FileInputStream(StoragePaths.vallaLixFolderPath + "config" + ".xml");
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document cfgDoc = db.parse(cfgis);
		    Element docEle = cfgDoc.getDocumentElement();
		    
		    NodeList nl = docEle.getChildNodes();
	        {
	        	for (int i = 0; i < nl.getLength(); i++)
	        	{
	        		if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
	        		{
	        			if (nl.item(i).getNodeName().equals("background"))
	        			{
	        				// nl is replaced with the children of the first <background> element.
	        				// If there is none, it stays the root's children, and the next loop
	        				// then looks for <group> directly under the root.
	        				nl = nl.item(i).getChildNodes();
	        				break;
	        			}
	        		}
	        	}
	        	for (int i = 0; i < nl.getLength(); i++)
	        	{
	        		if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
	        		{
	        			if (nl.item(i).getNodeName().equals("group"))
	        			{
	        				NodeList nl2 = nl.item(i).getChildNodes();

    	        			for (int j = 0; j < nl2.getLength(); j++)
    	        			{
    	        				if (nl2.item(j).getNodeType() == Node.ELEMENT_NODE)
    	        				{
        	        				if (nl2.item(j).getNodeName().equals("item"))
        	        				{
	        	        				String bgfileName = ((Element)nl2.item(j)).getAttribute("thumb");
        	        					// A name such as "../x.png" would land outside the
        	        					// background folder, so only that entry is skipped and the
        	        					// loop goes on.
        	        					if (!isWithinFolder(StoragePaths.vallaLixBackgroundPath, bgfileName))
        	        						continue;
        	        					String dstPath = StoragePaths.vallaLixBackgroundPath + bgfileName;
        	        					AppUtils.getServerUrl(VallaLixSizeLayoutActivity.instance);
        	        					// The same thumb value names both the remote file and the
        	        					// local copy.
        	        					AppUtils.downloadFile("https://downloads.example/download/vallalix_s2/background/" + bgfileName, dstPath);
        	        				}
    	        				}
    	        			}
	        			}
	        		}
	        	}
	        }	
		}catch(IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Builds one BookInfo per element on the path category > category_list > category, in document
	 * order. When downloadRequired is false, the file saved by an earlier download is parsed. If
	 * that file is missing, the IOException is printed and the list is returned as it stands.
	 */
	public static ArrayList<BookInfo> loadCategories(Context context, boolean downloadRequired) {
		ArrayList<BookInfo> ret = ArrayListFactory.create(context);

		String internalFilePath = configFilePath("https://downloads.example/download/vallalix_s2/config.asp");		
		if (downloadRequired) {
			AppUtils.downloadFile("https://downloads.example/download/vallalix_s2/config.asp", internalFilePath);
		}

		try
		{
			FileInputStream cfgis = new FileInputStream(internalFilePath);
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document cfgDoc = db.parse(cfgis);
		    Element docEle = cfgDoc.getDocumentElement();
		    
		    NodeList nl = docEle.getChildNodes();
	        {
	        	for (int i = 0; i < nl.getLength(); i++)
	        	{
	        		if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
	        		{
	        			// Only this exact nesting is read; a <category> at any other depth is
	        			// ignored.
	        			if (nl.item(i).getNodeName().equals("category"))
	        			{
	        				NodeList nl1 = nl.item(i).getChildNodes();

	        				for (int j = 0; j < nl1.getLength(); j++)
	        				{
	        					if (nl1.item(j).getNodeType() == Node.ELEMENT_NODE)
	        					{
	        						if (nl1.item(j).getNodeName().equals("category_list"))
	        						{
	        							NodeList nl2 = nl1.item(j).getChildNodes();

	        							for (int k = 0; k < nl2.getLength(); k++)
	        							{
	        								if (nl2.item(k).getNodeType() == Node.ELEMENT_NODE)
	        								{
	        									if (nl2.item(k).getNodeName().equals("category"))
	        									{
	        										// A category without <name> or <code> keeps
	        										// BookInfo's defaults for that field. If a tag
	        										// repeats, the last one wins.
	        										BookInfo bookInfo = new BookInfo();
	        										NodeList nl3 = nl2.item(k).getChildNodes();
	        										for (int l = 0; l < nl3.getLength(); l++)
	        										{
	        											if (nl3.item(l).getNodeType() == Node.ELEMENT_NODE)
	        											{
	        												if (nl3.item(l).getNodeName().equals("name"))
	        												{
	        													bookInfo.title = nl3.item(l).getTextContent();
	        												}
	        												else if (nl3.item(l).getNodeType() == Element.ELEMENT_NODE)
	        												{
	        													if (nl3.item(l).getNodeName().equals("code"))
	        													{
	        														bookInfo.id = nl3.item(l).getTextContent();
	        													}
	        												}
	        											}
	        										}
	        										
	        										// The entry is added even when neither tag was
	        										// found.
	        										ret.add(bookInfo);
	        									}
	        								}
	        							}
	        						}
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
		}catch(IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Builds BookData entries from fenralix_product > fenralix_product_list > product > item, one
	 * entry per <item> rather than per product. As a side effect, it downloads each item's XML
	 * file into vallaLixXmlPath.
	 */
	public static ArrayList<BookData> loadProducts(Context context, boolean downloadRequired) {
		ArrayList<BookData> ret = ArrayListFactory.create(context);
		String internalFilePath = configFilePath("https://downloads.example/download/vallalix_s2/config.asp");		
		if (downloadRequired) {
			AppUtils.downloadFile("https://downloads.example/download/vallalix_s2/config.asp", internalFilePath);
		}

		try
		{
			FileInputStream cfgis = new FileInputStream(internalFilePath);
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document cfgDoc = db.parse(cfgis);
		    Element docEle = cfgDoc.getDocumentElement();
		    
		    NodeList nl = docEle.getChildNodes();
	        {
	        	for (int i = 0; i < nl.getLength(); i++)
	        	{
	        		if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
	        		{
	        			if (nl.item(i).getNodeName().equals("fenralix_product"))
	        			{
	        				NodeList nl1 = nl.item(i).getChildNodes();

    	        			for (int j = 0; j < nl1.getLength(); j++)
    	        			{
    	        				if (nl1.item(j).getNodeType() == Node.ELEMENT_NODE)
    	        				{
        	        				if (nl1.item(j).getNodeName().equals("fenralix_product_list"))
        	        				{
        	        					NodeList nl2 = nl1.item(j).getChildNodes();

            	        				for (int k = 0; k < nl2.getLength(); k++)
            	        				{
            	        					if (nl2.item(k).getNodeType() == Node.ELEMENT_NODE)
            	        					{
                	        					if (nl2.item(k).getNodeName().equals("product"))
                	        					{
                	        						NodeList nl3 = nl2.item(k).getChildNodes();

                	        						// These values collect the product's child tags in
                	        						// document order, so an item sees only the tags
                	        						// placed before it. 1500 and 980 are used when
                	        						// origin_price or sale_price is absent. Example:
                	        						// <size>1.5</size><item
                	        						// .../><sale_price>500</sale_price> gives that item
                	        						// scale 1.5 and sale price 980.
                	        						String bookType = "", bookSize = "", bookDirection = "", sizeType = "", bookCoverTitle = "", bookCoverSubTitle = "";
                	        						int basicPrice = 1500, salePrice = 980;

                	        						for (int l = 0; l < nl3.getLength(); l++)
                	        						{
                	        							Node nd = nl3.item(l);
                	        							if (nd.getNodeType() == Node.ELEMENT_NODE)
                	        							{
                	        								if (nd.getNodeName().equals("book_type"))
                	        								{
                	        									bookType = nd.getTextContent();
                	        								}
                	        								else if (nd.getNodeType() == Node.ELEMENT_NODE)
                	        								{
                	        									if (nd.getNodeName().equals("book_size"))
                	        									{
                	        										bookSize = nd.getTextContent();
                	        									}
                	        									else if (nd.getNodeName().equals("size"))
                	        									{
                	        										sizeType = nd.getTextContent();
                	        									}
                	        									else if (nd.getNodeName().equals("direction"))
                	        									{
                	        										bookDirection = nd.getTextContent();
                	        									}
                	        									else if (nd.getNodeName().equals("name"))
                	        									{
                	        										bookCoverTitle = nd.getTextContent();
                	        									}
                	        									else if (nd.getNodeName().equals("book_content"))
                	        									{
                	        										bookCoverSubTitle = nd.getTextContent();
                	        									}
                	        									else if (nd.getNodeName().equals("origin_price"))
                	        									{
                	        										// A non-numeric price throws NumberFormatException,
                	        										// which none of the catch clauses handle, so it
                	        										// leaves loadProducts.
                	        										basicPrice = Integer.parseInt(nd.getTextContent());
                	        									}
                	        									else if (nd.getNodeName().equals("sale_price"))
                	        									{
                	        										salePrice = Integer.parseInt(nd.getTextContent());
                	        									}
                	        									else if (nd.getNodeName().equals("item"))
                	        									{
                	        										// A new BookData is built from the current values at
                	        										// each item, so several items under one product
                	        										// share the product fields but carry their own
                	        										// attributes.
                	        										BookData product = new BookData();
                	        										product.version = bookType;
                	        										product.thumbnail = bookSize;
                	        										// If no <size> tag comes before the item, sizeType
                	        										// is still "" and parseFloat throws
                	        										// NumberFormatException to the caller.
                	        										product.scale = Float.parseFloat(sizeType);
                	        										product.titleColor = bookDirection;
                	        										product.coverType = String.valueOf(basicPrice);
                	        										product.sizeType = salePrice;
                	        										product.fontStyle = bookCoverSubTitle;
                	        										
                	        										BookData.BookAttribute ba = new BookData.BookAttribute();
                	        										
                	        										// getNamedItem returns null for an attribute that is
                	        										// absent, so an item lacking any attribute read here
                	        										// ends in a NullPointerException.
                	        										ba.attrType = nd.getAttributes().getNamedItem("type").getTextContent();
                	        										ba.attrKey = nd.getAttributes().getNamedItem("xml").getTextContent();
                	        										ba.attrName = nd.getAttributes().getNamedItem("xml").getTextContent();
                	        										// The item's XML file is downloaded only when its
                	        										// name stays inside vallaLixXmlPath; attrName is
                	        										// kept on ba either way.
                	        										if (isWithinFolder(StoragePaths.vallaLixXmlPath, ba.attrName))
                	        										{
                	        											String dstPath = StoragePaths.vallaLixXmlPath + ba.attrName;
                	        											AppUtils.getServerUrl(context);
                	        											AppUtils.downloadFile("https://downloads.example/download/vallalix_s2/xml/" + ba.attrName, dstPath);
                	        										}
                	        										
                	        										ba.attrImage = nd.getAttributes().getNamedItem("thumb").getTextContent();
                	        										String text_box = nd.getAttributes().getNamedItem("text_box").getTextContent();
                	        										ba.attrText = nd.getAttributes().getNamedItem("text_limit").getTextContent();
                	        										String text_font = nd.getAttributes().getNamedItem("text_font").getTextContent();
                	        										product.fontFace = nd.getAttributes().getNamedItem("text_name").getTextContent();
                	        										
                	        										// ba becomes the product's cover item before the
                	        										// product is added to the result.
                	        										product.coverItems.add(ba);
                	        										ret.add(product);
                	        									}
                	        								}
                	        							}
                	        						}
                	        					}
            	        					}
            	        				}
        	        				}
    	        				}
    	        			}
	        			}
	        		}
	        	}
	        }
		}catch(IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds a local path from vallaLixFolderPath, then the URL's name as returned by
	 * getFileNameWithoutExtension, then ".xml". The three server-config methods pass the same URL,
	 * so they share one file.
	 */
	public static String configFilePath(String fullUrl) {
		String configName = AppUtils.getFileNameWithoutExtension(fullUrl);

		return String.format("%s%s%s", StoragePaths.vallaLixFolderPath, configName, ".xml");
	}
	
	/**
	 * Always downloads the config first, then returns the first update_version element directly
	 * under the root. If that element is missing, or an I/O or parser error occurs, the value of
	 * the "vallalix_local_version" preference is returned; this method never writes that
	 * preference.
	 */
	public static int readUpdateVersion(Context context) {
		int localVersion = AppUtils.getPrefInt(context, "vallalix_local_version");
		AppUtils.getServerUrl(context);
		String internalFilePath = configFilePath("https://downloads.example/download/vallalix_s2/config.asp");		
		AppUtils.downloadFile("https://downloads.example/download/vallalix_s2/config.asp", internalFilePath);
		
		try {
			FileInputStream cfgis = new FileInputStream(internalFilePath);
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document cfgDoc = db.parse(cfgis);
		    Element docEle = cfgDoc.getDocumentElement();
		    
		    NodeList nl = docEle.getChildNodes();
		    for (int i = 0; i < nl.getLength(); i++) {
        		if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
        			if (nl.item(i).getNodeName().equals("update_version")) {
        				// A non-integer version throws NumberFormatException, which is not caught
        				// here.
        				localVersion = Integer.parseInt(nl.item(i).getTextContent());
        				break;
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
		
		return localVersion;
	}
	
}
