/*
 * Downloads three XML documents in turn, a product configuration, a category list and an event
 * list, and parses each with a DOM parser into the loader's public lists and objects. The
 * constructor sets the three URLs and calls load() directly, so the fields are filled before the
 * constructor returns. Each step has its own try/finally, so an I/O or parser failure in one step
 * is printed and the next step still runs, and the stream is closed whenever it was opened.
 * Results only pile up in the lists, and only the cover crop list is ever cleared.
 */
package fenralix.app.galrilio;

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

import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageItem;
import app.model.ContentInfo;
import app.render.AppUtils;
import app.render.PageRenderer;

/**
 * 설정, 카테고리, 이벤트 XML 을 내려받아 파싱한다.
 */
public class BookCatalogLoader {

    /**
     * Paper-size selector passed to PageRenderer.getPaperSizeName2 while products are parsed, so
     * it must be set before load() runs.
     */
    public int type;
    public String configUrl;
    public String categoryUrl;
    public String eventUrl;

    /**
     * Subset of books whose book_size text contains the paper-size name for type, in the same
     * order as books.
     */
    public ArrayList<BookData> filteredBooks = new ArrayList<>();
    /**
     * Every parsed product, whether or not it matches the paper size.
     */
    public ArrayList<BookData> books = new ArrayList<>();
    /**
     * One entry per cover_range element, each holding its range_info offsets.
     */
    public ArrayList<BookElement> coverRanges = new ArrayList<>();
    /**
     * Holds the entries of only the last cover_crop element seen, because that branch clears the
     * list before filling it.
     */
    public ArrayList<PageItem> coverCrops = new ArrayList<>();
    /**
     * Receives the leather cover version and one group per cover_info element.
     */
    public DesignCatalog leatherCover = new DesignCatalog();
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * Filled from the first event whose book_type contains HB, and otherwise left as constructed.
     */
    public ContentInfo hbEvent = new ContentInfo();

    /**
     * type is assigned before load() is called at the end, because product filtering reads it. Any
     * unchecked exception from load(), such as a NumberFormatException from a malformed number,
     * leaves the constructor.
     */
    public BookCatalogLoader(Context context, int type) {
        this.type = type;

        AppUtils.getServerUrl(context);
        configUrl = "https://app100.photobook.example/download/galrilio_v2/galrilio_config.asp";

        AppUtils.getServerUrl(context);
        categoryUrl = "https://app100.photobook.example/download/galrilio_v2/category.asp";

        AppUtils.getServerUrl(context);
        eventUrl = "https://app100.photobook.example//service/app_product_event.xml";

        // All three downloads and parses run on the calling thread before the constructor returns.
        load();
    }

