/*
 * Downloads two XML documents when constructed and turns them into public in-memory lists for the
 * calendar screens. The constructor sets the two source addresses and then calls loadConfig. That
 * method reads the configuration document first and the category document second, each through a
 * DOM parse of the stream that AppUtils.openUrlStream returns. The first pass fills
 * calendarConfig, bookConfigs and products, and the second fills categories. Callers read these
 * public fields directly, so all results are in place once the constructor returns, and a section
 * whose download or parse fails is left as it was.
 */
package app.calendar;

import android.content.Context;
import android.util.Log;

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

import app.calendar.ui.CalendarDraft;
import app.calendar.ui.CalendarTitle;
import app.calendar.ui.LayoutItem;
import app.render.AppUtils;
import fenralix.app.newcalendar.CalendarTheme;
import fenralix.app.newcalendar.CalendarTheme.CalendarThemePage;

public class CalendarLoader {

    /**
     * Address of the configuration document read in the first half of loadConfig; it is public, so
     * a caller can change it before calling loadConfig again.
     */
    public String configUrl;
    /**
     * Address of the category document read in the second half of loadConfig; loadConfig reads it
     * only after the configuration pass has finished or failed.
     */
    public String categoryUrl;

    /**
     * Holds one CalendarTheme per product element of the product-list section; loadConfig never
     * clears it, so each further call appends to what earlier calls added.
     */
    public ArrayList<CalendarTheme> products = new ArrayList<CalendarTheme>();
    /**
     * Filled from category elements of the second document; like products, it is only appended to
     * and never cleared.
     */
    public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
    /**
     * Rebuilt from book elements: it is cleared only when a book_config element is met, so a
     * document without that element keeps the previous contents.
     */
    public ArrayList<BackgroundItem> bookConfigs = new ArrayList<BackgroundItem>();
    /**
     * Holds the start_calendar text as its name plus one entry per calendar element; its items are
     * cleared and refilled only when calendar_list appears, and its name is overwritten only when
     * start_calendar is present.
     */
    public CalendarDraft calendarConfig = new CalendarDraft();

    /**
     * Sets both addresses before calling loadConfig, because loadConfig reads them. Both network
     * reads therefore run on whatever thread constructs this object and finish before the
     * constructor returns.
     */
    public CalendarLoader(Context context) {
        AppUtils.getServerUrl(context);
        configUrl = "https://calendar.example/download/calendar_s9/config.asp";
        AppUtils.getServerUrl(context);
        categoryUrl = "https://calendar.example/download/calendar_s9/category.asp";

        loadConfig();
    }


