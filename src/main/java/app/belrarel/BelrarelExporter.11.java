package app.belrarel;

import android.content.Context;

import androidx.lifecycle.g0_2;
import app.cart.CartStore;
import app.printsquare.BelrarelWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import app.model.BookLayout;
import app.model.OrderItem;
import app.print.PhotoInfo;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.dravelin.PageXmlEditor;

import app.render.UploadUtils;

import app.upload.UploadDialog;

import files.FileUtils;
import util.PathUtil;
import util.XmlEditor;
import app.xbanner.XbannerUtils;

// Builds belrarel XML files for photo books and kids' books.
public class BelrarelExporter {

	/**
	 * 포토북 belrarel 생성
	 */
	public static void writeBookXml(CartStore cs, OrderItem item, String belrarel, String temp) {
		if(item.cachedFrameSet == null) item.cachedFrameSet = cs.loadXBannerProduct(item.id);
		BookLayout layoutInfo = item.cachedFrameSet;

		//xml 문서 작성
		String cachePath = PathUtil.concat(temp, "belrarel.xml");

		String configPath = layoutInfo.source;
		String result = null;
		ArrayList<PhotoInfo> images = layoutInfo.cartItems;

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(XbannerUtils.cachedConfigPath(configPath));

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputStream);

			//root element
			org.w3c.dom.Element rootElem = doc.getDocumentElement();
			
