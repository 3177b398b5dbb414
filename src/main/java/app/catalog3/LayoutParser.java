/*
 * Reads a remote layout catalog in its constructor and exposes the parsed entries in the public
 * layouts list. Each layout element becomes a ReadingState: id fills currentPage, name fills
 * bookId, imagecount fills scrollMode and version fills pageScale. Each image element under
 * imagelist adds a Region built from its left, top, width and height attributes. A null stream, or
 * an I/O or parse error, leaves layouts empty.
 */
package app.catalog3;

import android.content.Context;
import android.util.Log;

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

import app.model.ReadingState;

import app.render.AppUtils;

public class LayoutParser
{
	public ArrayList<ReadingState> layouts = new ArrayList<ReadingState>();
	public LayoutParser(Context context)
	{
		try
		{
			AppUtils.getServerUrl(context);
			InputStream inputFrameStream = AppUtils.openUrlStream("https://files.example//download/layout/layout.xml");
			if (inputFrameStream != null)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(inputFrameStream);
				NodeList layoutList = doc.getDocumentElement().getChildNodes();
				for (int k = 0; k < layoutList.getLength(); k++)
				{
					Node item = layoutList.item(k);
					if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("layout"))
					{
						ReadingState layout = new ReadingState();
						NodeList list = layoutList.item(k).getChildNodes();
						for (int j = 0; j < list.getLength(); j++)
						{
							Node node = list.item(j);
							if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id"))
							{
								layout.currentPage = Integer.parseInt(node.getTextContent());
								// Logs each parsed id at error level.
								Log.e("Parse Layout", "Id = " + layout.currentPage);
							}
							else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name"))
							{
								layout.bookId = node.getTextContent();
							}
							else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imagecount"))
							{
								layout.scrollMode = Integer.parseInt(node.getTextContent());
							}
							else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version"))
							{
								layout.pageScale = Integer.parseInt(node.getTextContent());
							}
							else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imagelist"))
							{
								NodeList regionList = node.getChildNodes();
								for (int i = 0; i < regionList.getLength(); i++)
								{
									Node region = regionList.item(i);
									if (region.getNodeType() == Node.ELEMENT_NODE && region.getNodeName().equals("image"))
									{
										ReadingState.Region lay = new ReadingState.Region();
										// Every image element needs all four attributes as
										// integers; getNamedItem returns null for a missing one,
										// and that exception, like a NumberFormatException,
										// escapes the constructor.
										lay.left = Integer.parseInt(region.getAttributes().getNamedItem("left").getTextContent());
										lay.top = Integer.parseInt(region.getAttributes().getNamedItem("top").getTextContent());
										// Width and height are stored as given in right and
										// bottom, not added to left and top, so for left 10 and
										// width 100 the region's right is 100, not 110.
										lay.right = Integer.parseInt(region.getAttributes().getNamedItem("width").getTextContent());
										lay.bottom = Integer.parseInt(region.getAttributes().getNamedItem("height").getTextContent());
										// Regions keep their document order within each layout.
										layout.regions.add(lay);
									}
								}
							}
						}

						// A layout is added even with no imagelist, in which case its regions stay
						// as constructed.
						layouts.add(layout);
					}
				}
			}
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			e.printStackTrace();
		}
	}
}
