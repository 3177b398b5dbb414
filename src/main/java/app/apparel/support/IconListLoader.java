/*
 * Builds an IconCatalog inside the constructor by downloading an XML list through
 * AppUtils.openUrlStream and walking it with DOM. Direct children of the root named group become
 * IconGroup entries carrying their name attribute. Each item element inside a group becomes an
 * IconItem holding its text, while version children are only parsed. All of the work happens
 * during construction, so the catalog is filled, or left as it was on failure, by the time the
 * constructor returns.
 */
package app.apparel.support;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import catalog.IconCatalog;
import catalog.IconCatalog.IconGroup;
import catalog.IconCatalog.IconItem;
import app.render.AppUtils;

public class IconListLoader
{
    public IconCatalog iconData = new IconCatalog();
    public String url;
    /**
     * Root element of the parsed document; it stays null when the download or the parse fails.
     */
    public Element root;

    public IconListLoader(Context context)
    {
        AppUtils.getServerUrl(context);

        url = "https://icons.example/download/icon/icons.asp";

        InputStream inputStream = null;

        try {

            inputStream = AppUtils.openUrlStream(url);

            // A null stream skips parsing entirely and leaves the catalog untouched.
            if (inputStream != null) {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                // do not load external entities declared by the downloaded document
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                // Entity references stay as reference nodes instead of being replaced by their
                // text.
                factory.setExpandEntityReferences(false);

                Document doc = factory.newDocumentBuilder().parse(inputStream);

                root = doc.getDocumentElement();

                ArrayList<IconGroup> iconGroups = new ArrayList<IconGroup>();

                NodeList groups = root.getChildNodes();

                for (int i = 0; i < groups.getLength(); i++) {

                    if ((groups.item(i).getNodeType() == Node.ELEMENT_NODE)
                            && (groups.item(i).getNodeName().equals("version"))) {

                        // Text that is not an integer makes parseInt below throw
                        // NumberFormatException, which none of the catch blocks below handle.
                        String version = groups.item(i).getTextContent();

                        // the version is parsed but not stored
                        Integer.parseInt(version);

                    } else if (groups.item(i).getNodeType() == Node.ELEMENT_NODE
                            && (groups.item(i).getNodeName().equals("group"))) {

                        // Get each group
                        Element groupElement = (Element) groups.item(i);

                        IconGroup iconGroup = new IconGroup();

                        iconGroup.name = groupElement.getAttribute("name");

                        NodeList items = groups.item(i).getChildNodes();

                        ArrayList<IconItem> iconItems = new ArrayList<IconItem>();

                        for (int j = 0; j < items.getLength(); j++) {

                            if (items.item(j).getNodeType() == Node.ELEMENT_NODE
                                    && (items.item(j).getNodeName().equals("item"))) {

                                Element itemElement = (Element) items.item(j);

                                IconItem iconItem = new IconItem();

                                // type and id are read but not kept
                                itemElement.getAttribute("type");
                                itemElement.getAttribute("id");

                                // Only space characters are removed, e.g. "icons/a b.png" becomes
                                // "icons/ab.png"; tabs and newlines in the text stay.
                                String path = itemElement.getTextContent().replaceAll(" ", "");

                                iconItem.value = path;

                                iconItems.add(iconItem);
                            }
                        }

                        iconGroup.items = iconItems;

                        iconGroups.add(iconGroup);
                        // Assigned each time a group is added, so the catalog shares this growing
                        // list, and a document with no group elements leaves iconData.groups as it
                        // was.
                        iconData.groups = iconGroups;
                    }
                }
            }
        }
        catch(IOException e){
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // The stream is closed after the try rather than inside it, so this step still runs after
        // any of the handled exceptions above.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