    /**
     * Runs two independent passes, and each one opens a stream, parses it fully into a DOM, walks
     * only the direct children of the root and then closes the stream. Each pass catches
     * IOException, ParserConfigurationException and SAXException on its own, so a failed
     * configuration download does not stop the category pass. Because builder.parse finishes
     * before any list is touched, a malformed document adds nothing from that pass.
     */
    public void loadConfig() {

        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        Document dom = null;
        InputStream is = null;

        try {
            is = AppUtils.openUrlStream(configUrl);

            // A null stream skips the whole configuration pass, which leaves every field filled by
            // it unchanged.
            if (is != null) {
                factory = DocumentBuilderFactory.newInstance();
                builder = factory.newDocumentBuilder();
                dom = builder.parse(is);
                Element root = dom.getDocumentElement();
                // Each branch tests both the node type and the tag name, so whitespace text and
                // comment nodes between elements fall through every branch without effect.
                NodeList items = root.getChildNodes();
                for (int i = 0; i < items.getLength(); i++) {
                    if (items.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            items.item(i).getNodeName().equals("start_calendar")) {
                        calendarConfig.name = items.item(i).getTextContent();
                    } else if (items.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            items.item(i).getNodeName().equals("update_version")) {
                        try {
                            Integer.parseInt(items.item(i).getTextContent());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (items.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            items.item(i).getNodeName().equals("calendar_list")) {
                        // Clearing here, rather than at the start of the method, replaces the list
                        // only when the new document actually carries a calendar_list.
                        NodeList products = items.item(i).getChildNodes();
                        calendarConfig.items.clear();
                        for (int k = 0; k < products.getLength(); k++) {
                            if (products.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                    products.item(k).getNodeName().equals("calendar")) {
                                NodeList product = products.item(k).getChildNodes();
                                // A CalendarTitle is added for every calendar element, even one
                                // with no start_year_month child; in that case its name keeps the
                                // value the new object started with.
                                CalendarTitle item = new CalendarTitle();
                                for (int j = 0; j < product.getLength(); j++) {
                                    Node n = product.item(j);
                                    if (n.getNodeType() == Node.ELEMENT_NODE &&
                                            n.getNodeName().equals("start_year_month")) {
                                        item.name = n.getTextContent();
                                    } else if (n.getNodeType() == Node.ELEMENT_NODE &&
                                            n.getNodeName().equals("cover_year")) {
                                        n.getTextContent();
                                    }
                                }
                                calendarConfig.items.add(item);
                            }
                        }
                    } else if (items.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            items.item(i).getNodeName().equals("book_config")) {
                        NodeList products = items.item(i).getChildNodes();
                        bookConfigs.clear();
                        for (int k = 0; k < products.getLength(); k++) {
                            if (products.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                    products.item(k).getNodeName().equals("book")) {
                                // The cast holds because the branch already checked for
                                // ELEMENT_NODE. Every field comes from an attribute of the book
                                // element, not from child elements, and is kept as the raw string,
                                // so prices and the min, max and inc values are not converted to
                                // numbers here.
                                Element config = (Element) products.item(k);
                                BackgroundItem item = new BackgroundItem();
                                item.size = config.getAttribute("size");
                                item.name = config.getAttribute("name");
                                config.getAttribute("cover");
                                item.sellingPrice = config.getAttribute("selling_price");
                                item.discountPrice = config.getAttribute("discount_price");
                                item.pagePrice = config.getAttribute("page_price");
                                item.min = config.getAttribute("min");
                                item.max = config.getAttribute("max");
                                item.inc = config.getAttribute("inc");
                                item.display = config.getAttribute("display");
                                item.pageFormation = config.getAttribute("page_formation");
                                item.type = config.getAttribute("type");
                                item.barcode = config.getAttribute("barcode");
                                bookConfigs.add(item);
                            }
                        }
                    } else if (items.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            items.item(i).getNodeName().equals("fenralix_product_list")) {
                        NodeList products = items.item(i).getChildNodes();
                        // A fresh CalendarTheme and page list are made for every child node, but
                        // only those built from a product element reach products; the ones made
                        // for text nodes between products are dropped.
                        for (int k = 0; k < products.getLength(); k++) {
                            CalendarTheme item = new CalendarTheme();
                            ArrayList<CalendarThemePage> pages = new ArrayList<CalendarThemePage>();
                            pages.clear();
                            if (products.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                    products.item(k).getNodeName().equals("product")) {
                                NodeList product = products.item(k).getChildNodes();
                                for (int j = 0; j < product.getLength(); j++) {
                                    if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("book_type")) {
                                        product.item(j).getTextContent();

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("version")) {
                                        // The version element's text becomes kind: text 3 gives
                                        // kind 3, while text such as 3a throws
                                        // NumberFormatException, which is printed and leaves kind
                                        // as the new CalendarTheme set it.
                                        String bookCode = product.item(j).getTextContent();
                                        try {
                                            item.kind = Integer.parseInt(bookCode);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("size")) {
                                        // The size element's text becomes ratio, so text 1.5 gives
                                        // 1.5f; unparsable text is printed, and ratio keeps its
                                        // starting value.
                                        String version = product.item(j).getTextContent();
                                        try {
                                            item.ratio = Float.parseFloat(version);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("name")) {
                                        // Several child elements feed fields with other names, all
                                        // as raw text: name goes to thumbFile, book_content to
                                        // backgroundFile, book_size to colorName, category_code to
                                        // previewFile and need_img to title. A repeated element
                                        // overwrites the earlier value, so the last one wins.
                                        String priority = product.item(j).getTextContent();
                                        item.thumbFile = priority;

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("book_content")) {
                                        String kindCode = product.item(j).getTextContent();
                                        item.backgroundFile = kindCode;

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("book_size")) {
                                        String sizeCode = product.item(j).getTextContent();
                                        item.colorName = sizeCode;

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("category_code")) {
                                        String bcode = product.item(j).getTextContent();
                                        item.previewFile = bcode;

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("need_img")) {
                                        String nodeName = product.item(j).getTextContent();
                                        item.title = nodeName;

                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("delegate_img")) {
                                        // Each img child of delegate_img becomes one layer pairing
                                        // its book_size attribute with its url attribute, appended
                                        // in document order; several delegate_img elements all add
                                        // to the same layers list.
                                        NodeList m = product.item(j).getChildNodes();

                                        for (int c = 0; c < m.getLength(); c++) {
                                            if (m.item(c).getNodeType() == Node.ELEMENT_NODE &&
                                                    m.item(c).getNodeName().equals("img")) {
                                                Element img = (Element) m.item(c);
                                                CalendarTheme.CalendarThemeLayer thumb = new CalendarTheme.CalendarThemeLayer();
                                                thumb.key = img.getAttribute("book_size");
                                                thumb.value = img.getAttribute("url");
                                                item.layers.add(thumb);
                                            }
                                        }
                                    } else if (product.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                            product.item(j).getNodeName().equals("item")) {
                                        // Each item element becomes one page built from its
                                        // attributes and is appended to pages, so the theme's page
                                        // order follows the order of item elements in the
                                        // document.
                                        CalendarThemePage page = new CalendarThemePage();
                                        Element img = (Element) product.item(j);
                                        page.kind = img.getAttribute("type");
                                        page.name = img.getAttribute("caltype");
                                        page.thumbFile = img.getAttribute("background_xml");
                                        page.fileName = img.getAttribute("layout_xml");
                                        page.previewFile = img.getAttribute("grid_xml");
                                        page.label = img.getAttribute("thumb");
                                        pages.add(page);
                                    }
                                }
                                // The page list is attached only after all children are read, and
                                // it replaces whatever pages the new CalendarTheme started with.
                                item.pages = pages;
                                this.products.add(item);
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
        }

        // Because this close sits after the catch blocks, it runs both when parsing succeeded and
        // when one of the caught exceptions was handled.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The second pass reuses the same local variables and starts even when the first pass
        // failed, because each pass has its own try block.
        try {
            is = AppUtils.openUrlStream(categoryUrl);

            if (is != null) {
                factory = DocumentBuilderFactory.newInstance();
                builder = factory.newDocumentBuilder();
                dom = builder.parse(is);
                Element root = dom.getDocumentElement();
                NodeList items = root.getChildNodes();
                for (int i = 0; i < items.getLength(); i++) {
                    if (items.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            items.item(i).getNodeName().equals("category_list")) {
                        // Unlike calendar_list and book_config, nothing is cleared here, so a
                        // second loadConfig call appends another full set of categories.
                        NodeList products = items.item(i).getChildNodes();
                        for (int k = 0; k < products.getLength(); k++) {
                            if (products.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                    products.item(k).getNodeName().equals("category")) {
                                // Each category element yields one LayoutItem whose fields come
                                // from child elements under other names: code goes to name, name
                                // to type, btn_on to thumb, btn_out to size and size to calType.
                                LayoutItem category = new LayoutItem();
                                NodeList child = products.item(k).getChildNodes();
                                for (int w = 0; w < child.getLength(); w++) {
                                    if (child.item(w).getNodeType() == Node.ELEMENT_NODE &&
                                            child.item(w).getNodeName().equals("code")) {
                                        category.name = child.item(w).getTextContent();
                                        // Every category code is written to the error log under
                                        // this tag as it is parsed.
                                        Log.e("Parse ThemeCategory", "code = " + category.name);
                                    } else if (child.item(w).getNodeType() == Node.ELEMENT_NODE &&
                                            child.item(w).getNodeName().equals("name")) {
                                        category.type = child.item(w).getTextContent();
                                    } else if (child.item(w).getNodeType() == Node.ELEMENT_NODE &&
                                            child.item(w).getNodeName().equals("sort")) {
                                        try {
                                            Integer.parseInt(child.item(w).getTextContent());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (child.item(w).getNodeType() == Node.ELEMENT_NODE &&
                                            child.item(w).getNodeName().equals("btn_on")) {
                                        category.thumb = child.item(w).getTextContent();
                                    } else if (child.item(w).getNodeType() == Node.ELEMENT_NODE &&
                                            child.item(w).getNodeName().equals("btn_out")) {
                                        category.size = child.item(w).getTextContent();
                                    } else if (child.item(w).getNodeType() == Node.ELEMENT_NODE &&
                                            child.item(w).getNodeName().equals("size")) {
                                        category.calType = child.item(w).getTextContent();
                                    }
                                }
                                // The LayoutItem is added even when none of the known child
                                // elements appeared, in which case all its fields keep their
                                // starting values.
                                categories.add(category);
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
        }
        // Closes the category stream under the same rule as the first pass, after success or after
        // a caught exception.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
