/*
 * Builds the print-order XML for one photo from a template parsed out of the app assets. The
 * constructor parses the template and locates the root's first image element. writeImageXml then
 * appends a JSON options block and a timestamp to the root, and filename, source, thumbnail and
 * copies elements under that image element. Gloss, fitting, retouch, border and date print come
 * from the PhotoItem flags, and the crop box is clamped and rotated for landscape items. document,
 * root and imageNode are shared between these steps, and each writeImageXml call appends another
 * full set of elements.
 */
package app.model;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.UploadUtils;
import app.upload.UploadDialog;

public class PrintXmlBuilder {
	/**
	 * Stays null if the template cannot be read or parsed. writeImageXml then adds nothing,
	 * because its exception is swallowed.
	 */
	public Document document = null;
	public Element root = null;
	public Node imageNode = null;
	/**
	 * Set from item.copies partway through writeImageXml. It stays 0 if that call fails earlier.
	 */
	public int copyCount = 0;
	
	/**
	 * Only IO, parser configuration and SAX failures are caught and printed. A template without a
	 * top-level image element leaves imageNode null. writeImageXml then fails at the first append
	 * to it, after the JSON and lastupdate elements are already on the root.
	 */
	public PrintXmlBuilder(Context con) {
		InputStream is = null;
		try {
			imageNode = null;
			is = con.getAssets().open("print.xml");
			
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = df.newDocumentBuilder();
			document = db.parse(is);

			// get root node
			root = document.getDocumentElement();
			
			// get child node
			boolean find_image = false;
			
			NodeList nodes = root.getChildNodes();
			// Only direct children of the root are checked, not deeper elements. The loop stops at
			// the first element named image, so any later one is ignored.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String name = node.getNodeName();
					if (!find_image) {
						if (name.equals("image")) {
							imageNode = node;
							find_image = true;
						}
					}
				}
				if (find_image) break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();			
		} catch (SAXException e) {
			e.printStackTrace();			
		}
	}

	/**
	 * imageUrl is the base of the thumbnail URL, saveName names the uploaded file, and thumbName
	 * names its thumbnail. Any exception after the EXIF read is swallowed, so a failure partway
	 * leaves the elements appended up to that point in the document.
	 */
	public void writeImageXml(PhotoItem item, String imageUrl, String saveName, String thumbName) {
		int exifOrientation = 0;
		// If the file cannot be read, this only logs and keeps orientation 0. That is neither 6
		// nor 8, so no swap happens and 0 is written to exif_orientation.
		try {
			ExifInterface exif = new ExifInterface(item.path);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Log.e("PrintApp", "cannot read exif");
            e.printStackTrace();
		}

		try {
			// EXIF values 6 and 8 mean the picture is rotated 90 degrees. width and height are
			// swapped in the passed item itself, so calling this twice on
			// the same item swaps them back.
			if (exifOrientation == 6 || exifOrientation == 8) {
				int temp = item.width;
				item.width = item.height;
				item.height = temp;
			}
			
			
			// The options JSON is built by hand, with every value as a quoted string. gloss
			// follows paperType 1, fitting follows printType 1, retouch follows compenType 1, and
			// the rest are fixed. Its count is always "1"; the copy element's count attribute
			// carries item.copies.
			Node nodes = document.createElement("json");
			String strGloss;
			if (item.paperType == 1) {
				strGloss = "{\"gloss\":";
				strGloss += "\"true\"";
			} else {
				strGloss = "{\"gloss\":";
				strGloss += "\"false\"";
			}
			strGloss += ",\"border\":\"false\"";
			strGloss += ",\"fitting\":";
			if (item.printType == 1) {
				strGloss += "\"true\"";
			} else {
				strGloss += "\"false\"";
			}
			
			strGloss += ",\"retouch\":";
			if (item.compenType == 1) {
				strGloss += "\"true\"";
			} else {
				strGloss += "\"false\"";				
			}

			strGloss += ",\"coating\":\"false\"";
			strGloss += ",\"count\":\"1\"";
			strGloss += ",\"glossdisable\":\"false\"";
			strGloss +=",\"fittingdisable\":\"false\"";
			strGloss +=",\"retouchdisable\":\"false\"";
			strGloss +=",\"borderdisable\":\"false\"";
			strGloss +="}";;
			
			CDATASection cdataNodes1 = document.createCDATASection(strGloss);
			nodes.appendChild(cdataNodes1);
			root.appendChild(nodes);			

			Node lastUpdateNode = document.createElement("lastupdate");
			// Formatted at call time in the device's default time zone.
			Date today = new Date();
			// "HH" is the 24-hour clock, so 1 AM and 1 PM format differently.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String stringDate = dateFormat.format(today);
			
			CDATASection cdataNodes2 = document.createCDATASection(stringDate);
			lastUpdateNode.appendChild(cdataNodes2);
			root.appendChild(lastUpdateNode);			
			copyCount = item.copies;			
			
			Node fileNameNode = document.createElement("filename");
			CDATASection cdataNodes3 = document.createCDATASection(saveName);
			fileNameNode.appendChild(cdataNodes3);
			imageNode.appendChild(fileNameNode);						
			
			Node sourceNode = document.createElement("source");
			String objUrl = UploadDialog.folder; 
			// The source URL is the upload base, built from the storage root and
			// UploadDialog.folder, followed by saveName. Its width and height attributes carry the
			// size after any EXIF swap.
			String baseUrl = UploadUtils.buildUploadUrl(
					"https://bucket.storage.example/AppStorage/",
					UploadDialog.folder);
			CDATASection cdataNodes4 = document.createCDATASection(baseUrl + saveName);
			sourceNode.appendChild(cdataNodes4);
			
			Node widthNode1 = document.createAttribute("width");
			widthNode1.setTextContent("" + item.width);
			sourceNode.getAttributes().setNamedItem(widthNode1);			
			
			Node heightNode1 = document.createAttribute("height");
			heightNode1.setTextContent("" + item.height);
			sourceNode.getAttributes().setNamedItem(heightNode1);			
			
			imageNode.appendChild(sourceNode);
						
			Node thumbnailNode = document.createElement("thumbnail");
			// Example: imageUrl "u/" and thumbName "t.jpg" give "u/thumbnail/t.jpg". No slash is
			// added, so imageUrl must end with one.
			String thumbUrl = String.format("%s%s%s", imageUrl, "thumbnail/", thumbName); 
			CDATASection cdataNodes5 = document.createCDATASection(thumbUrl);
			thumbnailNode.appendChild(cdataNodes5);
			imageNode.appendChild(thumbnailNode);
			
			// copycount is fixed at "1" to match the single copy element. The number of prints
			// goes into that element's count attribute.
			Node copiesNode = document.createElement("copies");
			Node copiesAttri1 = document.createAttribute("copycount");
			copiesAttri1.setTextContent("1");
			copiesNode.getAttributes().setNamedItem(copiesAttri1);
						
			Node copyNode = document.createElement("copy");
			Node idNode = document.createAttribute("id");
			Node typeNode = document.createAttribute("type");
			// Print sizes (sizeType, as getPaperSizeLabel names them) map to ids out of order: 2
			// gives id3 and 3 gives id2. A size outside 0-10 leaves id and type empty.
			switch (item.sizeType) {			
			case 0:
				idNode.setTextContent("id0");
				typeNode.setTextContent("3.5X4");
				break;
			case 1:
				idNode.setTextContent("id1");
				typeNode.setTextContent("3.5X5");
				break;
			case 2:
				idNode.setTextContent("id3");
				typeNode.setTextContent("D4");
				break;
			case 3:
				idNode.setTextContent("id2");
				typeNode.setTextContent("4X6");
				break;
			case 4:
				idNode.setTextContent("id4");
				typeNode.setTextContent("5X7");
				break;
			case 5:
				idNode.setTextContent("id5");
				typeNode.setTextContent("6X8");
				break;
			case 6:
				idNode.setTextContent("id6");
				typeNode.setTextContent("8X10");
				break;
			case 7:
				idNode.setTextContent("id7");
				typeNode.setTextContent("10X14");
				break;
			case 8:
				idNode.setTextContent("id8");
				typeNode.setTextContent("11X14");
				break;
			case 9:
				idNode.setTextContent("id9");
				typeNode.setTextContent("12X17");
				break;
			case 10:
				idNode.setTextContent("id10");
				typeNode.setTextContent("A4");
				break;
			}
			copyNode.getAttributes().setNamedItem(idNode);
			copyNode.getAttributes().setNamedItem(typeNode);
			
			// Like gloss, retouch and dateprint below, border is "true" only for a flag value of
			// exactly 1. Zero or any other value gives "false".
			Node borderNode = document.createAttribute("border");
			if (item.border == 1) {
				borderNode.setTextContent("true");
			}
			else {
				borderNode.setTextContent("false");				
			}
			copyNode.getAttributes().setNamedItem(borderNode);
			
			Node glossNode = document.createAttribute("gloss");
			if (item.paperType == 1) {
				glossNode.setTextContent("true");
			}
			else {
				glossNode.setTextContent("false");								
			}	
			copyNode.getAttributes().setNamedItem(glossNode);			
			
			Node retouchNode = document.createAttribute("retouch");
			if (item.compenType == 1) {
				retouchNode.setTextContent("true");
			}
			else {
				retouchNode.setTextContent("false");								
			}	
			copyNode.getAttributes().setNamedItem(retouchNode);			
				
			// printType 1 gives paperfull and also switches on the crop box below. Any other value
			// gives imagefull with the full-image box.
			Node fittingNode = document.createAttribute("fitting");
			if (item.printType == 1) {
				fittingNode.setTextContent("paperfull");
			} else {
				fittingNode.setTextContent("imagefull");
			}
			copyNode.getAttributes().setNamedItem(fittingNode);			
			
			Node imagicNode = document.createAttribute("imagic");
			imagicNode.setTextContent("false");
			copyNode.getAttributes().setNamedItem(imagicNode);			
			
			Node coatingNode = document.createAttribute("coating");			
			coatingNode.setTextContent("false");
			copyNode.getAttributes().setNamedItem(coatingNode);			

			Node trimNode = document.createAttribute("trim");			
			trimNode.setTextContent("true");
			copyNode.getAttributes().setNamedItem(trimNode);			

			Node xNode = document.createAttribute("x");
			Node yNode = document.createAttribute("y");
			Node widthNode = document.createAttribute("width");
			Node heightNode = document.createAttribute("height");						
			// w is the shorter side and h the longer, whatever the orientation, so the default box
			// is portrait-shaped. Example: a 4000x3000 item gives w 3000 and h 4000.
			int orgW = item.width;
			int orgH = item.height;
			int w = 0, h = 0;
			w = (orgW < orgH) ? orgW : orgH;
			h = (orgW > orgH) ? orgW : orgH;
			int cropX = 0, cropY = 0, cropW = w, cropH = h;
			// crop right and bottom are absolute edges. Negative left or top edges are clipped to
			// 0, so the size runs from 0 to the right or bottom edge. Example: left -10, right 110
			// becomes x 0, width 110.
			if (item.printType == 1) {				
				cropX = (int)item.cropLeft;
				cropY = (int)item.cropTop;
				cropW = (int)item.cropRight;
				cropH = (int)item.cropBottom;
				if (cropX < 0) {
					cropX = 0;					
				}
				if (cropY < 0) {
					cropY = 0;					
				}
				// Example: left 100, top 50, right 2900 and bottom 3950 on w 3000, h 4000 give x
				// 100, y 50, width 2800 and height 3900. Width and height are then capped at w and
				// h.
				cropW = cropW - cropX;
				cropH = cropH - cropY;
				if (cropW > w) cropW = w;
				if (cropH > h) {
					cropH = h;
				}
			}
			
			// Portrait and square items use the box as computed.
			if (item.height >= item.width) {				
				xNode.setTextContent("" + cropX);
				yNode.setTextContent("" + cropY);
				widthNode.setTextContent("" + cropW);
				heightNode.setTextContent("" + cropH);
			}
			else {
				// landscape: the crop box is given rotated
				int offsetY = item.height - cropW - cropX;
				if (offsetY < 0) offsetY = 0;
				xNode.setTextContent("" + (cropY < 0 ? 0 : cropY) );
				yNode.setTextContent("" + offsetY);				
				widthNode.setTextContent("" + cropH);
				heightNode.setTextContent("" + cropW);					
			}
			copyNode.getAttributes().setNamedItem(xNode);
			copyNode.getAttributes().setNamedItem(yNode);
			copyNode.getAttributes().setNamedItem(widthNode);
			copyNode.getAttributes().setNamedItem(heightNode);

			
			Node priceNode = document.createAttribute("price");
			priceNode.setTextContent("0");
			copyNode.getAttributes().setNamedItem(priceNode);
			
			Node discountNode = document.createAttribute("discount");
			discountNode.setTextContent("0");
			copyNode.getAttributes().setNamedItem(discountNode);
			
			// Carries item.copies, the same value saved in copyCount.
			Node countNode = document.createAttribute("count");
			countNode.setTextContent("" + item.copies);
			copyNode.getAttributes().setNamedItem(countNode);
			
			Node bordercolorNode = document.createAttribute("bordercolor");
			bordercolorNode.setTextContent("255,255,255");
			copyNode.getAttributes().setNamedItem(bordercolorNode);
			
			Node glosstypeNode = document.createAttribute("glosstype");
			glosstypeNode.setTextContent("0");
			copyNode.getAttributes().setNamedItem(glosstypeNode);
			
			Node retouchtypeNode = document.createAttribute("retouchtype");
			retouchtypeNode.setTextContent("0");
			copyNode.getAttributes().setNamedItem(retouchtypeNode);
			
			
			Node datePrintNode = document.createAttribute("dateprint");
			if (item.dateMode == 1) {
				datePrintNode.setTextContent("true");
			}
			else {
				datePrintNode.setTextContent("false");				
			}
			copyNode.getAttributes().setNamedItem(datePrintNode);
			
			Node clenterTrimNode = document.createAttribute("centertrim");
			
			// These offsets centre the crop box in the w by h frame. Example: w 3000, h 4000 and a
			// 2800 by 3900 crop give cx 100 and cy 50, written "100, 50, 2800, 3900"; landscape
			// items swap each pair. Without printType 1 the box is the full frame, so it reads "0,
			// 0, w, h".
			int cx = (w - cropW) / 2;
			int cy = (h - cropH) / 2;
			String cxStr = "";
			if (item.height >= item.width) {
				cxStr = cx + ", " + cy + ", " + cropW + ", " + cropH;
				clenterTrimNode.setTextContent(cxStr);								
			}
			else {
				cxStr = cy + ", " + cx + ", " + cropH + ", " + cropW;
				clenterTrimNode.setTextContent(cxStr);				
			} 
			
			copyNode.getAttributes().setNamedItem(clenterTrimNode);
			
			// The raw EXIF orientation read at the start; 0 when the file had none or could not be
			// read.
			Node exifNode = document.createAttribute("exif_orientation");
			exifNode.setTextContent("" + exifOrientation);
			copyNode.getAttributes().setNamedItem(exifNode);

			// copy goes into copies, and copies into the image element, only at the end. An
			// exception in any attribute step leaves the image element with no copies child.
			copiesNode.appendChild(copyNode);
			imageNode.appendChild(copiesNode);
		} catch (Exception ex) {
		}		
	}			
}
