/*
 * Builds lists of product and delivery discount events from an XML document. The Context
 * constructor assembles a request address from stored login values. It then takes the XML from a
 * stored preference or, if that is empty, downloads it. The XML is parsed with DTDs refused, and
 * the PriceHolder's productEvents and deliveryEvents are filled from the event children of the
 * product_price and delivery_price elements. The other two constructors only store the given
 * objects or create empty holders. Every field is typed Object, so each use casts it back to the
 * type it was given.
 */
package app.printsquare;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import common.LayoutInfo;
import app.model.DeliveryPriceEvent;
import app.model.PageInfo;
import app.photo.PriceHolder;
import app.render.AppUtils;

public class DiscountEventLoader {

    public Object eventUrl;
    public Object document;
    public Object rootElement;
    public Object productPriceElement;
    public Object deliveryPriceElement;
    public Object priceList;
    public Object productCache;
    public Object deliveryCache;

    /**
     * Stores the eight arguments in field order without checks; no parsing runs and no holders are
     * created.
     */
    public DiscountEventLoader(RequestPipeline url, RequestMonitor document, EventDispatcher element,
                               ListenerRegistry priceElement, TaskScheduler deliveryElement,
                               ClickHandler priceList, ImpressionHandler productCache,
                               LoadHandler deliveryCache) {
        this.eventUrl = url;
        this.document = document;
        this.rootElement = element;
        this.productPriceElement = priceElement;
        this.deliveryPriceElement = deliveryElement;
        this.priceList = priceList;
        this.productCache = productCache;
        this.deliveryCache = deliveryCache;
    }

    /**
     * Creates empty caches and an empty price list with no event data; eventUrl, document and the
     * element fields stay null.
     */
    public DiscountEventLoader() {
        this.productCache = new LayoutInfo();
        this.deliveryCache = new LayoutInfo();
        this.priceList = new PriceHolder();
    }

    public DiscountEventLoader(Context context) {
        this.productCache = new LayoutInfo();
        this.deliveryCache = new LayoutInfo();
        AppUtils.getServerUrl(context);
        this.eventUrl = "https://app100.photobook.example//api/event.class.asp?mode=event_check&";
        this.priceList = new PriceHolder();

        SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("loginstatus", false);
        // guest defaults to "0", so a missing preference counts as not a guest.
        boolean notGuest = prefs.getString("guest", "0").equals("0");

        // Logged-out users and guests get no events: the constructor returns with an empty
        // PriceHolder and makes no request.
        if (!isLoggedIn || !notGuest) return;

        // Appends each query parameter in turn. A missing preference adds an empty value, e.g.
        // with no stored user id, user_id= is followed directly by &sns_site=.
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append("user_id=").toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append(prefs.getString("autologin_userid", "")).toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append("&sns_site=").toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append(prefs.getString("user_sns_site", "")).toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append("&sns_id=").toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append(prefs.getString("user_sns_id", "")).toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append("&sns_key=").toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append(prefs.getString("user_sns_key", "")).toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append("&frkey=").toString();
        this.eventUrl = new StringBuilder().append((String)this.eventUrl).append(prefs.getString("friend_invitation", "")).toString();

        InputStream inputStream = null;
        try {
            // A stored XML string skips the network; only an empty or absent one triggers a
            // download.
            String xmlContent = prefs.getString("discount_event_xml", "");
            if (xmlContent.isEmpty()) {
                inputStream = AppUtils.openUrlStream((String)this.eventUrl);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies the stream in 1024-byte chunks until read reports end of stream with -1.
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                // Decodes with the platform default charset, then removes every newline, carriage
                // return and tab, inside values as well as between tags; stored XML is parsed
                // without this stripping.
                xmlContent = new String(out.toByteArray());
                xmlContent = xmlContent.replace("\n", "").replace("\r", "").replace("\t", "");
            }
            // Both the stored and the downloaded text are parsed from this in-memory stream.
            inputStream = new ByteArrayInputStream(xmlContent.getBytes());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so the response cannot pull in external entities
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not know this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            this.document = builder.parse(inputStream);
            this.rootElement = ((Document)this.document).getDocumentElement();

            NodeList rootChildren = ((Element)this.rootElement).getChildNodes();
            // Only direct children of the root are searched, so nested product_price or
            // delivery_price elements are ignored.
            for (int i = 0; i < rootChildren.getLength(); ++i) {
                Node node = rootChildren.item(i);
                // If a tag repeats, the last one wins.
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("product_price")) {
                    this.productPriceElement = (Element)rootChildren.item(i);
                }
                if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("delivery_price")) continue;
                this.deliveryPriceElement = (Element)rootChildren.item(i);
            }

            int j = 0;
            // With no product_price element this field is null and the call throws
            // NullPointerException, caught below, so no delivery events are read either.
            while (j < ((Element)this.productPriceElement).getChildNodes().getLength()) {
                Node item = ((Element)this.productPriceElement).getChildNodes().item(j);
                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("event")) {
                    PageInfo info = new PageInfo();
                    Element eventElem = (Element)((Element)this.productPriceElement).getChildNodes().item(j);
                    // DOM getAttribute returns an empty string for a missing attribute, so size is
                    // never null.
                    info.size = eventElem.getAttribute("size");
                    // A missing or non-numeric attribute throws NumberFormatException, which the
                    // catch below handles, so parsing stops there.
                    info.discountPrice = Integer.parseInt(eventElem.getAttribute("discount_price"));
                    info.limitCount = Integer.parseInt(eventElem.getAttribute("limit_count"));
                    ((PriceHolder)this.priceList).productEvents.add(info);
                }
                ++j;
            }

            // Delivery events are read only after every product event has parsed.
            for (int k = 0; k < ((Element)this.deliveryPriceElement).getChildNodes().getLength(); ++k) {
                Node itemNode = ((Element)this.deliveryPriceElement).getChildNodes().item(k);
                if (itemNode.getNodeType() != Node.ELEMENT_NODE || !itemNode.getNodeName().equals("event")) continue;
                Element itemElem = (Element)((Element)this.deliveryPriceElement).getChildNodes().item(k);
                DeliveryPriceEvent dpInfo = new DeliveryPriceEvent();
                // Missing attributes give empty strings here rather than null.
                dpInfo.bookType = itemElem.getAttribute("book_type");
                dpInfo.size = itemElem.getAttribute("size");
                dpInfo.cover = itemElem.getAttribute("cover");
                Integer.parseInt(itemElem.getAttribute("price"));
                // coupon_use must be a decimal integer; a failure keeps the delivery events added
                // so far and drops the rest.
                dpInfo.couponUse = Integer.parseInt(itemElem.getAttribute("coupon_use"));
                ((PriceHolder)this.priceList).deliveryEvents.add(dpInfo);
            }
        } catch (IOException | ParserConfigurationException | SAXException | NullPointerException | NumberFormatException e) {
            // Every caught failure only prints its stack trace; events added before it stay in
            // priceList.
            e.printStackTrace();
        }
        try {
            // Stays null when the download threw before a stream was assigned.
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
