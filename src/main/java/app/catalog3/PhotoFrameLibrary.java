/*
 * Holds the photo-frame library catalog in static lists that the constructor refills and the
 * static query methods read. Construction clears both lists and downloads the category and library
 * XML into printFramePath. It then parses categories into ItemRef entries and library entries into
 * LayerInfo, and sets thumbUrl and sourceUrl from the library file. The queries filter libraries
 * by category (stored in name), by id (index) and by a substring of type. The grouped variants
 * merge entries that share a group (stored in height) into one entry and count its members in that
 * entry's opacity field.
 */
package app.catalog3;

import android.content.Context;

import androidx.fragment.app.CartAndText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.ItemRef;
import app.model.LayerInfo;

import app.render.AppUtils;
import app.render.StoragePaths;

public class PhotoFrameLibrary
{
	/**
	 * Set from the root-level sourceurl element of the library file; a later constructor run that
	 * lacks the element keeps the previous value.
	 */
	public static String sourceUrl = "";
	/**
	 * Set from the root-level thumburl element; null until a library file containing that element
	 * is parsed.
	 */
	public static String thumbUrl;
	public static ArrayList<ItemRef> categories = new ArrayList<ItemRef>();
	public static ArrayList<LayerInfo> libraries = new ArrayList<LayerInfo>();

	/**
	 * Returns the entry whose index equals id, falls back to the first entry when none matches,
	 * and returns null only when the list is empty.
	 */
	public static LayerInfo findLibrary(int id)
	{
		if (libraries == null || libraries.size() == 0)
			return null;
		for (LayerInfo info : libraries)
		{
			if (info.index == id)
				return info;
		}
		return libraries.get(0);
	}

	public static ArrayList<LayerInfo> getGroupedLibraries(String type, String key)
	{
		ArrayList<LayerInfo> ret = new ArrayList<LayerInfo>();
		// Results keep library order. The first match of each group is returned with its opacity
		// reset to 1, and each later match of that group adds 1. Example: matches in groups 2, 2
		// and 5 give two entries, and the group-2 entry has opacity 2. The counts are written into
		// the shared LayerInfo objects, so each call rewrites them.
		for (LayerInfo info : libraries)
		{
			// The category must equal type exactly, while key only has to appear somewhere within
			// the entry's type string.
			if (info.name.equals(type) && info.type.contains(key))
			{
				boolean matched = true;
				for (LayerInfo lib : ret)
				{
					if (lib.height == info.height)
					{
						lib.opacity++;
						matched = false;
					}
				}
				if (matched)
				{
					info.opacity = 1;
					ret.add(info);
				}
			}
		}

		return ret;
	}

	public static ArrayList<LayerInfo> getLibrariesByCategory(String type, String key)
	{
		// Uses the same filter as getGroupedLibraries but without grouping, and returns every
		// match in library order.
		ArrayList<LayerInfo> ret = new ArrayList<LayerInfo>();
		for (LayerInfo info : libraries)
		{
			if (info.name.equals(type) && info.type.contains(key))
			{
				ret.add(info);
			}
		}

		return ret;
	}

	public static ArrayList<LayerInfo> getGroupedLibrariesByIds(String type, ArrayList<Integer> id, String key)
	{
		ArrayList<LayerInfo> ret = new ArrayList<LayerInfo>();
		for (LayerInfo info : libraries)
		{
			// id.contains boxes info.index and compares by value, so only entries whose index
			// appears in the list pass.
			if (info.name.equals(type) && id.contains(info.index) && info.type.contains(key))
			{
				boolean matched = true;
				for (LayerInfo lib : ret)
				{
					if (lib.height == info.height)
					{
						lib.opacity++;
						matched = false;
					}
				}
				if (matched)
				{
					info.opacity = 1;
					ret.add(info);
				}
			}
		}

		return ret;
	}

	public static ArrayList<LayerInfo> getLibrariesByIds(String type, ArrayList<Integer> id, String key)
	{
		// The ungrouped counterpart of getGroupedLibrariesByIds.
		ArrayList<LayerInfo> ret = new ArrayList<LayerInfo>();
		for (LayerInfo info : libraries)
		{
			if (info.name.equals(type) && id.contains(info.index) && info.type.contains(key))
			{
				ret.add(info);
			}
		}

		return ret;
	}

