/*
 * Reads the product configuration XML (config.asp) into lists. The constructor fetches it over the
 * network and fills products, options and previews. The static loadSizeOptions either saves the
 * same document to local storage or parses that local copy into "size_price" strings. Both walk
 * the root element's direct children and match elements by tag name, so element order and nesting
 * matter. I/O and parse errors are printed and swallowed, which leaves whatever was collected
 * before the failure. A call with shouldDownload true saves the file that a later call with false
 * reads.
 */
package app.config;

import android.content.Context;

import app.printsquare.ArrayListFactory;

import app.model.IndexedLabel;

import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.FileInputStream;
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

import fenralix.app.galrilio.BookData;

/**
 * Callers read the parsed configuration from these public lists once the constructor returns.
 */
public class ConfigLoader
{
	// 필드
	/** config.asp 주소 */
	public String configUrl;
	/** 제품들을 가지고 있는 리스트 */
	public ArrayList<BookData> products;
	/** 크기별 제품 수 옵션을 가지고 있는 리스트 */
	public ArrayList<IndexedLabel> options;
	/** 제품 미리보기 이미지들을 가지고 있는 리스트 */
	public ArrayList<PreviewInfo> previews;
	
	// 생성자
	public ConfigLoader(Context context)
	{
		// The lists are created before loadConfig runs, so they are never null, even when the
		// fetch or the parse fails and they stay empty.
		this.products = new ArrayList<BookData>();
		this.options  = new ArrayList<IndexedLabel>();
		this.previews = new ArrayList<PreviewInfo>();
		
		AppUtils.getServerUrl(context);
		String url = "https://app100.photoprint.example//download/smarttok_s1/config.asp";
		this.configUrl = url;
		
		// Construction blocks until loadConfig returns, so the lists are already filled, or left
		// empty on failure, when the constructor finishes.
		this.loadConfig();
	}
	
