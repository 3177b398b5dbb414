/*
 * Picks a download-list address from the product type code, then fetches and parses the returned
 * XML into fileList, all inside the constructor. The object is therefore loaded, or left with an
 * empty list, once construction returns. Under the root element, each downloadfiles element
 * supplies the list totals. Each of its file children becomes one entry, with order taken from the
 * version attribute and label from the element text. Network and parser failures are printed and
 * swallowed, but number-parsing failures are not caught.
 */
package app.sticker2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.ItemList;

import app.render.AppUtils;

public class DownloadListLoader {
    /**
     * Set by the constructor and kept even when the fetch or parse fails.
     */
    public String url;
    public ItemList fileList = new ItemList();

    /**
     * Types 9, 10 and 11 share one address and 13 has its own. Every other unlisted value,
     * including 0 or negatives, falls to the default sticker list.
     */
    public DownloadListLoader(int type, Context con) {

        // the returned base URL is not used; the addresses below are absolute
        if (type == 5) {
            AppUtils.getServerUrl(con);
            url = "https://shop.example//download/custom_sticker_s1/download_s1.asp";
        }
        else if (type == 6) {
            AppUtils.getServerUrl(con);
            url = "https://shop.example//download/sticker_s2/download_s2.asp";
        }
        else if (type == 7) {
            AppUtils.getServerUrl(con);
            url = "https://shop.example//download/tattoo_sticker_s1/download.asp";
        }
        else if (type == 8) {
            AppUtils.getServerUrl(con);
            url = "https://shop.example//download/card_sticker_s1/download_s1.asp";
        }
        else if (type == 9 || type == 10 || type == 11) {
            AppUtils.getServerUrl(con);
            url = "https://shop.example//download/tincase_s1/download_s1.asp";
        }
        else if (type == 12) {
            AppUtils.getServerUrl(con);
            url = "https://shop.example//download/smarttok_s1/download.asp";
        }
        else {
            AppUtils.getServerUrl(con);
            if (type == 13)
                url = "https://shop.example//download/magnet_s1/download.asp";
            else
                url = "https://shop.example//download/sticker_s1/download_s1.asp";
        }

        InputStream is = null;
        try {
            is = AppUtils.openUrlStream(url);
            fileList.items.clear();
            if (is != null) {
                NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getChildNodes();
                for ( int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("downloadfiles")) {
                        Element element = (Element)nodeList.item(i);
                        // If several downloadfiles elements appear, the totals come from the last
                        // one, while the file entries from all of them are appended. A missing
                        // total or size attribute reads as an empty string, and the resulting
                        // NumberFormatException is not caught here, so it leaves the constructor.
                        fileList.totalSize = Integer.parseInt(element.getAttribute("total"));
                        fileList.totalSizeAsMB = Float.parseFloat(element.getAttribute("size"));

                        NodeList op = nodeList.item(i).getChildNodes();
                        for (int j = 0; j < op.getLength(); j++) {
                            if ( op.item(j).getNodeType() == Node.ELEMENT_NODE && op.item(j).getNodeName().equals("file")) {
                                Element e1 = (Element) op.item(j);
                                ItemList.ListEntry item = new ItemList.ListEntry();
                                // A file element without a numeric version attribute throws here,
                                // ending the parse with only the earlier entries in the list.
                                item.order = Integer.parseInt(e1.getAttribute("version"));
                                item.label = e1.getTextContent();
                                fileList.items.add(item);
                            }
                        }
                    }
                }

            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }

        // Closing happens outside the try, so the stream is released even after parsing throws one
        // of the caught exceptions.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
