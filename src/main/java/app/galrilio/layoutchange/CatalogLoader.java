/*
 * Downloads two XML catalogs and turns them into in-memory lists that callers read from the public
 * fields once construction finishes. The constructor stores both addresses and immediately calls
 * loadCatalog, so all network and parsing work happens before the object is returned. loadCatalog
 * reads the config document first and fills covers, leatherCover and products, keeping a product
 * only when its book_size text contains the size name derived from appType. It then reads the
 * category document into categories. Each stage prints and swallows its own I/O and parser errors,
 * so a failure in one stage still lets the other run.
 */
package app.galrilio.layoutchange;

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
import app.render.AppUtils;
import app.render.PageRenderer;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;

// ═══════════════════════════════════════════════════════════════════════
//  CatalogLoader
//
//  역할:
//    - 디캐비북 서버의 XML 카탈로그(제품 목록 / 커버 디자인 / 카테고리)를 로드
//    - 로드된 데이터를 공개 필드(products, covers, leatherCover, categories)로 보유
//    - 제품은 PageRenderer.getPaperSizeName2(appType) 가 사이즈에 포함된 경우에만 products 에 추가
// ═══════════════════════════════════════════════════════════════════════
public class CatalogLoader {

    /**
     * Read only by the product filter in loadCatalog, where
     * PageRenderer.getPaperSizeName2(appType) gives the substring a product's book_size must
     * contain; changing it after construction has no effect unless loadCatalog runs again.
     */
    public int appType;  // 적용 대상 책 사이즈 (getPaperSizeName2 기준)

    public String configUrl;    // galrilio_config_s5.xml
    public String categoryUrl;  // category_s1.xml

    /**
     * These four containers are created once and only ever appended to by loadCatalog, so a second
     * call adds duplicate entries after the first load's entries instead of replacing them.
     */
    public ArrayList<BookData> products    = new ArrayList<BookData>();
    public ArrayList<BookElement> covers   = new ArrayList<BookElement>();
    public DesignCatalog leatherCover      = new DesignCatalog();
    public ArrayList<BookInfo> categories  = new ArrayList<BookInfo>();

    /**
     * Loading runs synchronously inside the constructor, so the caller blocks until both downloads
     * and parses finish or fail; the URL fields must be set before the loadCatalog call at the
     * end.
     */
    public CatalogLoader(Context context, int appType) {
        this.appType = appType;

        AppUtils.getServerUrl(context);
        String configFileName = "galrilio_config_s5.xml";
        String url = "https://downloads.example/download/galrilio/" + configFileName;
        configUrl = url;

        AppUtils.getServerUrl(context);
        String categoryFileName = "category_s1.xml";
        url = "https://downloads.example/download/galrilio/" + categoryFileName;
        categoryUrl = url;

        loadCatalog();
    }

