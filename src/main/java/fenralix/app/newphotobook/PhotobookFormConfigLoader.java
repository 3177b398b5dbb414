/*
 * load() fetches two XML documents in turn. The book configuration yields bookConfigs (every book
 * with its paper list), coverRanges and products, and the last two are filtered by the layout name
 * of formType. The category document yields themeCategories. The constructor sets the URLs before
 * load() runs, and each phase opens, parses and closes its own stream before the next begins.
 * Nothing is sorted, so every list keeps document order.
 */
package fenralix.app.newphotobook;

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

import app.model.ProductOption;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.PageRenderer;

/**
 * Loads the photobook product setup from two remote XML documents and keeps the results in public
 * lists. The lists are filled only by load(), which the constructor calls, so they are complete
 * once construction returns.
 */
public class PhotobookFormConfigLoader {

    /**
     * Holds only product elements whose book_form text equals the layout name of formType.
     */
    public ArrayList<BookData> products = new ArrayList<>();
    /**
     * Holds only cover_range elements whose type attribute matches that same layout name.
     */
    public ArrayList<BookElement> coverRanges = new ArrayList<>();
    public int formType;
    /**
     * Unlike the two lists above, this list is not filtered by formType, so every book element in
     * the document is kept.
     */
    public ArrayList<BookSpec> bookConfigs = new ArrayList<>();
    /**
     * Every category element is kept, with no filtering by formType.
     */
    public ArrayList<BookInfo> themeCategories = new ArrayList<>();

    /**
     * Both URLs are set by the constructor before load() runs, and load() reads them again on
     * every call.
     */
    public String bookConfigUrl;
    public String categoryUrl;


    /**
     * formType selects which layout's cover ranges and products are kept.
     * PageRenderer.getLayoutName(formType) is matched against the cover_range "type" attribute and
     * the product "book_form" text.
     */
    public PhotobookFormConfigLoader(Context context, int formType) {
        // Stored before load() runs, because both layout filters read it.
        this.formType = formType;

        AppUtils.getServerUrl(context);
        bookConfigUrl = "https://app.photo-print.example//download/photobook_s8/book_config.asp";
        AppUtils.getServerUrl(context);
        categoryUrl = "https://app.photo-print.example//download/photobook_s8/category.asp";
        // The network reads and XML parsing run inside the constructor, so it does not return
        // until both documents have been fetched and read.
        load();
    }