    /**
     * Calling load() again appends to books, filteredBooks, coverRanges, categories and
     * leatherCover.groups, so repeated calls duplicate entries. coverCrops is replaced on each
     * cover_crop element, and hbEvent is only overwritten when a matching event is found.
     */
    public void load() {
        // Declared outside the try so the finally block can close it. The same variable is reset
        // and reused by the two later steps.
        InputStream is = null;
        try {
            is = AppUtils.openUrlStream(configUrl);
            // A null stream skips this step without any message and leaves the fields as they
            // were.
            if (is != null) {
                Document doc;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                Element docElement = doc.getDocumentElement();

                NodeList rootNode = docElement.getChildNodes();
                for (int i = 0; i < rootNode.getLength(); i++) {
                    // Only element children named galrilio_product_list are searched. Text and
                    // whitespace nodes are skipped by the node type check.
                    if (rootNode.item(i).getNodeType() == Node.ELEMENT_NODE && rootNode.item(i).getNodeName().equals("galrilio_product_list")) {
                        // Children of the product list are dispatched by name to cover_range,
                        // cover_crop, leather_cover or product, and any other element is ignored.
                        NodeList sub = rootNode.item(i).getChildNodes();
                        for (int j = 0; j < sub.getLength(); j++) {
                            // bc and eo are built for every child node, but they are only stored
                            // when the child is a cover_range.
                            BookElement bc = new BookElement();
                            ArrayList<BookElement.ElementOffset> eo = new ArrayList<BookElement.ElementOffset>();
                            eo.clear();

                            if(sub.item(j).getNodeType() == Node.ELEMENT_NODE && sub.item(j).getNodeName().equals("cover_range")) {
                                final Element coverElement = (Element) sub.item(j);
                                // The id attribute goes into kind and the type attribute into
                                // label.
                                bc.kind = coverElement.getAttribute("id");
                                bc.label = coverElement.getAttribute("type");
                                NodeList coverRangeList = sub.item(j).getChildNodes();
                                for (int k = 0; k < coverRangeList.getLength(); k++) {
                                    if (coverRangeList.item(k).getNodeType() == Node.ELEMENT_NODE && coverRangeList.item(k).getNodeName().equals("range_info")) {
                                        // One offset per range_info element, kept in document
                                        // order.
                                        BookElement.ElementOffset po = new BookElement.ElementOffset();

                                        final Element crElement = (Element) coverRangeList.item(k);
                                        // getAttribute returns an empty string for a missing
                                        // attribute, and Integer.valueOf("") throws a
                                        // NumberFormatException. The catches below do not handle
                                        // it, so it leaves load(), though the finally block still
                                        // closes the stream.
                                        po.index = Integer.valueOf(crElement.getAttribute("range"));
                                        po.offsetX = Float.valueOf(crElement.getAttribute("width"));
                                        po.offsetY = Float.valueOf(crElement.getAttribute("height"));
                                        // Without an img attribute, tag keeps whatever value
                                        // ElementOffset starts with.
                                        if(crElement.hasAttribute("img"))
                                            po.tag = crElement.getAttribute("img");

                                        eo.add(po);
                                    }
                                }
                                // A cover_range with no range_info children is still added, with
                                // an empty offset list.
                                bc.points = eo;
                                coverRanges.add(bc);
                            }
                            else if (sub.item(j).getNodeType() == Node.ELEMENT_NODE && sub.item(j).getNodeName().equals("cover_crop")) {
                                // With two cover_crop elements holding three and two
                                // cover_crop_info entries, coverCrops ends with only the two from
                                // the second.
                                coverCrops.clear();

                                NodeList coverCropNode = sub.item(j).getChildNodes();
                                for (int c = 0; c < coverCropNode.getLength(); c++) {
                                    if (coverCropNode.item(c).getNodeType() == Node.ELEMENT_NODE && coverCropNode.item(c).getNodeName().equals("cover_crop_info")) {
                                        PageItem pageItem = new PageItem();

                                        final Element indiCropElement = (Element) coverCropNode.item(c);
                                        // The id attribute becomes the path, left is stored as
                                        // width and top as height.
                                        pageItem.path = indiCropElement.getAttribute("id");
                                        pageItem.width = Integer.valueOf(indiCropElement.getAttribute("left"));
                                        Integer.valueOf(indiCropElement.getAttribute("right"));
                                        pageItem.height = Integer.valueOf(indiCropElement.getAttribute("top"));
                                        Integer.valueOf(indiCropElement.getAttribute("bottom"));

                                        coverCrops.add(pageItem);
                                    }
                                }
                            }
                            else if (sub.item(j).getNodeType() == Node.ELEMENT_NODE && sub.item(j).getNodeName().equals("leather_cover")) {
                                NodeList coverNode = sub.item(j).getChildNodes();

                                for (int c = 0; c < coverNode.getLength(); c++) {
                                    // Only element children are examined. A version element is
                                    // handled first and skips the cover_info test by continuing.
                                    if (coverNode.item(c).getNodeType() == Node.ELEMENT_NODE) {
                                        if (coverNode.item(c).getNodeName().equals("version")) {
                                            // getTextContent includes surrounding whitespace, so a
                                            // value such as " 3 " makes Integer.valueOf throw. The
                                            // version text must be bare digits, and a later
                                            // version element overwrites an earlier one.
                                            leatherCover.version = Integer.valueOf(coverNode.item(c).getTextContent());
                                            continue;
                                        }

                                        if (coverNode.item(c).getNodeType() == Node.ELEMENT_NODE && coverNode.item(c).getNodeName().equals("cover_info")) {
                                            final DesignCatalog.DesignGroup designGroup = new DesignCatalog.DesignGroup();
                                            final Element grouployElement = (Element) coverNode.item(c);

                                            // The name attribute becomes groupId and the code
                                            // attribute becomes groupName.
                                            designGroup.groupId = grouployElement.getAttribute("name");
                                            designGroup.groupName = grouployElement.getAttribute("code");
                                            // Checked explicitly because getAttribute would
                                            // otherwise give an empty string. A missing compose
                                            // attribute falls back to black.
                                            if (grouployElement.hasAttribute("compose"))
                                                designGroup.thumbnailName = grouployElement.getAttribute("compose");
                                            else
                                                designGroup.thumbnailName = "black";
                                            designGroup.backgroundFile = grouployElement.getAttribute("btn_on");
                                            designGroup.layoutFile = grouployElement.getAttribute("btn_off");

                                            NodeList coverLayNode = coverNode.item(c).getChildNodes();
                                            for (int cl = 0; cl < coverLayNode.getLength(); cl++) {
                                                if (coverLayNode.item(cl).getNodeType() == Node.ELEMENT_NODE && coverLayNode.item(cl).getNodeName().equals("size_info")) {
                                                    final DesignCatalog.DesignImageInfo imageInfo = new DesignCatalog.DesignImageInfo();

                                                    final Element imageElement = (Element) coverLayNode.item(cl);
                                                    imageInfo.imageId = imageElement.getAttribute("size");
                                                    imageElement.getAttribute("type");
                                                    imageInfo.fileName = imageElement.getAttribute("thumb");
                                                    imageInfo.title = imageElement.getAttribute("xml");
                                                    imageInfo.url = imageElement.getAttribute("xml_thumb");
                                                    designGroup.images.add(imageInfo);
                                                }
                                            }
                                            // The group is added only after all its size_info
                                            // images are collected, so groups keep document order.
                                            leatherCover.groups.add(designGroup);
                                        }
                                    }
                                }
                            }
                            else if(sub.item(j).getNodeType() == Node.ELEMENT_NODE && sub.item(j).getNodeName().equals("product")) {
                                // A fresh BookData and attribute list per product element, so
                                // products never share state.
                                final BookData catalogItem = new BookData();
                                ArrayList<BookData.BookAttribute> coverAttrs = new ArrayList<>();
                                coverAttrs.clear();

                                NodeList pdtNode = sub.item(j).getChildNodes();
                                // The if-continue chain means each child matches at most one name.
                                // The remaining tests are skipped once one matches, and unknown
                                // names fall through doing nothing.
                                for (int k = 0; k < pdtNode.getLength(); k++) {
                                    if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("delegate_img")) {
                                            final Element imageElement = (Element) pdtNode.item(k);

                                            // Both values are read from one delegate_img element.
                                            // If it appears more than once, the last one wins.
                                            catalogItem.sizeLabel = imageElement.getAttribute("hard_cover_img");
                                            catalogItem.commentText = imageElement.getAttribute("soft_cover_img");

                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("book_type")) {
                                            String bookType = pdtNode.item(k).getTextContent();
                                            catalogItem.version = bookType;

                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("book_form")) {
                                            String bookForm = pdtNode.item(k).getTextContent();
                                            catalogItem.folder = bookForm;

                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("book_size")) {
                                            String bookSize = pdtNode.item(k).getTextContent();
                                            catalogItem.thumbnail = bookSize;
                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("version")) {
                                            String bookPageCount = pdtNode.item(k).getTextContent();
                                            // Integer.parseInt does not trim, so whitespace around
                                            // the version text throws a NumberFormatException that
                                            // is not caught here.
                                            catalogItem.pageCount = Integer.parseInt(bookPageCount);
                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("size")) {
                                            String bookSize = pdtNode.item(k).getTextContent();
                                            // Float.parseFloat trims leading and trailing
                                            // whitespace, so the size text tolerates spacing that
                                            // the version text does not.
                                            catalogItem.scale = Float.parseFloat(bookSize);
                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("name")) {
                                            String bookFontFace = pdtNode.item(k).getTextContent();
                                            catalogItem.fontFace = bookFontFace;
                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("book_content")) {
                                            String bookFontColor = pdtNode.item(k).getTextContent();
                                            catalogItem.fontStyle = bookFontColor;
                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("category_code")) {
                                            String bookFontColor = pdtNode.item(k).getTextContent();
                                            catalogItem.fontColorName = bookFontColor;
                                            continue;
                                        }

                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("need_img")) {
                                            String coverImage = pdtNode.item(k).getTextContent();
                                            catalogItem.backgroundFile = coverImage;
                                            continue;
                                        }

                                        // Each item element becomes one BookAttribute, appended in
                                        // document order.
                                        if (pdtNode.item(k).getNodeType() == Node.ELEMENT_NODE && pdtNode.item(k).getNodeName().equals("item")) {
                                            BookData.BookAttribute bookAttr = new BookData.BookAttribute();
                                            final Element attrElement = (Element) pdtNode.item(k);
                                            bookAttr.attrType = attrElement.getAttribute("type");
                                            bookAttr.attrValue = attrElement.getAttribute("size");

                                            // cover 항목은 크기를 '_' 로 이어 붙여 둔다
                                            if (bookAttr.attrType.equals("cover")) {
                                                // frontImage collects cover sizes joined by
                                                // underscores. Items of type cover with sizes 20x20
                                                // and then 25x25 give 20x20_25x25, and the first one
                                                // adds no leading underscore. This relies on
                                                // frontImage being non-null before the first cover
                                                // item.
                                                catalogItem.frontImage = catalogItem.frontImage.equals("") ? bookAttr.attrValue : catalogItem.frontImage + "_" + bookAttr.attrValue;
                                            }

                                            bookAttr.attrText = attrElement.getAttribute("sort");
                                            bookAttr.attrKey = attrElement.getAttribute("background_xml");
                                            bookAttr.attrName = attrElement.getAttribute("layout_xml");
                                            bookAttr.attrLabel = attrElement.getAttribute("deco_xml");
                                            bookAttr.attrImage = attrElement.getAttribute("thumb");

                                            coverAttrs.add(bookAttr);
                                        }
                                    }
                                }

                                // Assigned even when empty, so a product with no item children
                                // gets an empty list.
                                catalogItem.coverItems = coverAttrs;
                                // Every product goes into books, while filteredBooks gets it only
                                // when the size check passes.
                                books.add(catalogItem);
                                String cutSizeCode = catalogItem.thumbnail;
                                // The check is a substring test, not equality. Any book_size text
                                // containing the paper-size name for type matches, including
                                // longer codes that merely embed it.
                                if(cutSizeCode.contains(PageRenderer.getPaperSizeName2(type)))
                                    filteredBooks.add(catalogItem);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The step stops at the failure. Entries already added before it stay in the lists,
            // and the category step still runs.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, so the configuration stream is released
            // before the next download opens another one.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 카테고리 로딩
        is = null;
        // The category step runs whether or not the configuration step succeeded, and uses the
        // same open, parse and close pattern.
        try {
            is = AppUtils.openUrlStream(categoryUrl);
            if (is != null) {
                Document doc;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                Element docElement = doc.getDocumentElement();

                NodeList rootNode = docElement.getChildNodes();
                for(int i = 0; i < rootNode.getLength(); i++)
                {
                    // The root may hold category_list and category_url elements, and both are
                    // scanned.
                    if (rootNode.item(i).getNodeType() == Node.ELEMENT_NODE && rootNode.item(i).getNodeName().equals("category_list")) {
                        NodeList cates = rootNode.item(i).getChildNodes();
                        for (int j = 0; j < cates.getLength(); j++) {
                            if(cates.item(j).getNodeType() == Node.ELEMENT_NODE && cates.item(j).getNodeName().equals("category")) {
                                // One BookInfo per category element. It is added even when some
                                // child elements are missing, leaving those fields at their
                                // defaults.
                                BookInfo mi = new BookInfo();
                                NodeList obj = cates.item(j).getChildNodes();
                                for (int k = 0; k < obj.getLength(); k++) {
                                    // Mapping is code to id, name to title, btn_on to author and
                                    // btn_out to subtitle. Because this is an else-if chain, each
                                    // child sets at most one field.
                                    if (obj.item(k).getNodeType() == Node.ELEMENT_NODE && obj.item(k).getNodeName().equals("code")) {
                                        mi.id = obj.item(k).getTextContent() ;
                                        // Logs at error level for every parsed category code, not
                                        // only on failure.
                                        Log.e("Parse ThemeCategory", "code = " + mi.id);
                                    }
                                    else if (obj.item(k).getNodeType() == Node.ELEMENT_NODE && obj.item(k).getNodeName().equals("name")) {
                                        mi.title = obj.item(k).getTextContent() ;
                                    }
                                    else if (obj.item(k).getNodeType() == Node.ELEMENT_NODE && obj.item(k).getNodeName().equals("sort")) {
                                        Integer.parseInt(obj.item(k).getTextContent()) ;
                                    }
                                    else if (obj.item(k).getNodeType() == Node.ELEMENT_NODE && obj.item(k).getNodeName().equals("btn_on")) {
                                        mi.author = obj.item(k).getTextContent();
                                    }
                                    else if (obj.item(k).getNodeType() == Node.ELEMENT_NODE && obj.item(k).getNodeName().equals("btn_out")) {
                                        mi.subtitle = obj.item(k).getTextContent();
                                    }
                                }

                                // Categories keep the order in which they appear in the document.
                                categories.add(mi);
                            }
                        }
                    }
                    else if (rootNode.item(i).getNodeType() == Node.ELEMENT_NODE && rootNode.item(i).getNodeName().equals("category_url")) {
                        NodeList subCadUrl = rootNode.item(i).getChildNodes();
                        for(int j = 0; j < subCadUrl.getLength(); j++) {
                            if (subCadUrl.item(j).getNodeType() == Node.ELEMENT_NODE && subCadUrl.item(j).getNodeName().equals("link")) {
                                subCadUrl.item(j).getTextContent();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failure here ends only the category step. The event step below still runs.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // ContentInfo 에 HB 이벤트를 등록 한다.
        is = null;
        // The event step runs regardless of the outcome of the two earlier steps.
        try {
            is = AppUtils.openUrlStream(eventUrl);
            if (is != null) {
                Document doc;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                Element docElement = doc.getDocumentElement();

                NodeList rootNode = docElement.getChildNodes();
                for(int i = 0; i < rootNode.getLength(); i++)
                {
                    // Events are examined in document order, and only direct children of the root
                    // named event are considered.
                    if (rootNode.item(i).getNodeType() == Node.ELEMENT_NODE && rootNode.item(i).getNodeName().equals("event")) {
                        final Element eventElement = (Element) rootNode.item(i);
                        String bookType = eventElement.getAttribute("book_type");
                        // Matches any book_type containing HB as a substring. The whole attribute
                        // value, not just HB, is stored in bookId.
                        if(bookType.contains("HB")) {
                            hbEvent.bookId = eventElement.getAttribute("book_type");
                            hbEvent.bookName = eventElement.getAttribute("start_date");
                            hbEvent.coverPath = eventElement.getAttribute("end_date");
                            // A missing or non-numeric width or height attribute throws a
                            // NumberFormatException here. The fields assigned just above are then
                            // already overwritten, leaving hbEvent partly updated.
                            hbEvent.pageCount = Integer.parseInt(eventElement.getAttribute("width"));
                            hbEvent.sortOrder = Integer.parseInt(eventElement.getAttribute("height"));

                            NodeList eventProdNode = rootNode.item(i).getChildNodes();
                            for(int j = 0; j < eventProdNode.getLength(); j++) {
                                // Only the first product child supplies img and click, and the
                                // break ignores any further product elements.
                                if(eventProdNode.item(j).getNodeType() == Node.ELEMENT_NODE && eventProdNode.item(j).getNodeName().equals("product")) {
                                    final Element productElement = (Element) eventProdNode.item(j);
                                    hbEvent.language = productElement.getAttribute("img");
                                    hbEvent.publisher = productElement.getAttribute("click");
                                    break;
                                }
                            }

                            // Stops after the first HB event, so later matching events never
                            // replace it.
                            break;
                        }
                    }

                }
            }
        } catch (IOException e) {
            // A failed download or parse is printed, and hbEvent keeps whatever values it already
            // had.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            // Closes the event stream on both paths, the last resource load() opens.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
