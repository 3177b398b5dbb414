/*
 * Decides whether the locally stored phone-case theme data must be refreshed, and reads the cached
 * catalogs that decision depends on. needsUpdate downloads the theme list and lets loadThemes
 * parse it, which also sets the static version field. It compares that version, and each theme's
 * id and version, against values saved in preferences. It then checks that the style file,
 * backgrounds and icons exist on disk for each product-theme pair. The path helpers build the
 * storage locations that every reader uses, and saveCase9List stores the JSON that loadCase9Items
 * later rebuilds.
 */
package app.catalog3;

import android.content.Context;

import app.model.BookData;
import app.model.ProductItem;
import app.model.ResourceItem;

import app.cydavan.download.CacheEntry;

import app.printsquare.ArrayListFactory;

import app.render.AppUtils;
import app.render.StoragePaths;

import files.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CydaVanManager
{
	/**
	 * Set by loadThemes from the list's top-level version element and read by needsUpdate right
	 * after that call; if the list has no version element or fails to parse, it keeps its last
	 * value.
	 */
	public static int version = 0;

	// 버전 정보 체크
	public static boolean needsUpdate(Context context)
	{
		// check version
		AppUtils.getServerUrl(context);
		// Downloaded before loadThemes so that the parse below, and the version it sets, come from
		// this list.
		AppUtils.downloadFile("https://files.example//download/mobilecover_s2/mobilecover.asp", getThemeListPath(context));
		// Type 1 keeps only themes whose case_type is m_case.
		ArrayList<ResourceItem> list = loadThemes(context, 1);
		// Example: a list version of 5 against a stored 4 returns true at once, while an equal or
		// lower version falls through to the per-theme checks.
		if (version > AppUtils.getPrefInt(context, "PHONE_CASE9_VERSION"))
			return true;

		// check theme version
		ArrayList<ResourceItem> listNew = new ArrayList<ResourceItem>();
		// Holds the previously saved theme list as a JSON array; if the string is missing or
		// empty, listNew stays empty, and a parse failure partway through keeps only the items
		// read before it.
		String str = AppUtils.getPrefString(context, "UPDATED_CASE9_HARD_LIST");
		if (str != null && !str.equals(""))
		{
			try
			{
				JSONArray jsonArr = new JSONArray(str);
				for (int i = 0; i < jsonArr.length(); i++)
				{
					listNew.add(new ResourceItem(jsonArr.getJSONObject(i)));
				}
			}
			catch (Exception e)
			{
			}
		}

		// With no saved list to compare against, an update is reported.
		if (listNew.size() < 1)
			return true;

		// Each downloaded theme must appear in the saved list with the same version string, so a
		// new id or a changed version returns true; saved themes that are absent from the download
		// are not checked.
		for (ResourceItem oNew : list)
		{
			boolean isFound = false;
			for (ResourceItem oOld : listNew)
			{
				if (oNew.itemId.equals(oOld.itemId))
				{
					if (!oNew.version.equals(oOld.version))
					{
						return true;
					}
					else
					{
						isFound = true;
					}
				}
			}
			if (!isFound)
				return true;
		}
		listNew.clear();
		list.clear();

		// The last check takes every case-type-1 product and every type-1 theme, and requires the
		// style XML and each background and icon it lists to exist; the first missing file returns
		// true.
		ArrayList<ProductItem> items = loadCase9Items(context, 1);
		// The list is parsed again because it was cleared above; this reads the local file and
		// downloads only if that file is absent.
		ArrayList<ResourceItem> theme_list = loadThemes(context, 1);
		for (ProductItem item : items)
		{
			for (ResourceItem theme_item : theme_list)
			{
				File styleFile = new File(getCase9FilePath(item.size, theme_item.itemId));
				if (!FileUtils.exists(styleFile))
					return true;
				// Built from the same size and theme id that named the style file checked just
				// above.
				BookData style = new BookData(item.size, theme_item.itemId);
				for (BookData.BookBackground bg : style.backgrounds)
				{
					File file = new File(bg.getFullPath());
					if (!FileUtils.exists(file))
						return true;
				}

				for (BookData.BookIcon icon : style.icons)
				{
					File file = new File(icon.getFullPath());
					if (!FileUtils.exists(file))
						return true;
				}
			}
		}

		// Reached only when the versions match and every file is present.
		return false;
	}

	// 테마 얻기
	public static ArrayList<ResourceItem> loadThemes(Context context, int type)
	{
		// Type 3 returns every theme; any other value keeps only themes whose case_type maps to
		// it, with m_case mapping to 1 and t_case to 2.
		ArrayList<ResourceItem> ret = new ArrayList<ResourceItem>();
		File list_file = new File(getThemeListPath(context));
		// The list is downloaded here only when no cached copy exists, whereas needsUpdate
		// downloads it on every call.
		if (!list_file.exists())
		{
			AppUtils.getServerUrl(context);
			AppUtils.downloadFile("https://files.example//download/mobilecover_s2/mobilecover.asp", getThemeListPath(context));
		}
		try
		{
			InputStream inputStream = new FileInputStream(new File(getThemeListPath(context)));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The whole document is parsed before the loop, so an unreadable or malformed file
			// adds nothing and returns an empty list.
			Document doc = builder.parse(inputStream);
			NodeList docList = doc.getDocumentElement().getChildNodes();
			for (int k = 0; k < docList.getLength(); k++)
			{
				Node item = docList.item(k);
				if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("version"))
				{
					// This overwrites the shared static version; a non-numeric value throws
					// NumberFormatException, which is not among the caught types and so reaches
					// the caller.
					version = Integer.parseInt(docList.item(k).getTextContent());
				}
				else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("theme"))
				{
					ResourceItem layout = new ResourceItem();
					NodeList list = docList.item(k).getChildNodes();
					for (int j = 0; j < list.getLength(); j++)
					{
						Node node = list.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id"))
						{
							layout.itemId = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name"))
						{
							layout.itemName = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("path"))
						{
							layout.path = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size"))
						{
							layout.size = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version"))
						{
							layout.version = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("hot"))
						{
							layout.hot = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("desc"))
						{
							layout.description = node.getTextContent();
						}
						else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("case_type"))
						{
							// Only m_case and t_case set a type; any other value leaves the item's
							// type as constructed.
							if (node.getTextContent().equals("m_case"))
							{
								layout.type = 1;
							}
							else if (node.getTextContent().equals("t_case"))
							{
								layout.type = 2;
							}
						}
					}
					// Example: with type 1, a theme tagged t_case, which gets type 2, is skipped,
					// while type 3 keeps it.
					if (type == 3 || type == layout.type)
						ret.add(layout);
				}
			}
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public static String getImageListPath(Context context)
	{
		// The image list is stored under the sample path and the theme list under cydaVan9Path;
		// both file names are the base name of the server resource plus .xml.
		String path = StoragePaths.cydaVan9SamplePath;
		AppUtils.getServerUrl(context);
		return String.format("%s%s%s", path, AppUtils.getFileNameWithoutExtension("https://files.example//download/mobilecover_s2/mobilecover_img.asp"), ".xml");
	}

	public static String getThemeListPath(Context context)
	{
		String path = StoragePaths.cydaVan9Path;
		AppUtils.getServerUrl(context);
		return String.format("%s%s%s", path, AppUtils.getFileNameWithoutExtension("https://files.example//download/mobilecover_s2/mobilecover.asp"), ".xml");
	}

	public static String getCase9FilePath(String size, String item_id)
	{
		// For example size "S" and item_id "7" give cydaVan9Path + "S_7.xml".
		return String.format("%s%s%s%s%s", StoragePaths.cydaVan9Path, size, "_", item_id, ".xml");
	}

	public static ArrayList<ProductItem> loadCase9Items(Context context, int type)
	{
		// Items whose caseType equals type are kept, and type 3 keeps them all; a missing, empty
		// or malformed string gives an empty list, and a failure partway through keeps the items
		// parsed before it.
		ArrayList<ProductItem> ret = new ArrayList<ProductItem>();
		String str = AppUtils.getPrefString(context, "CASE9_LIST_FROM_START");
		if (str != null && !str.equals(""))
		{
			try
			{
				JSONArray jsonArr = new JSONArray(str);
				for (int i = 0; i < jsonArr.length(); i++)
				{
					ProductItem item = new ProductItem(jsonArr.getJSONObject(i));
					if (type == 3 || item.caseType == type)
						ret.add(item);
				}
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	public static ArrayList<CacheEntry> loadImageItems(Context context)
	{
		ArrayList<CacheEntry> ret = ArrayListFactory.createList(context);

		// Downloaded on every call and then parsed from the same local path.
		AppUtils.downloadFile("https://files.example//download/mobilecover_s2/mobilecover_img.asp", getImageListPath(context));

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream inputStream = new FileInputStream(getImageListPath(context));
			Document doc = builder.parse(new BufferedInputStream(inputStream));
			NodeList imgList = doc.getDocumentElement().getChildNodes();

			for (int k = 0; k < imgList.getLength(); k++)
			{
				Node img = imgList.item(k);
				if (img.getNodeType() == Node.ELEMENT_NODE && img.getNodeName().equals("img"))
				{
					CacheEntry ei = new CacheEntry();
					// Each img element must carry img, content and size attributes, because
					// getAttributeNode returns null for an absent one and the resulting exception
					// is not caught here.
					ei.img = ((Element)img).getAttributeNode("img").getTextContent();
					ei.content = ((Element)img).getAttributeNode("content").getTextContent();
					ei.size = ((Element)img).getAttributeNode("size").getTextContent();
					ret.add(ei);
				}
			}
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public static void saveCase9List(Context context, JSONArray jArray)
	{
		// Replaces any earlier list with the JSON text that loadCase9Items parses later.
		AppUtils.setPrefString(context, "CASE9_LIST_FROM_START", jArray.toString());
	}
}