	// 가능한 크기 리스트를 리턴하는 함수
	public static ArrayList<String> loadSizeOptions(Context context, boolean shouldDownload)
	{
		// The list comes from ArrayListFactory; in download mode it is returned as is, without any
		// parsing into it.
		ArrayList<String> sizeStringList = ArrayListFactory.createList(context);
		// 일단 파일 다운로드 받고
		String url = "https://app100.photoprint.example//download/smarttok_s1/config.asp";
		// The downloaded copy is written here, and the parse below opens the same path.
		String path = StoragePaths.smartTokStickerPath + "config.asp";
		
		if(shouldDownload == true)
		{
			// Download mode only stores the file; a caller calls again with false to read the
			// sizes from it.
			AppUtils.downloadFile(url, path);
			
			return sizeStringList;
		}
		
		try
		{		
			InputStream  inputStream  = new FileInputStream(path);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			Element element = document.getDocumentElement();
			NodeList nodelist = element.getChildNodes();
			
			// Only direct children of the root are scanned, so a fenralix_product_list nested
			// deeper is not found.
			for(int i = 0; i < nodelist.getLength(); i++)
			{
				// 크기 정보가 들어있는 fenralix_product_list 찾기
				Node node = nodelist.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("fenralix_product_list"))
				{
					// chile product 노드 순회해서 북사이즈, 아티와 가격 정보 가져오가
					NodeList prodList = node.getChildNodes();
						
					for (int k = 0; k < prodList.getLength(); k++)
					{
						// size starts empty again for each product child, so one product's
						// book_size never carries into the next.
						String size = "";
						Node tmpNode = prodList.item(k);
						if(tmpNode.getNodeType() == Node.ELEMENT_NODE && tmpNode.getNodeName().equals("product"))
						{
							NodeList list = tmpNode.getChildNodes();
								
							for(int j = 0; j < list.getLength(); j++)
							{
								Node childNode = list.item(j);
								if(childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("book_size"))
								{
									size = childNode.getTextContent() + "";
								}
								else if(childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("sale_price"))
								{
									// Each sale_price appends to the latest book_size and records
									// the pair. For example, book_size 60x60 and sale_price 9000
									// give "60x60_9000", while a sale_price with no book_size
									// before it gives "_9000".
									size += "_" + childNode.getTextContent() + "";
									
									// Products with the same size and price collapse into one
									// entry, and entries keep the order they were first seen.
									if(!sizeStringList.contains(size))
									{
										sizeStringList.add(size);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (IOException | ParserConfigurationException | SAXException e) 
		{
			// On a missing file or bad XML, the entries gathered so far are still returned.
			e.printStackTrace();
		}
	
		return sizeStringList;
	}
	
	// 함수
	public void loadConfig()
	{
		try 
		{
			// When the stream is null, parsing is skipped and all three lists keep their current
			// contents.
			InputStream inputStream = AppUtils.openUrlStream(this.configUrl);
			if(inputStream != null)
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(inputStream);
				Element element = document.getDocumentElement();
				NodeList nodelist = element.getChildNodes();
	
				// The value stays 0 if update_version is missing or comes after the product list.
				// A non-numeric value throws NumberFormatException, which ends the parse.
				int version = 0;
				for (int i = 0; i < nodelist.getLength(); i++) 
				{
					// 업데이트 버전 가져오기
					if (nodelist.item(i).getNodeType() == Node.ELEMENT_NODE && nodelist.item(i).getNodeName().equals("update_version")) 
					{
						String versionStr = nodelist.item(i).getTextContent();
						version = Integer.parseInt(versionStr);
					}
					
					// 옵션들 이름, 아티 수 불러오기
					if (nodelist.item(i).getNodeType() == Node.ELEMENT_NODE && nodelist.item(i).getNodeName().equals("fenralix_product_option")) 
					{
						NodeList optList = nodelist.item(i).getChildNodes();
						// options and previews are replaced each time a matching element is found,
						// but products is never cleared, so calling loadConfig again appends every
						// product a second time.
						this.options.clear();
						
						for (int k = 0; k < optList.getLength(); k++)
						{
							//옵션들 정보 가져오기
							if (optList.item(k).getNodeType() == Node.ELEMENT_NODE && optList.item(k).getNodeName().equals("option")) 
							{
								IndexedLabel option = new IndexedLabel();
								Element optEl = (Element) optList.item(k);
								
								option.label  = optEl.getAttribute("book_size");
								// A missing or non-numeric product_count throws
								// NumberFormatException, which ends the parse.
								option.index  = Integer.parseInt(optEl.getAttribute("product_count"));
								// Options keep document order; label holds the book_size attribute
								// and index holds product_count.
								this.options.add(option);
							}
						}
						
						// 옵션에 해당하는 미리보기 이미지 가져오기
						this.previews.clear();
						// A second pass over the same children picks out preview elements, so
						// options and previews are collected separately and their counts can
						// differ.
						for (int k = 0; k < optList.getLength(); k++)
						{
							//각 옵션별 해당하는 미리보기 이미지 저장
							if (optList.item(k).getNodeType() == Node.ELEMENT_NODE && 
								optList.item(k).getNodeName().equals("preview")) 
							{
								PreviewInfo preInfo = new PreviewInfo();
								
								Element innerElement = (Element) optList.item(k);
								// 마스킹
								preInfo.maskingImg    = innerElement.getAttribute("masking_img");
								String check = innerElement.getAttribute("masking_output");
								// 배경
								preInfo.backgroundImg = innerElement.getAttribute("background_img");
								check = innerElement.getAttribute("background_output");
								// 배경이미지의 x, y, width, height
								check = innerElement.getAttribute("x");
								check = innerElement.getAttribute("y");
								check = innerElement.getAttribute("width");
								check = innerElement.getAttribute("height");
								
								// Only the masking and background image attributes end up in the
								// stored PreviewInfo.
								this.previews.add(preInfo);
							}
						}
					}
					
					// 제품 정보 (이름, 크기, 가격 등) 불러오기
					else if (nodelist.item(i).getNodeType() == Node.ELEMENT_NODE && nodelist.item(i).getNodeName().equals("fenralix_product_list")) 
					{
						// This branch is the else of the option check, so a root child is read
						// either as options or as products, never both.
						NodeList prodList = nodelist.item(i).getChildNodes();
						
						for (int k = 0; k < prodList.getLength(); k++)
						{
							// 제품 정보 저장 후 다시 초기화
							ArrayList<BookData.BookAttribute> covers= new ArrayList<BookData.BookAttribute>();
							covers.clear();
							ArrayList<BookData.NameValue> misc = new ArrayList<BookData.NameValue>();
							misc.clear();
							
							if (prodList.item(k).getNodeType() == Node.ELEMENT_NODE && 
								prodList.item(k).getNodeName().equals("product")) 
							{
								NodeList list = prodList.item(k).getChildNodes();
								// Each product element gets a new BookData, and fields whose tags
								// are absent keep their initial values.
								BookData bookData = new BookData();
								
								for(int j = 0; j < list.getLength(); j++)
								{
									Node node = list.item(j);
									
									if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_type"))
									{
										// Tags map to fields through this chain: book_type to
										// version, book_size to thumbnail, name to fontFace,
										// sale_price to sizeName, and so on. If a tag repeats, its
										// last occurrence wins.
										bookData.version = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_size")) {
										
										bookData.thumbnail = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version")) {
										
										// A non-numeric version or size throws
										// NumberFormatException, which ends the whole parse; this
										// product is dropped, but products added earlier stay.
										bookData.pageCount = Integer.parseInt(node.getTextContent());
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
										
										bookData.scale = Float.parseFloat(node.getTextContent());
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
										
										bookData.fontFace = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_content")) {
										
										bookData.fontStyle = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("origin_price")) {
										
										bookData.originPrice = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sale_price")) {
										
										bookData.sizeName = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("need_img")) {
										
										bookData.backgroundFile = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("code")) {
										
										bookData.fontColorName = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book_mm")) {
										
										bookData.layout = node.getTextContent();
										
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("item")) {
										
										// Each item child becomes a BookAttribute built from its
										// type, xml and thumb attributes, appended in document
										// order.
										BookData.BookAttribute attribute = new BookData.BookAttribute();
										
										Element innerElement = (Element) list.item(j);
										attribute.attrType  = innerElement.getAttribute("type");
										attribute.attrName  = innerElement.getAttribute("xml");
										attribute.attrImage = innerElement.getAttribute("thumb");
										
										covers.add(attribute);
									}
								}
								
								bookData.coverItems = covers;
								// misc stays empty because nothing in the loop adds to it.
								bookData.nameValues = misc;
								// pageCount is overwritten with the update_version value read so
								// far, replacing the number parsed from the version tag above.
								bookData.pageCount  = version;
								
								this.products.add(bookData);
							}
						}
					}
				}
			}

			if (inputStream != null)
			{
				inputStream.close();
			}
		} 
		catch (IOException | ParserConfigurationException | SAXException | NumberFormatException e) 
		{
			// Errors are only logged, so callers get partly filled lists rather than an exception.
			e.printStackTrace();
		}
	}
}