			NodeList nlList = rootElem.getChildNodes();
			int countImage = 0;
			for(int n=0; n<nlList.getLength(); n++)
			{	
				if(nlList.item(n).getNodeType() != Node.ELEMENT_NODE) continue;
				if(nlList.item(n).getNodeName().equals("book"))
				{
					NodeList pages = nlList.item(n).getChildNodes();
					for(int p=0; p<pages.getLength(); p++)
					{
						if(pages.item(p).getNodeType() != Node.ELEMENT_NODE) continue;
						
						if(pages.item(p).getNodeName().equals("page"))
						{
							NodeList frames = pages.item(p).getChildNodes();
							for(int f=0; f<frames.getLength(); f++)
							{
								Node frame = frames.item(f);
								if(frame.getNodeType() != Node.ELEMENT_NODE) continue;
								if(frame.getNodeName().equals("imageFrame"))
								{
									// A frame missing any of width, height, x or y makes
									// getNamedItem return null and throws NullPointerException.
									// This is not caught by the IOException, parser or SAX
									// handlers below.
									float frameWidth = Float.parseFloat(frame.getAttributes().getNamedItem("width").getTextContent());
									float frameHeight = Float.parseFloat(frame.getAttributes().getNamedItem("height").getTextContent());
									float frameX = Float.parseFloat(frame.getAttributes().getNamedItem("x").getTextContent());
									float frameY = Float.parseFloat(frame.getAttributes().getNamedItem("y").getTextContent());
									
									// Photos are consumed in document order across all pages, so
									// cartItems must hold at least as many entries as there are
									// imageFrame elements, or get throws
									// IndexOutOfBoundsException.
									PhotoInfo photo = images.get(countImage);

									//image 생성
									Element img = doc.createElement("image");
									//filename
									img.setAttribute("filename", "pp_" + String.format("%04d.", countImage) + photo.getExtension().toLowerCase(Locale.ENGLISH));
									img.setAttribute("src", UploadUtils.buildUploadUrl("https://files.example/storage/", UploadDialog.folder) + "pp_" + String.format("%04d.", countImage) + photo.getExtension().toLowerCase(Locale.ENGLISH));
									img.setAttribute("src-width", Integer.toString(photo.getSourceWidth()));
									img.setAttribute("src-height", Integer.toString(photo.getSourceHeight()));
									
									// Crop edges are in source-photo units, so this maps one
									// source unit to frame units; a zero-width crop (cropRight
									// equal to cropLeft) gives an infinite ratio.
									float ratioW = frameWidth/(photo.cropRight - photo.cropLeft);
									float ratioH = frameHeight/(photo.cropBottom - photo.cropTop);
									float width = photo.getWidth() * ratioW;
									float height = photo.getHeight() * ratioH;			
									// Shifting the scaled image left and up by the scaled crop
									// offset puts the crop's top-left corner on the frame's
									// origin. For example, with a 200-wide frame, a crop from 100
									// to 500 gives ratioW 0.5, an offset of 50, and x becomes
									// frameX - 50.
									float offX = photo.cropLeft * ratioW;
									float offY = photo.cropTop * ratioH; 
									
									img.setAttribute("x", Float.toString(frameX - offX));
									img.setAttribute("y", Float.toString(frameY - offY));
									img.setAttribute("width", Float.toString(width));
									img.setAttribute("height", Float.toString(height));
									img.setAttribute("angle", "0.0");
									
									//get rotation
									switch(photo.rotation)
									{
									case 0:
										img.setAttribute("rotate-flip", "none");
									break;
									case 90:
										img.setAttribute("rotate-flip", "rotate90");
									break;
									case 180:
										img.setAttribute("rotate-flip", "rotate180");
									break;
									case 270:
										img.setAttribute("rotate-flip", "rotate270");
									break;
									// Any rotation other than a multiple of 90 in 0..270 falls
									// back to no rotation.
									default:
										img.setAttribute("rotate-flip", "none");
									}

									img.setAttribute("align", "stretch");
									img.setAttribute("filter", "color:none");
															
									//add the images to the document
									frame.appendChild(img);
									
									//add the thumbnails to the document
									org.w3c.dom.Element thumb = doc.createElement("thumbnail");
									// The pre-increment makes thumbnails 1-based (01_preview.jpg
									// for the first frame), while the image filenames above use
									// the 0-based pp_0000 form. The counter must advance here,
									// after both filenames are built.
									thumb.appendChild(doc.createCDATASection(String.format("%s%s%02d_preview.%s", belrarel, "thumbnail/", ++countImage, "jpg")));
									frame.appendChild(thumb);
								}
							}
						}
					}
					
				}
			}
			
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
              transformer = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
              e.printStackTrace();
            }
            // If newTransformer failed, transformer is still null here and this call throws.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            StreamResult result2 = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            try {
              transformer.transform(source, result2);
            } catch (TransformerException e) {
              e.printStackTrace();
            }
            // The declaration is omitted from the transformer output and prepended by hand, so the
            // file always starts with exactly this UTF-8 header.
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
            e.printStackTrace();
		} catch (SAXException e) {
            e.printStackTrace();
		}
		
		// The stream is closed only on paths that reach here. A runtime exception from the loop
		// skips the close.
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
            File file = new File(cachePath);
            if(!FileUtils.exists(file)) file.createNewFile();
            
            FileOutputStream fos = new FileOutputStream(file);
            // When parsing failed, result is still null and this throws NullPointerException.
            // getBytes uses the platform default charset, not necessarily the UTF-8 that the
            // header declares.
            fos.write(result.getBytes());					            
            fos.close();
        } catch (IOException e) {
			e.printStackTrace();
		}                  
        
	}

	/**
	 * 키즈곰곰북 belrarel 만들기
	 * @throws BelrarelException
	 */
	public static void widenBook(Context context, CartStore cs, OrderItem item, String folderPath) throws BelrarelException {
		BookDocument doc = item.getKidsInfo(cs);
		
		Vector<PageXmlEditor> pages = doc.buildPages(context);
		
		BelrarelWriter pw = new BelrarelWriter(context);
		for(int i=0; i<pages.size(); i++) {
			PageXmlEditor page = pages.get(i);
			
			// One unloaded page aborts the whole book before anything is saved.
			if (!page.loaded) {
				throw new BelrarelException("8x8 키즈곰곰북 업로드에 실패 하였습니다.", "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}

			page.appendToPage(item.addressText, context);

            //widen the page by the document's extra width
			if(page.pageType == 1 && doc.pageWidth > 0){
				// The half-width is taken before the width attribute is changed, so the left/right
				// split uses the original geometry.
				float halfPage = page.getPageWidth() / 2;

				String newWidth = String.valueOf(Float.parseFloat(page.pageNode.getAttributes().getNamedItem("width").getNodeValue()) + doc.pageWidth);
				page.pageNode.getAttributes().getNamedItem("width").setNodeValue(newWidth);
				for(int c = 0; c < page.pageNode.getChildNodes().getLength(); c++){
					Node child = page.pageNode.getChildNodes().item(c);
					if(child.getNodeName().equals("image") && XmlEditor.hasAttributeValue(child, "src", "res:background")) {
						// The last underscore segment of the background filename is replaced with
						// the document's default border id, and its extension is kept. For
						// example, a_b_3.png with defaultBorder 7 becomes a_b_7.png. A filename
						// without a dot in its last segment makes ext[1] throw.
						String[] filename = child.getAttributes().getNamedItem("filename").getNodeValue().split("_");
						String[] ext = filename[filename.length - 1].split("\\.");
						String newFilename = "";
						for (int f = 0; f < filename.length - 1; f++) {
							newFilename += filename[f] + "_";
						}
						newFilename += doc.defaultBorder + "." + ext[1]; //new border id
						page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("filename").setNodeValue(newFilename);


                        //new width of the border
                        newWidth = String.valueOf(Float.parseFloat(child.getAttributes().getNamedItem("width").getNodeValue()) + doc.pageWidth);
                        page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("width").setNodeValue(newWidth);

						//TODO : adjust textframes!
					}else if(child.getNodeName().equals("image") && XmlEditor.hasAttributeValue(child, "src", "res:icon") ||
                            child.getNodeName().equals("imageFrame") ||
							child.getNodeName().equals("textFrame")){
						float xPos = Float.parseFloat(child.getAttributes().getNamedItem("x").getNodeValue());
						int angle = (int) g0_2.e(child, "angle");
						// Rotated text frames move by half the extra width, whatever side of the
						// page they are on. Every other element moves the full width only when it
						// starts past the midpoint.
						if(child.getNodeName().equals("textFrame") && angle != 0) {
							xPos = xPos + doc.pageWidth / 2;
							page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(xPos));
						}else if(xPos > halfPage){
							xPos = xPos + doc.pageWidth;
							page.pageNode.getChildNodes().item(c).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(xPos));
							// Child images inside a moved frame carry their own x, so they are
							// shifted by the same amount to keep them aligned with the frame.
							for(int n = 0; n < child.getChildNodes().getLength(); n++) {
								Node nchild = child.getChildNodes().item(n);
								if (nchild.getNodeName().equals("image") && nchild.getAttributes() != null && nchild.getAttributes().getNamedItem("x") != null) {
									xPos = Float.parseFloat(nchild.getAttributes().getNamedItem("x").getNodeValue()) + doc.pageWidth;
									nchild.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(xPos));
								}
							}
						}
					}
				}
			}
			
			// A page that BelrarelWriter rejects also aborts the export, and the message includes
			// the book's subtitle.
			if(!pw.addPage(page.pageNode)) {
				throw new BelrarelException(PathUtil.concat(doc.subtitle + " " + "8x8", " 키즈곰곰북 업로드에 실패 하였습니다."), "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}
		}

		// The path is joined by plain concatenation, so folderPath must already end with a
		// separator.
		pw.save(folderPath + "belrarel.xml");
		
	}

}