	public PhotoFrameLibrary(Context context)
	{
		AppUtils.getServerUrl(context);
		AppUtils.getServerUrl(context);
		// The static lists are cleared first, so a failed download or parse leaves them empty or
		// partly filled instead of holding the previous catalog.
		categories.clear();
		libraries.clear();
		// Both files are written under printFramePath and read back from there below.
		String categoryFile = CartAndText.append(new StringBuilder(), StoragePaths.printFramePath, "library.category.xml");
		String libraryFile = StoragePaths.printFramePath + "library.xml";
		AppUtils.downloadFile("https://files.example//download/photoframe_library/library.category.xml", categoryFile);
		AppUtils.downloadFile("https://files.example//download/photoframe_library/library.xml", libraryFile);
		InputStream inputStream = null;
		try
		{
			// The category file is parsed first; categories come from librarycategory elements
			// inside a librarycategorylist child of the root, and sort is stored as count.
			inputStream = new FileInputStream(new File(categoryFile));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inputStream);
			NodeList docList = doc.getDocumentElement().getChildNodes();
			for (int k = 0; k < docList.getLength(); k++)
			{
				Node item = docList.item(k);
				if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("librarycategorylist"))
				{
					NodeList subList = docList.item(k).getChildNodes();
					for (int i = 0; i < subList.getLength(); i++)
					{
						item = subList.item(i);
						if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("librarycategory"))
						{
							ItemRef info = new ItemRef();
							NodeList list = subList.item(i).getChildNodes();
							for (int j = 0; j < list.getLength(); j++)
							{
								Node node = list.item(j);
								if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name"))
								{
									info.name = node.getTextContent();
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sort"))
								{
									info.count = Integer.parseInt(node.getTextContent());
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("url"))
								{
									info.path = node.getTextContent();
								}
							}
							categories.add(info);
						}
					}
				}
			}
			// Library entries come from library elements inside librarylist, and thumburl and
			// sourceurl are read from siblings of that list at the root level.
			inputStream = new FileInputStream(new File(libraryFile));
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(inputStream);
			docList = doc.getDocumentElement().getChildNodes();
			for (int k = 0; k < docList.getLength(); k++)
			{
				Node item = docList.item(k);
				if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("librarylist"))
				{
					NodeList subList = docList.item(k).getChildNodes();
					for (int i = 0; i < subList.getLength(); i++)
					{
						item = subList.item(i);
						if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("library"))
						{
							LayerInfo info = new LayerInfo();
							NodeList list = subList.item(i).getChildNodes();
							for (int j = 0; j < list.getLength(); j++)
							{
								Node node = list.item(j);
								// Elements map to fields by position: id to index, category to
								// name, name to type, filename to source, width to posX, height to
								// posY, extraprice to width and group to height; the query methods
								// depend on name, type, index and height.
								if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id"))
								{
									info.index = Integer.parseInt(node.getTextContent());
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("category"))
								{
									info.name = node.getTextContent();
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name"))
								{
									info.type = node.getTextContent();
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("filename"))
								{
									info.source = node.getTextContent();
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("width"))
								{
									info.posX = Integer.parseInt(node.getTextContent());
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("height"))
								{
									info.posY = Integer.parseInt(node.getTextContent());
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("extraprice"))
								{
									info.width = Integer.parseInt(node.getTextContent());
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sort"))
								{
									// parsed but not stored
									Integer.parseInt(node.getTextContent());
								}
								else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("group"))
								{
									// The group number is stored in height, which the grouped
									// queries compare when merging entries.
									int group = Integer.parseInt(node.getTextContent());
									info.height = group;
								}
							}
							libraries.add(info);
						}
					}
				}
				else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("thumburl"))
				{
					thumbUrl = item.getTextContent();
				}
				else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("sourceurl"))
				{
					sourceUrl = item.getTextContent();
				}
			}
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			e.printStackTrace();
		}
		// Runs after the try block both on success and after a caught exception.
		if (inputStream != null)
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	}
}