    // ═══════════════════════════════════════════════════════════════════
    // loadCatalog
    //   1) configUrl 로부터 제품 / 커버(일반) / 가죽커버 XML 파싱
    //   2) categoryUrl 로부터 ThemeCategory 목록 파싱
    //   3) 두 스트림 반드시 close
    //   4) appType 에 맞는 사이즈만 products 에 남김
    //      (getPaperSizeName2(appType) 가 thumbnail 에 포함되어 있으면 유지)
    // ═══════════════════════════════════════════════════════════════════
    public void loadCatalog() {
        // One stream variable serves both stages; the config stream is closed before it is
        // reassigned to the category stream, so each stage releases its own connection.
        InputStream is = null;

        // ─── #1 config XML 파싱 ─────────────────────────────────
        try {
            is = AppUtils.openUrlStream(configUrl);

            // When openUrlStream yields null the whole config stage is skipped without an
            // exception, leaving covers, leatherCover and products as they were.
            if (is != null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                Element element = doc.getDocumentElement();

                // Only direct children of the root are scanned, and every galrilio_product_list
                // among them is processed in document order, so entries from several lists
                // accumulate.
                NodeList nlProduct = element.getChildNodes();
                for (int i = 0; i < nlProduct.getLength(); i++) {
                    if (nlProduct.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            nlProduct.item(i).getNodeName().equals("galrilio_product_list")) {
                        // ─── 전체 북제품 설정 ───
                        NodeList nlItems = nlProduct.item(i).getChildNodes();

                        // Each child is tested against three independent node-name checks below
                        // (cover_range, leather_cover, product); since a node has one name, at
                        // most one branch runs per child.
                        for (int j = 0; j < nlItems.getLength(); j++) {
                            // ─── #1 커버 범위 설정 ───
                            BookElement chooseCoverInfo = new BookElement();
                            ArrayList<BookElement.ElementOffset> moveOffset = new ArrayList<BookElement.ElementOffset>();
                            moveOffset.clear();
                            if (nlItems.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                    nlItems.item(j).getNodeName().equals("cover_range") ) {
                                Element coverRangeElement = (Element) nlItems.item(j);
                                // The element's id attribute becomes kind and its type attribute
                                // becomes label; DOM getAttribute returns an empty string for a
                                // missing attribute, so these are never null.
                                chooseCoverInfo.kind = coverRangeElement.getAttribute("id");
                                chooseCoverInfo.label = coverRangeElement.getAttribute("type");

                                NodeList nlCoverDetail = nlItems.item(j).getChildNodes();

                                for (int k = 0; k < nlCoverDetail.getLength(); k++) {
                                    if (nlCoverDetail.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                                    // ─── 커버 범위 정보 파싱 ───
                                    // range, width, height, img
                                    if (nlCoverDetail.item(k).getNodeName().equals("range_info")) {
                                        BookElement.ElementOffset addRange = new BookElement.ElementOffset();
                                        Element rangeElement = (Element) nlCoverDetail.item(k);
                                        // range is parsed as an integer and width and height as
                                        // floats; a missing or non-numeric value throws
                                        // NumberFormatException, which none of the catch clauses
                                        // below handle, so it leaves loadCatalog and the
                                        // constructor.
                                        addRange.index = Integer.valueOf(rangeElement.getAttribute("range"));
                                        addRange.offsetX = Float.valueOf( rangeElement.getAttribute("width"));
                                        addRange.offsetY = Float.valueOf( rangeElement.getAttribute("height"));
                                        // tag is set only when img is present, so range_info
                                        // entries without it keep whatever default ElementOffset
                                        // gives tag.
                                        if (rangeElement.hasAttribute("img")) {
                                            addRange.tag = rangeElement.getAttribute("img");
                                        }
                                        moveOffset.add(addRange);
                                    }
                                }

                                chooseCoverInfo.points = moveOffset;
                                covers.add(chooseCoverInfo);
                            }

                            // ─── #2 가죽 커버 설정 ───
                            if (nlItems.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                    nlItems.item(j).getNodeName().equals("leather_cover")) {
                                NodeList nlLeatherDetail = nlItems.item(j).getChildNodes();

                                for( int l=0; l < nlLeatherDetail.getLength(); l++ ) {
                                    if (nlLeatherDetail.item(l).getNodeType() == Node.ELEMENT_NODE &&
                                            nlLeatherDetail.item(l).getNodeName().equals("version")) {
                                        // If several version children appear, each one overwrites
                                        // the previous value, so the last wins; text that is not a
                                        // plain integer, including surrounding whitespace, throws
                                        // NumberFormatException.
                                        leatherCover.version = Integer.valueOf(nlLeatherDetail.item(l).getTextContent());
                                    }
                                    else if (nlLeatherDetail.item(l).getNodeType() == Node.ELEMENT_NODE &&
                                            nlLeatherDetail.item(l).getNodeName().equals("cover_info")) {
                                        DesignCatalog.DesignGroup addGroup = new DesignCatalog.DesignGroup();
                                        Element infoElement = (Element) nlLeatherDetail.item(l);
                                        addGroup.groupId = infoElement.getAttribute("name");
                                        addGroup.groupName = infoElement.getAttribute("code");
                                        // A cover_info without a compose attribute gets
                                        // thumbnailName "black"; every other field takes the raw
                                        // attribute text.
                                        addGroup.thumbnailName = infoElement.hasAttribute("compose") ?infoElement.getAttribute("compose") : "black";
                                        addGroup.backgroundFile = infoElement.getAttribute("btn_on");
                                        addGroup.layoutFile = infoElement.getAttribute("btn_off");

                                        NodeList nlCoverInfoDetail = nlLeatherDetail.item(l).getChildNodes();
                                        // Every size_info child of this cover_info adds one image
                                        // entry to the group, in document order, before the group
                                        // itself is added to leatherCover.groups.
                                        for (int m = 0; m < nlCoverInfoDetail.getLength(); m++) {
                                            if (nlCoverInfoDetail.item(m).getNodeType() == Node.ELEMENT_NODE &&
                                                    nlCoverInfoDetail.item(m).getNodeName().equals("size_info"))
                                            {
                                                DesignCatalog.DesignImageInfo addImage = new DesignCatalog.DesignImageInfo();
                                                Element sizeElement = (Element) nlCoverInfoDetail.item(m);
                                                addImage.imageId = sizeElement.getAttribute("size");
                                                sizeElement.getAttribute("type");
                                                addImage.fileName = sizeElement.getAttribute("thumb"); //<size_info thumb="" ...의 값
                                                addImage.title = sizeElement.getAttribute("xml"); //<size_info xml="" ...의 값
                                                addImage.url = sizeElement.getAttribute("xml_thumb"); //<size_info xml_thumb="" ...의 값
                                                addGroup.images.add(addImage);
                                            }
                                        }
                                        leatherCover.groups.add(addGroup);
                                    }
                                }
                            }

                            // ─── #3 제품 목록 설정 ───
                            if (nlItems.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                    nlItems.item(j).getNodeName().equals("product")) {
                                NodeList nlProductDetail = nlItems.item(j).getChildNodes();
                                BookData addProduct = new BookData();
                                ArrayList<BookData.BookAttribute> bookAttr = new ArrayList<BookData.BookAttribute>();
                                bookAttr.clear();

                                for (int k = 0; k < nlProductDetail.getLength(); k++) {
                                    if( nlProductDetail.item(k).getNodeType() != Node.ELEMENT_NODE ) continue;
                                    // book_type, book_form, book_size, version

                                    if (nlProductDetail.item(k).getNodeName().equals("book_type")) {
                                        // Child elements map to fields by name: book_type to
                                        // version, book_form to folder, book_size to thumbnail,
                                        // version to pageCount, size to scale, name to fontFace,
                                        // book_content to fontStyle, category_code to
                                        // fontColorName, need_img to needImage; a repeated child
                                        // overwrites the earlier value.
                                        addProduct.version = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeName().equals("book_form")) {
                                        addProduct.folder = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeName().equals("book_size")) {
                                        addProduct.thumbnail = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeName().equals("version")) {
                                        // pageCount and scale are parsed numerically, so a
                                        // non-numeric version or size text throws
                                        // NumberFormatException and ends the whole load.
                                        addProduct.pageCount = Integer.parseInt(nlProductDetail.item(k).getTextContent());
                                    } else if (nlProductDetail.item(k).getNodeName().equals("size")) {
                                        addProduct.scale = Float.parseFloat(nlProductDetail.item(k).getTextContent());
                                    } else if (nlProductDetail.item(k).getNodeName().equals("name")) {
                                        addProduct.fontFace = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeName().equals("book_content")) {
                                        addProduct.fontStyle = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeName().equals("category_code")) {
                                        addProduct.fontColorName = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeName().equals("need_img")) {
                                        addProduct.needImage = nlProductDetail.item(k).getTextContent();
                                    } else if (nlProductDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlProductDetail.item(k).getNodeName().equals("delegate_img")) {
                                        Element paperElement = (Element) nlProductDetail.item(k);
                                        addProduct.paperName = paperElement.getAttribute("img");
                                    } else if (nlProductDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlProductDetail.item(k).getNodeName().equals("item")) {
                                        BookData.BookAttribute addAttr = new BookData.BookAttribute();
                                        Element itemElement = (Element) nlProductDetail.item(k);
                                        addAttr.attrType = itemElement.getAttribute("type");
                                        addAttr.attrValue = itemElement.getAttribute("size");

                                        // cover 항목의 사이즈는 "_" 로 이어 붙임
                                        if (addAttr.attrType.equals("cover")) {
                                            // While frontImage is still the empty string the first
                                            // cover size is stored as is; each later cover item is
                                            // appended after an underscore, so sizes 20x20 then
                                            // 25x25 give "20x20_25x25".
                                            addProduct.frontImage = addProduct.frontImage.equals("") ? addAttr.attrValue :
                                                    addProduct.frontImage + "_" + addAttr.attrValue;
                                        }

                                        addAttr.attrText = itemElement.getAttribute("sort");
                                        addAttr.attrKey = itemElement.getAttribute("background_xml");
                                        addAttr.attrName = itemElement.getAttribute("layout_xml");
                                        addAttr.attrLabel = itemElement.getAttribute("deco_xml");
                                        addAttr.attrImage = itemElement.getAttribute("thumb");

                                        bookAttr.add(addAttr);
                                    } // else if( getNodeType)
                                } // for( k )

                                // The attribute list is attached to the product even when the
                                // product is then dropped by the size filter.
                                addProduct.coverItems = bookAttr;
                                // The filter is a substring test on the book_size text: with a
                                // size name "S" a book_size of "S_M" is kept, and any book_size
                                // that merely contains "S" elsewhere is kept as well.
                                if (addProduct.thumbnail.contains(PageRenderer.getPaperSizeName2(appType)))
                                    products.add(addProduct);
                            } // if( product )
                        } // for (j)
                    }  // if (galrilio_product_list)
                } // for (i)
            } // if (is != null )
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // config 스트림 닫음
        if( is != null )
        {
            // A failure while closing is only printed; it does not stop the category stage from
            // opening its own stream.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ─── #2 category XML 파싱 ──
        try {
            is = AppUtils.openUrlStream(categoryUrl);

            // As with the config stage, a null stream skips category parsing and leaves categories
            // unchanged.
            if (is != null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                Element element = doc.getDocumentElement();

                NodeList nlCategory = element.getChildNodes();
                for (int i = 0; i < nlCategory.getLength(); i++) {
                    if (nlCategory.item(i).getNodeType() == Node.ELEMENT_NODE &&
                            nlCategory.item(i).getNodeName().equals("category_list")) {
                        NodeList nlItems = nlCategory.item(i).getChildNodes();

                        for (int j = 0; j < nlItems.getLength(); j++) {
                            if (nlItems.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                    nlItems.item(j).getNodeName().equals("category")) {

                                // A BookInfo is added for every category element even if it has
                                // none of the expected children, so callers may see entries whose
                                // fields were never set.
                                BookInfo addCategory = new BookInfo();
                                NodeList nlDetail = nlItems.item(j).getChildNodes();

                                for (int k = 0; k < nlDetail.getLength(); k++) {
                                    if (nlDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlDetail.item(k).getNodeName().equals("code")) {
                                        // code
                                        addCategory.id = nlDetail.item(k).getTextContent();
	                                        // Every parsed code is written to the log at error
	                                        // level, one line per category.
	                                        Log.e("Parse ThemeCategory", "code = " + addCategory.id);
                                    }
                                    else if (nlDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlDetail.item(k).getNodeName().equals("name")) {
                                        // name
                                        addCategory.title = nlDetail.item(k).getTextContent();
                                    }
                                    else if (nlDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlDetail.item(k).getNodeName().equals("sort")) {
                                        // sort (값은 사용하지 않음)
                                        Integer.parseInt(nlDetail.item(k).getTextContent());
                                    }
                                    else if (nlDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlDetail.item(k).getNodeName().equals("btn_on")) {
                                        // Text of btn_on is stored in author and text of btn_out
                                        // in subtitle; children with other names are ignored.
                                        addCategory.author = nlDetail.item(k).getTextContent();
                                    }
                                    else if (nlDetail.item(k).getNodeType() == Node.ELEMENT_NODE &&
                                            nlDetail.item(k).getNodeName().equals("btn_out")) {
                                        addCategory.subtitle = nlDetail.item(k).getTextContent();
                                    }
                                }
                                categories.add(addCategory);
                            }
                        }
                    } //if(category_list)
                } // for(i)
            } // if(is != null)
        } catch (IOException e) {
            // Category errors are handled the same way as config errors: entries already added
            // remain in categories.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // category 스트림 닫음
        if( is != null )
        {
            try {
                // Closing here only releases the category stream; the config stream was already
                // closed before this stage opened.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
