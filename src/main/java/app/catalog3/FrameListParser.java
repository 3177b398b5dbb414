/*
 * Builds the frame list from a remote XML catalog when the object is constructed, and leaves the
 * results in the public frames list. Each frame element under the root becomes one ProjectInfo: id
 * goes to version, name to title and version to pageCount. Other child elements are ignored.
 */
package app.catalog3;

import android.content.Context;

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

import app.model.ProjectInfo;

import app.render.AppUtils;

public class FrameListParser
{
	public ArrayList<ProjectInfo> frames = new ArrayList<ProjectInfo>();

	public FrameListParser(Context context)
	{
		try
		{
			AppUtils.getServerUrl(context);
			InputStream inputFrameStream = AppUtils.openUrlStream("https://files.example//download/frame/frame.xml");
			// A null stream leaves frames empty without raising an error.
			if (inputFrameStream != null)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(inputFrameStream);
				NodeList frameList = doc.getDocumentElement().getChildNodes();
				for (int k = 0; k < frameList.getLength(); k++)
				{
					Node item = frameList.item(k);
					if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("frame"))
					{
						ProjectInfo frame = new ProjectInfo();
						NodeList list = frameList.item(k).getChildNodes();
						for (int j = 0; j < list.getLength(); j++)
						{
							Node node = list.item(j);
							if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id"))
							{
								// A non-numeric id or version throws NumberFormatException, which
								// the catch does not cover, so it escapes the constructor.
								frame.version = Integer.parseInt(node.getTextContent());
							}
							else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name"))
							{
								frame.title = node.getTextContent();
							}
							else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version"))
							{
								frame.pageCount = Integer.parseInt(node.getTextContent());
							}
						}

						// A frame is added even when some child elements are absent, and those
						// fields keep their defaults.
						frames.add(frame);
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