    /**
     * load() only appends to the lists and never clears them. Calling it again on the same
     * instance adds a second copy of every entry. Only IOException, ParserConfigurationException
     * and SAXException are caught. A NumberFormatException from any numeric field stops the whole
     * load and leaves the lists partly filled.
     */
    public void load() {

        InputStream inputStream = null;

        // The book configuration is read first and closed before the category document is opened.
        // A failure here is only printed, and the category fetch still runs.
        try {
            // A null stream is not treated as an error. Parsing is skipped silently, and this
            // document adds nothing to the lists.
            inputStream = AppUtils.openUrlStream(bookConfigUrl);
            if (inputStream != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The whole document is parsed into a DOM before any scanning. A malformed
                // document fails here with a SAXException and adds nothing from this phase.
                Document doc = builder.parse(inputStream);
                Element root = doc.getDocumentElement();

                NodeList nodeList = root.getChildNodes();
                // Only direct children of the root are scanned for book_config and
                // book_product_list. An element of either name nested deeper is never seen.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE
                            && nodeList.item(i).getNodeName().equals("book_config")) {
                        NodeList books = nodeList.item(i).getChildNodes();
                        // A BookSpec is created for every child node, including whitespace text
                        // nodes. It is added only when the child is a "book" element, and each
                        // book's papers list is its own.
                        for (int j = 0; j < books.getLength(); j++) {
                            BookSpec bookSpec = new BookSpec();
                            ArrayList<BookSpec.PaperSpec> subItems = new ArrayList<>();
                            subItems.clear();

                            if (books.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (books.item(j).getNodeName().equals("book")) {
                                    Element bookItem = (Element) books.item(j);
                                    // The "type" attribute is read but not stored. A book is kept
                                    // only by its "size" and "cover".
                                    String type = bookItem.getAttribute("type");
                                    // A missing size or cover attribute gives an empty string. The
                                    // cover attribute is kept in kind, so readers of BookSpec find
                                    // the cover kind there.
                                    bookSpec.size = bookItem.getAttribute("size");
                                    bookSpec.kind = bookItem.getAttribute("cover");
                                    // Only element children named paper count. Text nodes and
                                    // other elements between them are skipped.
                                    NodeList papers = books.item(j).getChildNodes();
                                    for (int k = 0; k < papers.getLength(); k++) {
                                        if (papers.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                            if (papers.item(k).getNodeName().equals("paper")) {
                                                BookSpec.PaperSpec item = new BookSpec.PaperSpec();
                                                Element paperElement = (Element) papers.item(k);
                                                // Every paper attribute is stored as the raw string
                                                // with no parsing. A missing attribute gives an
                                                // empty string rather than null, so nothing in this
                                                // block can throw on absent price or page fields.
                                                item.code = paperElement.getAttribute("code"); // 내지코드
                                                item.label = paperElement.getAttribute("selling_price"); // 판매가
                                                item.tag = paperElement.getAttribute("discount_price"); // 할인가
                                                // Readers of PaperSpec find the selling price in
                                                // label, the discount price in tag, the page price
                                                // in offsetX, min in offsetY and max in maxPages.
                                                item.offsetX = paperElement.getAttribute("page_price"); // 페이지 가격
                                                item.offsetY = paperElement.getAttribute("min");
                                                item.maxPages = paperElement.getAttribute("max");

                                                subItems.add(item);
                                            }
                                        }
                                    }
                                    // A book with no paper children is still added, with an empty
                                    // list.
                                    bookSpec.papers = subItems;
                                    bookConfigs.add(bookSpec);
                                }
                            }
                        }
                    }
                    // This is a separate if, not an else. The two section checks are independent,
                    // and a root can hold both sections in any order.
                    if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE
                            && nodeList.item(i).getNodeName().equals("book_product_list")) {

                        NodeList coverRangeList = nodeList.item(i).getChildNodes();
                        // Each child of book_product_list is tested as both a cover_range and a
                        // product in the same pass. A new BookElement and BookData are made for
                        // every child and are dropped unless the child's name matches.
                        for (int k = 0; k < coverRangeList.getLength(); k++) {
                            BookElement coverRange = new BookElement();
                            ArrayList<BookElement.ElementOffset> coverRangeOffsets = new ArrayList<>();
                            coverRangeOffsets.clear();

                            // 커버 Range Offset (위치, 가로, 세로)
                            if (coverRangeList.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                if (coverRangeList.item(k).getNodeName().equals("cover_range")) {
                                    Element coverRangeElement = (Element) coverRangeList.item(k);
                                    String id = coverRangeElement.getAttribute("id");
                                    // The id attribute goes to kind and the type attribute to
                                    // label. label is the field compared with the layout name
                                    // below.
                                    coverRange.kind = id;

                                    String type = coverRangeElement.getAttribute("type");
                                    coverRange.label = type;

                                    // The editable size is set only when both edit_width and
                                    // edit_height are non-empty. Otherwise posX and posY keep
                                    // whatever defaults BookElement gives them. A non-numeric
                                    // value still throws here.
                                    if (!coverRangeElement.getAttribute("edit_width").isEmpty()
                                        && !coverRangeElement.getAttribute("edit_height").isEmpty()) {
                                        // Float.valueOf trims surrounding whitespace, so " 210 "
                                        // parses, but an attribute containing only spaces still
                                        // throws.
                                        coverRange.posX = Float.valueOf(coverRangeElement.getAttribute("edit_width"));
                                        coverRange.posY = Float.valueOf(coverRangeElement.getAttribute("edit_height"));
                                    }

                                    // A cover range whose type does not match the current layout
                                    // name is skipped entirely. Its range_info children are never
                                    // parsed, so bad numbers inside them cannot cause a failure.
                                    if (coverRange.label.equals(PageRenderer.getLayoutName(formType))) {
                                         // The edit size above is parsed before this check, so a
                                         // non-numeric edit_width or edit_height throws even for a
                                         // range of another layout.
                                         NodeList coverRangeOffsetList = coverRangeList.item(k).getChildNodes();
                                        for (int l = 0; l < coverRangeOffsetList.getLength(); l++) {
                                            if (coverRangeOffsetList.item(l).getNodeType() == Node.ELEMENT_NODE
                                                    && coverRangeOffsetList.item(l).getNodeName().equals("range_info")) {
                                                BookElement.ElementOffset coverRangeOffset = new BookElement.ElementOffset();
                                                Element coverRangeOffsetElement = (Element) coverRangeOffsetList.item(l);
                                                // range, width and height are required on every
                                                // range_info of a matching cover range. If any is
                                                // missing, getAttribute returns an empty string and
                                                // Integer.valueOf or Float.valueOf throws
                                                // NumberFormatException.
                                                String coverRangeNum = coverRangeOffsetElement.getAttribute("range");
                                                // Integer.valueOf needs a whole number with no
                                                // spaces, so a range of "1.0" or " 1" throws. Width
                                                // and height go through Float.valueOf and may be
                                                // decimals.
                                                coverRangeOffset.index = Integer.valueOf(coverRangeNum);
                                                coverRangeOffset.offsetX = Float.valueOf(coverRangeOffsetElement.getAttribute("width"));
                                                coverRangeOffset.offsetY = Float.valueOf(coverRangeOffsetElement.getAttribute("height"));
                                                // The img attribute is optional. When it is absent,
                                                // tag keeps its default instead of being set to an
                                                // empty string.
                                                if (coverRangeOffsetElement.hasAttribute("img")) {
                                                    coverRangeOffset.tag = coverRangeOffsetElement.getAttribute("img");
                                                }

                                                coverRangeOffsets.add(coverRangeOffset);
                                            }
                                        }
                                        // A matching range with no range_info children is still
                                        // added, with an empty points list.
                                        coverRange.points = coverRangeOffsets;
                                        coverRanges.add(coverRange);
                                    }
                                }
                            }



                            // 앨범
                            BookData bookItem = new BookData();
                            ArrayList<BookData.BookAttribute> coverAttributes = new ArrayList<BookData.BookAttribute>();
                            ArrayList<BookData.BookAttribute> extraAttributes = new ArrayList<BookData.BookAttribute>();
                            coverAttributes.clear();
                            extraAttributes.clear();

                            // Every child of a product is parsed before the layout check at the
                            // end. A non-numeric version, size or event price in a product of
                            // another layout therefore still throws and stops the load.
                            if (coverRangeList.item(k).getNodeType() == Node.ELEMENT_NODE
                                    && coverRangeList.item(k).getNodeName().equals("product")) {
                                NodeList coverList = coverRangeList.item(k).getChildNodes();
                                // The nested else-if chain below tests each child's name in order:
                                // book_type, book_form, version, size, name, ai_index_search,
                                // book_content, category_code, need_img, delegate_img, item,
                                // event. Each child matches at most one branch, and unknown names
                                // are ignored.
                                for (int l = 0; l < coverList.getLength(); l++) {
                                    // When a child name repeats, the later text overwrites the
                                    // field. Only item and event children accumulate.
                                    if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                        if (coverList.item(l).getNodeName().equals("book_type")) {
                                            // getTextContent returns all descendant text without
                                            // trimming. Whitespace around the value stays in the
                                            // string.
                                            bookItem.version = coverList.item(l).getTextContent();
                                        } else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                            if (coverList.item(l).getNodeName().equals("book_form")) {
                                                // The book_form text is kept in folder, which is the
                                                // field compared with the layout name once all
                                                // children have been read.
                                                bookItem.folder = coverList.item(l).getTextContent();
                                            } else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                if (coverList.item(l).getNodeName().equals("version")) {
                                                    // The version text is parsed as pageCount with
                                                    // Integer.parseInt. Surrounding whitespace or an
                                                    // empty element throws NumberFormatException, so
                                                    // "24" works but " 24 " does not.
                                                    String pageNum = coverList.item(l).getTextContent();
                                                    bookItem.pageCount = Integer.parseInt(pageNum);
                                                }
                                                // size
                                                else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                    if (coverList.item(l).getNodeName().equals("size")) {
                                                        // Float.parseFloat trims surrounding whitespace, so
                                                        // unlike version, a size written as " 1.5 " still
                                                        // parses.
                                                        String size = coverList.item(l).getTextContent();
                                                        // The size text is parsed as a float scale. For
                                                        // example, "1.5" gives 1.5f, while an empty element
                                                        // throws.
                                                        bookItem.scale = Float.parseFloat(size);
                                                    }
                                                    // name
                                                    else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                        if (coverList.item(l).getNodeName().equals("name")) {
                                                            String pageName = coverList.item(l).getTextContent();
                                                            // Following this chain, name goes to fontFace,
                                                            // ai_index_search to titleFont, book_content to
                                                            // fontStyle, category_code to fontColorName and
                                                            // need_img to backgroundFile, all as untrimmed text.
                                                            bookItem.fontFace = pageName;
                                                        }
                                                        // ai_index_search
                                                        else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                            if (coverList.item(l).getNodeName().equals("ai_index_search")) {
                                                                String pageIndexSearch = coverList.item(l).getTextContent();
                                                                bookItem.titleFont =  pageIndexSearch;
                                                            }
                                                            // contents
                                                            else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                if (coverList.item(l).getNodeName().equals("book_content")) {
                                                                    String content = coverList.item(l).getTextContent();
                                                                    bookItem.fontStyle = content;
                                                                }
                                                                // category_code
                                                                else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                    if (coverList.item(l).getNodeName().equals("category_code")) {
                                                                        String category = coverList.item(l).getTextContent();
                                                                        bookItem.fontColorName = category;
                                                                    }
                                                                    // need_img
                                                                    else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                        if (coverList.item(l).getNodeName().equals("need_img")) {
                                                                            String fixed = coverList.item(l).getTextContent();
                                                                            bookItem.backgroundFile = fixed;
                                                                        }
                                                                        // delegate_img
                                                                        else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                            if (coverList.item(l).getNodeName().equals("delegate_img")) {
                                                                                Element imgElement = (Element)coverList.item(l);
                                                                                // The hard and soft cover image names come from
                                                                                // attributes, not text. Either one is an empty
                                                                                // string when absent.
                                                                                bookItem.sizeLabel = imgElement.getAttribute("hard_cover_img");
                                                                                bookItem.commentText = imgElement.getAttribute("soft_cover_img");
                                                                        // item
                                                                            } else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                                if (coverList.item(l).getNodeName().equals("item")) {
                                                                                    BookData.BookAttribute attributes = new BookData.BookAttribute();
                                                                                    Element itemElement = (Element)coverList.item(l);
                                                                                    // A missing type attribute gives an empty string, so
                                                                                    // such an item is never treated as a cover and goes
                                                                                    // only into coverItems.
                                                                                    attributes.attrType = itemElement.getAttribute("type"); // 종류
                                                                                    attributes.attrValue = itemElement.getAttribute("size"); // 사이즈
                                                                                    // Sizes of "cover" items are joined with "_" in
                                                                                    // document order. For cover items sized "8x8" and
                                                                                    // then "10x10", frontImage becomes "8x8_10x10". This
                                                                                    // depends on frontImage being non-null before the
                                                                                    // first cover item.
                                                                                    if (attributes.attrType.equals("cover")) {
                                                                                        bookItem.frontImage = bookItem.frontImage.equals("") ? attributes.attrValue : bookItem.frontImage + "_" + attributes.attrValue;
                                                                                    }
                                                                                    // The sort, background_xml, layout_xml, deco_xml and
                                                                                    // thumb attributes go to attrText, attrKey,
                                                                                    // attrName, attrLabel and attrImage, each empty when
                                                                                    // absent.
                                                                                    attributes.attrText = itemElement.getAttribute("sort"); // 정렬
                                                                                    attributes.attrKey = itemElement.getAttribute("background_xml"); // 배경배열
                                                                                    attributes.attrName = itemElement.getAttribute("layout_xml"); // 레이아웃 배열
                                                                                    attributes.attrLabel = itemElement.getAttribute("deco_xml"); // 데코 배열
                                                                                    attributes.attrImage = itemElement.getAttribute("thumb"); // 앨범섬네일 이미지

                                                                                    // Every item goes into coverItems. Items of type
                                                                                    // "cover" are also added to extraItems, so those
                                                                                    // objects are shared by both lists.
                                                                                    coverAttributes.add(attributes);
                                                                                    if (attributes.attrType.equals("cover"))
                                                                                        extraAttributes.add(attributes);
                                                                                    // event
                                                                                } else if (coverList.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                                                    if (coverList.item(l).getNodeName().equals("event")) {
                                                                                        ProductOption priceAttribute = new ProductOption();
                                                                                        Element eventElement = (Element)coverList.item(l);
                                                                                        // Each event field is set only when its attribute is
                                                                                        // present, so absent prices keep ProductOption's
                                                                                        // defaults. A present but non-integer price, such as
                                                                                        // "12.5" or "", throws NumberFormatException.
                                                                                        if (eventElement.hasAttribute("size"))
                                                                                            priceAttribute.size = eventElement.getAttribute("size"); // 사이즈
                                                                                        if (eventElement.hasAttribute("cover"))
                                                                                            priceAttribute.cover = eventElement.getAttribute("cover");
                                                                                        // A plain digit string such as "12000" parses, but
                                                                                        // one with a thousands separator, such as "12,000",
                                                                                        // throws.
                                                                                        if (eventElement.hasAttribute("discount_price"))
                                                                                            priceAttribute.discountPrice = Integer.parseInt(eventElement.getAttribute("discount_price")); // 이벤트 할인가격
                                                                                        if (eventElement.hasAttribute("page_price"))
                                                                                            priceAttribute.pagePrice = Integer.parseInt(eventElement.getAttribute("page_price")); // 이벤트 페이지 가격
                                                                                        if (eventElement.hasAttribute("premium_page_price"))
                                                                                            priceAttribute.premiumPagePrice = Integer.parseInt(eventElement.getAttribute("premium_page_price"));
                                                                                        if (eventElement.hasAttribute("gp"))
                                                                                            priceAttribute.gp = Integer.parseInt(eventElement.getAttribute("gp"));
                                                                                        if (eventElement.hasAttribute("mp"))
                                                                                            priceAttribute.mp = Integer.parseInt(eventElement.getAttribute("mp"));
                                                                                        if (eventElement.hasAttribute("pp"))
                                                                                            priceAttribute.pp = Integer.parseInt(eventElement.getAttribute("pp"));
                                                                                        if (eventElement.hasAttribute("img"))
                                                                                            priceAttribute.image = eventElement.getAttribute("img");
                                                                                        // Events collect in the order they appear under the
                                                                                        // product. Nothing here removes duplicates.
                                                                                        bookItem.decoItems.add(priceAttribute);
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
                                    }
                                }

                                // The attribute lists are attached even when empty. A product with
                                // no item children gets empty lists, not null ones.
                                bookItem.coverItems = coverAttributes;
                                bookItem.extraItems = extraAttributes;
                                // Only products whose book_form text equals the current layout
                                // name are kept. The comparison is exact, so surrounding
                                // whitespace in the XML stops a match.
                                if (bookItem.folder.equals(PageRenderer.getLayoutName(this.formType)))
                                    products.add(bookItem);
                            }

                        }

                    }
                }
            }
        } catch (IOException e) {
            // After any of these three exceptions, the method still closes the stream and goes on
            // to the categories. Because the constructor calls load(), an exception not caught
            // here, such as NumberFormatException, propagates out of the constructor and no
            // instance is returned.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // The first stream is closed here before the same variable is reused for the category
        // document.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // The categories are read whether or not the book configuration succeeded. Each document
        // fills only its own lists.
        try {
            inputStream = AppUtils.openUrlStream(categoryUrl);
            if (inputStream != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(inputStream);
                Element root = doc.getDocumentElement();

                // root
                NodeList nodeList = root.getChildNodes();
                // As in the first document, only category_list elements directly under the root
                // are read. One nested deeper is never seen.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE
                            && nodeList.item(i).getNodeName().equals("category_list")) {
                        NodeList categories = nodeList.item(i).getChildNodes();
                        // A BookInfo is added for every "category" element, even one with no
                        // recognised children. Its fields then keep BookInfo's defaults.
                        for (int j = 0; j < categories.getLength(); j++) {
                            if (categories.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (categories.item(j).getNodeName().equals("category")) {
                                    BookInfo category = new BookInfo();

                                    NodeList subcategories = categories.item(j).getChildNodes();
                                    for (int k = 0; k < subcategories.getLength(); k++) {
                                        Node categoryElement = subcategories.item(k);
                                        // Repeated code, name, btn_on or btn_out children
                                        // overwrite earlier values. Only event children
                                        // accumulate.
                                        if ((categoryElement.getNodeType() == Node.ELEMENT_NODE)
                                                && categoryElement.getNodeName().equals("code")) {
                                            // Each code is written to the error log as it is
                                            // parsed, one line per category.
                                            category.id = categoryElement.getTextContent();
                                            Log.e("Parse ThemeCategory", "code = " + category.id);
                                        } else if ((categoryElement.getNodeType() == Node.ELEMENT_NODE)
                                                && categoryElement.getNodeName().equals("name")) {
                                            category.title = categoryElement.getTextContent();
                                        } else if ((categoryElement.getNodeType() == Node.ELEMENT_NODE)
                                                && categoryElement.getNodeName().equals("sort")) {
                                            String sort = categoryElement.getTextContent();
                                            // The sort text must be an integer with no surrounding
                                            // whitespace, or Integer.parseInt throws and ends the
                                            // load.
                                            int sort_int = Integer.parseInt(sort);
                                        } else if ((categoryElement.getNodeType() == Node.ELEMENT_NODE)
                                                && categoryElement.getNodeName().equals("btn_on")) {
                                            // btn_on is stored in author and btn_out in subtitle.
                                            category.author = categoryElement.getTextContent();
                                        } else if ((categoryElement.getNodeType() == Node.ELEMENT_NODE)
                                                && categoryElement.getNodeName().equals("btn_out")) {
                                            category.subtitle = categoryElement.getTextContent();
                                        } else if ((categoryElement.getNodeType() == Node.ELEMENT_NODE)  // event
                                                && categoryElement.getNodeName().equals("event")) {
                                            // Category events use the same optional,
                                            // integer-checked attributes as product events. They
                                            // are appended to category.pages in document order.
                                            ProductOption priceAttribute = new ProductOption();
                                            Element eventElement = (Element)categoryElement;
                                            if (eventElement.hasAttribute("size"))
                                                priceAttribute.size = eventElement.getAttribute("size"); // 사이즈
                                            if (eventElement.hasAttribute("cover"))
                                                priceAttribute.cover = eventElement.getAttribute("cover");
                                            if (eventElement.hasAttribute("discount_price"))
                                                priceAttribute.discountPrice = Integer.parseInt(eventElement.getAttribute("discount_price")); // 이벤트 할인가격
                                            if (eventElement.hasAttribute("page_price"))
                                                priceAttribute.pagePrice = Integer.parseInt(eventElement.getAttribute("page_price")); // 이벤트 페이지 가격
                                            if (eventElement.hasAttribute("premium_page_price"))
                                                priceAttribute.premiumPagePrice = Integer.parseInt(eventElement.getAttribute("premium_page_price"));
                                            if (eventElement.hasAttribute("gp"))
                                                priceAttribute.gp = Integer.parseInt(eventElement.getAttribute("gp"));
                                            if (eventElement.hasAttribute("mp"))
                                                priceAttribute.mp = Integer.parseInt(eventElement.getAttribute("mp"));
                                            if (eventElement.hasAttribute("pp"))
                                                priceAttribute.pp = Integer.parseInt(eventElement.getAttribute("pp"));
                                            if (eventElement.hasAttribute("img"))
                                                priceAttribute.image = eventElement.getAttribute("img");
                                            category.pages.add(priceAttribute);
                                        }
                                    }
                                    // The category is added only after all its children are read.
                                    // A bad sort or event number therefore throws before this
                                    // point and leaves the category out.
                                    themeCategories.add(category);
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
        }
        // Only the category stream is still open at this point. The first one was already closed
        // above.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
