/*
 * Downloads three XML documents when constructed and turns them into public model objects: a list
 * of calendar themes, a list of theme categories and a start-setting draft. The constructor sets
 * the three URL fields and then calls load, which runs three separate phases in a fixed order.
 * Each phase opens a stream, parses it with a DOM builder, walks only the direct children of the
 * root element and closes the stream in its finally block. A parse or I/O failure in one phase is
 * printed and the next phase still runs. Lists are appended to and never cleared by this class,
 * except that startSetting.items is emptied at each calendar_list.
 */
package fenralix.app.newcalendar;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.calendar.ui.CalendarDraft;
import app.calendar.ui.CalendarTitle;
import app.calendar.ui.LayoutItem;
import app.render.AppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CalendarConfigLoader {
    /**
     * Read only by the first phase of load; because load runs inside the constructor, a later
     * change to this field has an effect only if load is called again.
     */
    public String configUrl;
    public String categoryUrl;
    public String startSettingUrl;

    /**
     * One CalendarTheme per product element, in document order; a second call to load appends the
     * same products again after the existing ones.
     */
    public ArrayList<CalendarTheme> products = new ArrayList<CalendarTheme>();
    /**
     * One LayoutItem per category element found by the second phase, appended in document order
     * and never cleared here.
     */
    public ArrayList<LayoutItem> themeCategories = new ArrayList<LayoutItem>();
    /**
     * Filled by the third phase: name from start_calendar, items from the calendar elements of the
     * last calendar_list seen.
     */
    public CalendarDraft startSetting = new CalendarDraft();

    /**
     * All three fetches and parses happen before the constructor returns, so creating the object
     * costs a full network round trip per URL.
     */
    public CalendarConfigLoader(Context mainActivityContext) {
        AppUtils.getServerUrl(mainActivityContext);
        configUrl = "https://app.example/download/2018_carlendar_s2/calendar_config.asp";
        AppUtils.getServerUrl(mainActivityContext);
        categoryUrl = "https://app.example/download/2018_carlendar_s2/category.asp";
        AppUtils.getServerUrl(mainActivityContext);
        startSettingUrl = "https://app.example/download/2018_carlendar_s2/calendar_start_setting.xml";

        // Must stay after the three assignments, since each phase of load opens the field it
        // reads.
        load();
    }

    // Downloads and parses the product config, the theme categories and the start settings.
    public void load() {
        // One stream variable is shared by all three phases; each phase assigns it first and
        // closes it in its own finally block.
        InputStream inputStream = null;
        try {
            inputStream = AppUtils.openUrlStream(configUrl);
            // A null stream skips this phase with no message, leaving products empty for a first
            // load.
            if (inputStream != null) {
                // A default factory is used, which is not namespace-aware, so tag names are
                // matched as the literal text of the node name.
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = documentBuilder.parse(inputStream);
                // Only direct children of the root are scanned. A fenralix_product_list nested any
                // deeper is not seen.
                NodeList elementList = document.getDocumentElement().getChildNodes();
                // Child node lists include the whitespace text between tags, which is why every
                // level tests for ELEMENT_NODE before comparing names.
                for (int i = 0; i < elementList.getLength(); i++) {
                    if (elementList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        // Every fenralix_product_list directly under the root is walked, so two
                        // such lists add their products one after the other.
                        if (elementList.item(i).getNodeName().equals("fenralix_product_list")) {
                            NodeList categoryList = elementList.item(i).getChildNodes();
                            for (int j = 0; j < categoryList.getLength(); j++) {
                                // A theme and a page list are created for every child node, text
                                // nodes included, but only a product element gets its theme added.
                                // For example, whitespace, product, whitespace gives three loop
                                // passes and one added theme.
                                CalendarTheme productItem = new CalendarTheme();
                                ArrayList<CalendarTheme.CalendarThemePage> themePageList = new ArrayList<>();
                                themePageList.clear();
                                if (categoryList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    if (categoryList.item(j).getNodeName().equals("product")) {
                                        NodeList itemNode = categoryList.item(j).getChildNodes();
                                        // The else-if chain dispatches each element child by tag
                                        // name; unknown tags fall through and are ignored. A
                                        // repeated scalar tag overwrites the earlier value, while
                                        // img and item entries accumulate.
                                        for (int k = 0; k < itemNode.getLength(); k++) {
                                            if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                if (itemNode.item(k).getNodeName().equals("book_type")) {
                                                    itemNode.item(k).getTextContent();
                                                }
                                                else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                    if (itemNode.item(k).getNodeName().equals("version")) {
                                                        // A version that is not an integer is skipped, and
                                                        // kind keeps its default.
                                                        try {
                                                            // Integer.parseInt does not trim, so version text of
                                                            // 3 gives kind 3, but text with surrounding spaces
                                                            // or a line break throws and is only printed.
                                                            productItem.kind = Integer.parseInt(itemNode.item(k).getTextContent());
                                                        } catch (NumberFormatException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                        if (itemNode.item(k).getNodeName().equals("size")) {
                                                            // The same applies to size.
                                                            try {
                                                                // Float.parseFloat does trim surrounding whitespace,
                                                                // so size text of 1.5 with spaces around it still
                                                                // gives ratio 1.5, while a decimal comma such as 1,5
                                                                // fails.
                                                                productItem.ratio = Float.parseFloat(itemNode.item(k).getTextContent());
                                                            } catch (NumberFormatException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                            if (itemNode.item(k).getNodeName().equals("name")) {
                                                                // getTextContent returns the text of the element and
                                                                // all its descendants untrimmed, so whitespace
                                                                // inside the tag ends up in thumbFile and in the
                                                                // string fields set below.
                                                                productItem.thumbFile = itemNode.item(k).getTextContent();
                                                            }
                                                            else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                                if (itemNode.item(k).getNodeName().equals("book_content")) {
                                                                    productItem.backgroundFile = itemNode.item(k).getTextContent();
                                                                }
                                                                else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                                    if (itemNode.item(k).getNodeName().equals("book_size")) {
                                                                        productItem.colorName = itemNode.item(k).getTextContent();
                                                                    }
                                                                    else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                                        if (itemNode.item(k).getNodeName().equals("category_code")) {
                                                                            productItem.previewFile = itemNode.item(k).getTextContent();
                                                                        }
                                                                        else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                                            if (itemNode.item(k).getNodeName().equals("need_img")) {
                                                                                productItem.title = itemNode.item(k).getTextContent();
                                                                            }
                                                                            else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                                                if (itemNode.item(k).getNodeName().equals("delegate_img")) {
                                                                                    // Each img child of delegate_img becomes one layer:
                                                                                    // the book_size attribute is the key and the url
                                                                                    // attribute is the value, with DOM returning an
                                                                                    // empty string for a missing attribute.
                                                                                    NodeList nodeList = itemNode.item(k).getChildNodes();
                                                                                    for (int l = 0; l < nodeList.getLength(); l++) {
                                                                                        if (nodeList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                                            if (nodeList.item(l).getNodeName().equals("img")) {
                                                                                                Element item = (Element) nodeList.item(l);
                                                                                                CalendarTheme.CalendarThemeLayer theme = new CalendarTheme.CalendarThemeLayer();
                                                                                                theme.key = item.getAttribute("book_size");
                                                                                                theme.value = item.getAttribute("url");
                                                                                                productItem.layers.add(theme);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                else if (itemNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                                                                    // Each item element becomes one page. Its attributes
                                                                                    // map as written: type to kind, caltype to name,
                                                                                    // background_xml to thumbFile, layout_xml to
                                                                                    // fileName, grid_xml to previewFile and thumb to
                                                                                    // label. Absent attributes give empty strings.
                                                                                    if (itemNode.item(k).getNodeName().equals("item")) {
                                                                                        CalendarTheme.CalendarThemePage themePage = new CalendarTheme.CalendarThemePage();
                                                                                        Element item = (Element) itemNode.item(k);
                                                                                        themePage.kind = item.getAttribute("type");
                                                                                        themePage.name = item.getAttribute("caltype");
                                                                                        themePage.thumbFile = item.getAttribute("background_xml");
                                                                                        themePage.fileName = item.getAttribute("layout_xml");
                                                                                        themePage.previewFile = item.getAttribute("grid_xml");
                                                                                        themePage.label = item.getAttribute("thumb");
                                                                                        themePageList.add(themePage);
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
                                        // The theme's pages are replaced by this product's list,
                                        // which is empty when the product has no item children.
                                        productItem.pages = themePageList;
                                        // A product is added even if none of its children matched,
                                        // in which case it keeps all default values.
                                        products.add(productItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            // Closing happens here so the stream is released whether parsing succeeded, failed or
            // was skipped.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The category phase is independent of the product phase; it runs even if the product
        // download failed.
        try {
            inputStream = AppUtils.openUrlStream(categoryUrl);
            if (inputStream != null) {
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = documentBuilder.parse(inputStream);
                NodeList topItemList = doc.getDocumentElement().getChildNodes();
                for (int m = 0; m < topItemList.getLength(); m++) {
                    if (topItemList.item(m).getNodeType() == Node.ELEMENT_NODE) {
                        // Only category_list elements directly under the root are read, and each
                        // one found appends its categories.
                        if (topItemList.item(m).getNodeName().equals("category_list")) {
                            NodeList list = topItemList.item(m).getChildNodes();
                            for (int n = 0; n < list.getLength(); n++) {
                                if (list.item(n).getNodeType() == Node.ELEMENT_NODE) {
                                    if (list.item(n).getNodeName().equals("category")) {
                                        // A category element always yields one LayoutItem, even
                                        // one with no recognised child tags.
                                        LayoutItem layoutItem = new LayoutItem();
                                        NodeList nodeList = list.item(n).getChildNodes();
                                        for (int o = 0; o < nodeList.getLength(); o++) {
                                            Node item = nodeList.item(o);
                                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                if (item.getNodeName().equals("code")) {
                                                    // Tags map as shown: code goes to name, name to
                                                    // type, btn_on to thumb, btn_out to size and
                                                    // size to calType.
                                                    layoutItem.name = item.getTextContent();
                                                    // Every parsed code is written to the log at error
                                                    // level, so each category logs once per load.
                                                    Log.e("Parse ThemeCategory", "code = "+layoutItem.name);
                                                } else if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                    if (item.getNodeName().equals("name")) {
                                                        layoutItem.type = item.getTextContent();
                                                    } else if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                        if (item.getNodeName().equals("btn_on")) {
                                                            layoutItem.thumb = item.getTextContent();
                                                        } else if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                            if (item.getNodeName().equals("btn_out")) {
                                                                layoutItem.size = item.getTextContent();
                                                            } else if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                                if (item.getNodeName().equals("size")) {
                                                                    layoutItem.calType = item.getTextContent();
                                                                } else if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                                    if (item.getNodeName().equals("sort")) {
                                                                        // The parsed value is not stored; a sort value that
                                                                        // is not a number is skipped.
                                                                        try {
                                                                            Integer.parseInt(item.getTextContent());
                                                                        } catch (NumberFormatException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Categories are added in document order, across every
                                        // category_list in turn.
                                        themeCategories.add(layoutItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            // Same cleanup as the product phase, so a failed category parse still closes its
            // stream.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // The start-setting phase runs last and only writes into the existing startSetting object.
        try {
            inputStream = AppUtils.openUrlStream(startSettingUrl);
            if (inputStream != null) {
                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = documentBuilder.parse(inputStream);
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                for (int v = 0; v < nodeList.getLength(); v++) {
                    if (nodeList.item(v).getNodeType() == Node.ELEMENT_NODE) {
                        // With several start_calendar elements the last one's text wins; nested
                        // text is included because getTextContent is used.
                        if (nodeList.item(v).getNodeName().equals("start_calendar")) {
                            startSetting.name = nodeList.item(v).getTextContent();
                        }
                    }
                    // This test is separate from the one above rather than an else branch, but
                    // since the two names differ a node matches at most one of them.
                    if (nodeList.item(v).getNodeType() == Node.ELEMENT_NODE) {
                        if (nodeList.item(v).getNodeName().equals("calendar_list")) {
                            NodeList list = nodeList.item(v).getChildNodes();
                            // Items are cleared at each calendar_list, so with two lists holding
                            // two and three calendars only the three from the second list remain.
                            startSetting.items.clear();
                            for (int w = 0; w < list.getLength(); w++) {
                                if (list.item(w).getNodeType() == Node.ELEMENT_NODE) {
                                    if (list.item(w).getNodeName().equals("calendar")) {
                                        NodeList nodeList1 = list.item(w).getChildNodes();
                                        // Each calendar element adds one CalendarTitle, even one
                                        // with no start_year_month. Such a title keeps name at
                                        // its default.
                                        CalendarTitle title = new CalendarTitle();
                                        for (int x = 0; x < nodeList1.getLength(); x++) {
                                            Node item = nodeList1.item(x);
                                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                // If a calendar has more than one start_year_month,
                                                // the last one overwrites the earlier text.
                                                if (item.getNodeName().equals("start_year_month")) {
                                                    // start_year_month text is stored as-is in name,
                                                    // with no parsing or validation.
                                                    title.name = item.getTextContent();
                                                }
                                                else if (item.getNodeType() == Node.ELEMENT_NODE) {
                                                    if (item.getNodeName().equals("cover_year")) {
                                                        item.getTextContent();
                                                    }
                                                }
                                            }
                                        }
                                        // Titles are added in the order their calendar elements
                                        // appear in the list.
                                        startSetting.items.add(title);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            // Same cleanup again; a missing stream leaves startSetting with its defaults and any
            // earlier items untouched.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
