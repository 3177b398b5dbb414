package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.cart.CartStore;
import dom.DomUtil;
import app.model.MediaItem;
import app.model.OrderItem;
import app.printsquare.ErrorLog;
import app.printsquare.BelrarelWriter;
import fenralix.app.longsticker.StickerPage;
import fenralix.app.mask.MaskPage;
import fenralix.app.photobook.PhotoBookRegistry;
import app.galrilio.ui.PageImage;
import app.upload.UploadDialog;
import util.AttrUtil;
import util.PathUtil;
import app.cydavo.XmlValues;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BelrarelExporter {
	// Builds the image nodes of every long-sticker page and writes belrarel.xml into outDir.
	public static File exportLongSticker(Context context, CartStore cartStore, OrderItem orderItem, String outDir) throws BelrarelException {
		Vector<StickerPage> stickerPages = orderItem.getFrameInfo(cartStore).getPages(context);
		BelrarelWriter belrarel = new BelrarelWriter(context);
		for (int nPage = 0; nPage < stickerPages.size(); nPage++) {
			StickerPage stickerPage = stickerPages.get(nPage);
			// Every page must have a background; the export stops at the first page without one.
			if (stickerPage.hasBackground == false) {
				throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n" + "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}
			// The index set here feeds the "g" value of the impo-j block.
			stickerPage.index = nPage;
			ArrayList<Node> highImages = new ArrayList<Node>();
			ArrayList<Node> lowImages = new ArrayList<Node>();
			Element pageElement = (Element) stickerPage.pageNode;
			Attr pageType = stickerPage.document.createAttribute("type");
			stickerPage.pageNode.getAttributes().setNamedItem(pageType);

			for (int i = 0; i < stickerPage.imageFrames.size(); i++) {
				StickerPage.ImageFrame imageFrame = stickerPage.imageFrames.get(i);
				PageImage pageImage = stickerPage.pageImages.get(i);

				if (pageImage != null) { // Insert Image Element
					try {
						Node smaskAttr;
						String[] nameExtensionParts = pageImage.name.split("\\.");
						// Only the text after the last dot of the file name is checked and the
						// match is case-sensitive, so "a.PNG" gets the 0.1 tint.
						if (nameExtensionParts[nameExtensionParts.length - 1].equals("png")) {
							smaskAttr = imageFrame.owner.document.createAttribute("spotcolor");
							smaskAttr.setTextContent("ink:HPI-White;tint:1.0;composite:over;name:smask;");
						} else {
							smaskAttr = imageFrame.owner.document.createAttribute("spotcolor");
							smaskAttr.setTextContent("ink:HPI-White;tint:0.1;composite:over;name:smask;");
						}
						imageFrame.node.getAttributes().setNamedItem(smaskAttr);
						if (pageImage.flipped) {
							if (pageImage.cropIndex > -1) {
								// With a crop color, the frame is moved 4.55 inward on each side;
								// a 100 × 100 frame at (0, 0) becomes 90.9 × 90.9 at (4.55, 4.55).
								float x = imageFrame.left + 4.55f; // 접지선보다 조금 안쪽으로 4.55
								float y = imageFrame.top + 4.55f;
								float w = imageFrame.width - 9.1f;
								float h = imageFrame.height - 9.1f;

								Node xAttr = imageFrame.owner.document.createAttribute("x");
								xAttr.setTextContent(x + "");
								imageFrame.node.getAttributes().setNamedItem(xAttr);

								Node yAttr = imageFrame.owner.document.createAttribute("y");
								yAttr.setTextContent(y + "");
								imageFrame.node.getAttributes().setNamedItem(yAttr);

								Node widthAttr = imageFrame.owner.document.createAttribute("width");
								widthAttr.setTextContent(w + "");
								imageFrame.node.getAttributes().setNamedItem(widthAttr);

								Node heightAttr = imageFrame.owner.document.createAttribute("height");
								heightAttr.setTextContent(h + "");
								imageFrame.node.getAttributes().setNamedItem(heightAttr);
							} else {
								float x = imageFrame.left;
								float y = imageFrame.top;
								float w = imageFrame.width;
								float h = imageFrame.height;

								Node xAttr = imageFrame.owner.document.createAttribute("x");
								xAttr.setTextContent(x + "");
								imageFrame.node.getAttributes().setNamedItem(xAttr);

								Node yAttr = imageFrame.owner.document.createAttribute("y");
								yAttr.setTextContent(y + "");
								imageFrame.node.getAttributes().setNamedItem(yAttr);

								Node widthAttr = imageFrame.owner.document.createAttribute("width");
								widthAttr.setTextContent(w + "");
								imageFrame.node.getAttributes().setNamedItem(widthAttr);

								Node heightAttr = imageFrame.owner.document.createAttribute("height");
								heightAttr.setTextContent(h + "");
								imageFrame.node.getAttributes().setNamedItem(heightAttr);
							}
						}

						Node image = imageFrame.owner.document.createElement("image");

						if (pageImage.flipped) {
							float left, top, width, height;
							if (pageImage.cropIndex > -1) {
								// For flipped images the fields are read as edges: endX is the
								// left edge and endY the right, cropLeft the top and cropTop the
								// bottom, so width = endY - endX and height = cropTop - cropLeft.
								left = (float) pageImage.endX;
								left += 4.55f;
								top = (float) pageImage.cropLeft;
								width = (float) pageImage.endY - (float) pageImage.endX;
								height = (float) pageImage.cropTop - (float) pageImage.cropLeft;

								// With a crop color set, the image is inset 4.55 on each side, so
								// each dimension shrinks by 9.1 (2 × 4.55), matching the frame
								// inset above.
								width = width - 9.1f; // 접지선보다 조금 안쪽으로 9
								height = height - 9.1f;
								top += 4.55f;
							} else {
								left = (float) pageImage.endX;
								top = (float) pageImage.cropLeft;
								width = (float) pageImage.endY - (float) pageImage.endX;
								height = (float) pageImage.cropTop - (float) pageImage.cropLeft;
							}
							Node xAttr = imageFrame.owner.document.createAttribute("x");
							xAttr.setTextContent(left + "");
							image.getAttributes().setNamedItem(xAttr);

							Node yAttr = imageFrame.owner.document.createAttribute("y");
							yAttr.setTextContent(top + "");
							image.getAttributes().setNamedItem(yAttr);

							Node widthAttr = imageFrame.owner.document.createAttribute("width");
							widthAttr.setTextContent(width + "");
							image.getAttributes().setNamedItem(widthAttr);

							Node heightAttr = imageFrame.owner.document.createAttribute("height");
							heightAttr.setTextContent(height + "");
							image.getAttributes().setNamedItem(heightAttr);
						}

						Node fileName = imageFrame.owner.document.createAttribute("filename");
						fileName.setTextContent(pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
						image.getAttributes().setNamedItem(fileName);

						Node s3_src = imageFrame.owner.document.createAttribute("src");
						String s3_prefix = "https://storage.example/AppStorage/";
						s3_src.setTextContent(s3_prefix + UploadDialog.folder + pageImage.memo + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
						image.getAttributes().setNamedItem(s3_src);

						String fsrcPath = pageImage.name;

						// Only the bounds are decoded; if the file cannot be read, outWidth and
						// outHeight stay -1 and are written as is.
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inJustDecodeBounds = true; // 실제 비트맵 파일 읽지 않고
						// 정보만 읽음
						BitmapFactory.decodeFile(fsrcPath, bmOptions);
						int fsrcWidth = bmOptions.outWidth;
						int fsrcHeight = bmOptions.outHeight;

						// 원본 이미지크기 설정
						Node srcWidth = imageFrame.owner.document.createAttribute("src-width");
						srcWidth.setTextContent(fsrcWidth + "");
						image.getAttributes().setNamedItem(srcWidth);

						Node srcHeidth = imageFrame.owner.document.createAttribute("src-height");
						srcHeidth.setTextContent(fsrcHeight + "");
						image.getAttributes().setNamedItem(srcHeidth);

						Node filter = imageFrame.owner.document.createAttribute("filter");
						filter.setTextContent("color:none");
						image.getAttributes().setNamedItem(filter);

						Node align = imageFrame.owner.document.createAttribute("align");
						align.setTextContent(pageImage.flipped ? "stretch" : "outer");
						image.getAttributes().setNamedItem(align);

						Node rotateFlip = imageFrame.owner.document.createAttribute("rotate-flip");
						// Only 0, 90, 180 and 270 are mapped; any other angle leaves rotate-flip
						// with empty text.
						if (pageImage.angle == 0) {
							rotateFlip.setTextContent("none");
						} else if (pageImage.angle == 90) {
							rotateFlip.setTextContent("rotate90");
						} else if (pageImage.angle == 180) {
							rotateFlip.setTextContent("rotate180");
						} else if (pageImage.angle == 270) {
							rotateFlip.setTextContent("rotate270");
						}
						image.getAttributes().setNamedItem(rotateFlip);

						imageFrame.node.appendChild(image);
					} catch (Exception e) {
						ErrorLog.e("Error =", e, "Error");
					}

					// Paints the first rect child of the frame with the palette color at cropIndex
					// for both fill and stroke, and sets its target to auto; cropIndex must be
					// within paletteNames.
					if (pageImage.cropIndex > -1) {
						NodeList children = imageFrame.node.getChildNodes();
						for (int j = 0; j < children.getLength(); j += 1) {
							Node child = children.item(j);
							if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("rect")) {
								String color = PhotoBookRegistry.paletteNames[pageImage.cropIndex];
								XmlValues.setAttributeText(child, "style", PathUtil.join(
										PathUtil.join(
												PathUtil.join(
														PathUtil.join("fill:", color), ";fill-opacity:1; stroke:"), color), ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;"));

								Attr overlayAttr = imageFrame.owner.document.createAttribute("target");
								overlayAttr.setTextContent("auto");
								child.getAttributes().setNamedItem(overlayAttr);
								break;
							}
						}
					}
					// The frame is cloned only after the image and rect edits, so the copy carries
					// them; the original frame is removed from the page later.
					Node clone = imageFrame.node.cloneNode(true);
					highImages.add(clone);
				}
			}

			if (stickerPage.iconImages.size() > 0) {
				for (StickerPage.IconImage iconImage : stickerPage.iconImages) {
					Node clone = iconImage.node.cloneNode(true);
					lowImages.add(clone);
				}
			}

			// Walks children from the end so removing one does not shift the indices still to
			// visit; imageFrame nodes and icon images whose src is "res:icon" are dropped because
			// their clones are re-added below.
			for (int i = DomUtil.remainingChildren(stickerPage.pageNode, 1); i >= 0; i--) {
				Node child = stickerPage.pageNode.getChildNodes().item(i);
				if ((child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("imageFrame")) || (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("image") && AttrUtil.hasAttributeValue(child, "src", "res:icon"))) {
					stickerPage.pageNode.removeChild(child);
				}
			}
			Node impoCDATA = stickerPage.document.createElement("impo-j");
			// The page JSON is wrapped in a CDATA marker as plain text; "g" is the 1-based page
			// number, so page index 0 gives "g":"1".
			String code = "<![CDATA[{\"g\":\"" + (stickerPage.index + 1) + "\"," + "\"i\":\"1\"," + "\"r\":\"0\"," + "\"count\":\"" + stickerPage.count + "\"," + "\"w\":\"" + stickerPage.getWidth() + "\"," + "\"h\":\"" + stickerPage.getHeight() + "\"}]]>";
			impoCDATA.setTextContent(code);
			// The impo-j element goes in as the first child, ahead of every re-added image, so it
			// stays first on the page.
			pageElement.insertBefore(impoCDATA, pageElement.getFirstChild());

			// Layering order: icons whose id contains "low" first, then the photo frames, then
			// icons whose id contains "high", so high icons draw on top. An icon whose id has
			// neither word is never re-added.
			for (int i = 0; i < lowImages.size(); i++) {
				if (((Element) lowImages.get(i)).getAttribute("id").contains("low")) {
					pageElement.appendChild(lowImages.get(i));
				}
			}

			for (int i = 0; i < highImages.size(); i++) {
				pageElement.appendChild(highImages.get(i));
			}

			for (int i = 0; i < lowImages.size(); i++) {
				if (((Element) lowImages.get(i)).getAttribute("id").contains("high")) {
					pageElement.appendChild(lowImages.get(i));
				}
			}

			// A failed upload of any page aborts the whole export, and belrarel.xml is not written.
			if (!belrarel.uploadNode(stickerPage.pageNode)) {

				throw new BelrarelException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n" + "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
			}
		}

		// outDir is joined directly, so it must end with a path separator.
		String belrarelXmlPath = outDir + "belrarel.xml";
		belrarel.uploadFile(belrarelXmlPath);
		return new File(belrarelXmlPath);
	}

	// Builds the image nodes of the mask page and writes belrarel.xml into outDir.
	public static void exportMask(Context context, CartStore cartStore, OrderItem orderItem, String outDir) throws BelrarelException {
		MaskPage maskPage = cartStore.loadMaskInfo(orderItem.id).parse(context);
		BelrarelWriter belrarel = new BelrarelWriter(context);

		// Assumes the mask page has a color attribute; the page background is set to none.
		Node color = maskPage.pageNode.getAttributes().getNamedItem("color");
		color.setNodeValue("none");
		ArrayList<Node> drawFrame = new ArrayList<Node>();
		ArrayList<Node> iconFrame = new ArrayList<Node>();
		Element pageElement = (Element) maskPage.pageNode;

		for (int i = 0; i < maskPage.frames.size(); i++) {
			MaskPage.FrameNode imageNode = maskPage.frames.get(i);
			MediaItem pageImage = maskPage.mediaItems.get(i);
			if (pageImage != null) { // Insert Image Element
				try {
					Node image = imageNode.owner.document.createElement("image");

					if (pageImage.selected) {
						float left, top, width, height;
						// When type is a multiple of 180, posY - posX is the width; for 90 or 270
						// the two spans swap, so the frame width comes from scaleY - scaleX.
						if (pageImage.type % 180 == 0) {
							left = (float) pageImage.posX;
							top = (float) pageImage.scaleX;
							width = (float) pageImage.posY - (float) pageImage.posX;
							height = (float) pageImage.scaleY - (float) pageImage.scaleX;
						} else {
							left = (float) pageImage.posX;
							top = (float) pageImage.scaleX;
							width = (float) pageImage.scaleY - (float) pageImage.scaleX;
							height = (float) pageImage.posY - (float) pageImage.posX;
						}
						Node xAttr = imageNode.owner.document.createAttribute("x");
						xAttr.setTextContent(left + "");
						image.getAttributes().setNamedItem(xAttr);

						Node yAttr = imageNode.owner.document.createAttribute("y");
						yAttr.setTextContent(top + "");
						image.getAttributes().setNamedItem(yAttr);

						Node widthAttr = imageNode.owner.document.createAttribute("width");
						widthAttr.setTextContent(width + "");
						image.getAttributes().setNamedItem(widthAttr);

						Node heightAttr = imageNode.owner.document.createAttribute("height");
						heightAttr.setTextContent(height + "");
						image.getAttributes().setNamedItem(heightAttr);
					}

					Node fileName = imageNode.owner.document.createAttribute("filename");
					fileName.setTextContent(pageImage.label + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
					image.getAttributes().setNamedItem(fileName);

					Node s3_src = imageNode.owner.document.createAttribute("src");
					String s3_prefix = "https://storage.example/AppStorage/";
					s3_src.setTextContent(s3_prefix + UploadDialog.folder + pageImage.label + "." + pageImage.getExtension().toLowerCase(Locale.ENGLISH));
					image.getAttributes().setNamedItem(s3_src);

					String fsrcPath = pageImage.filePath;

					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true; // 실제 비트맵 파일 읽지 않고
					// 정보만 읽음
					BitmapFactory.decodeFile(fsrcPath, bmOptions);
					int fsrcWidth = bmOptions.outWidth;
					int fsrcHeight = bmOptions.outHeight;

					// 원본 이미지크기 설정
					Node srcWidth = imageNode.owner.document.createAttribute("src-width");
					srcWidth.setTextContent(fsrcWidth + "");
					image.getAttributes().setNamedItem(srcWidth);

					Node srcHeidth = imageNode.owner.document.createAttribute("src-height");
					srcHeidth.setTextContent(fsrcHeight + "");
					image.getAttributes().setNamedItem(srcHeidth);

					Node filter = imageNode.owner.document.createAttribute("filter");
					filter.setTextContent("color:none");
					image.getAttributes().setNamedItem(filter);

					Node align = imageNode.owner.document.createAttribute("align");
					align.setTextContent(pageImage.selected ? "stretch" : "outer");
					image.getAttributes().setNamedItem(align);

					Node rotateFlip = imageNode.owner.document.createAttribute("rotate-flip");
					if (pageImage.type == 0) {
						rotateFlip.setTextContent("none");
					} else if (pageImage.type == 90) {
						rotateFlip.setTextContent("rotate90");
					} else if (pageImage.type == 180) {
						rotateFlip.setTextContent("rotate180");
					} else if (pageImage.type == 270) {
						rotateFlip.setTextContent("rotate270");
					}
					image.getAttributes().setNamedItem(rotateFlip);
					// The image is moved into editDocument before it is appended to the frame
					// node.
					imageNode.owner.editDocument.adoptNode(image);

					imageNode.node.appendChild(image);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The frame is cloned even if building the image failed, so it may go out without
				// an image.
				Node clone = imageNode.node.cloneNode(true);
				drawFrame.add(clone);
			}
		}

		if (maskPage.iconNodes.size() > 0) {
			for (MaskPage.ImageNode imageNode : maskPage.iconNodes) {
				Node clone = imageNode.node.cloneNode(true);
				iconFrame.add(clone);
			}
		}

		// Icons whose id contains "low" are added before the imageFrame and image children are
		// removed, so the removal loops below also take out any that are image elements.
		for (int i = 0; i < iconFrame.size(); i++) {
			if (((Element) iconFrame.get(i)).getAttribute("id").contains("low")) {
				maskPage.document.adoptNode(iconFrame.get(i));
				pageElement.appendChild(iconFrame.get(i));
			}
		}

		/* imageFrame 삭제 */
		for (int i = DomUtil.remainingChildren(maskPage.pageNode, 1); i >= 0; i--) {
			Node child = maskPage.pageNode.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("imageFrame")) {
				maskPage.pageNode.removeChild(child);
			}
		}

		NodeList imageNodes = pageElement.getElementsByTagName("image");
		// Removes every direct image child of the page, including low icons added just above. The
		// imageNodes list is not used again.
		for (int i = DomUtil.remainingChildren(maskPage.pageNode, 1); i >= 0; i--) {
			Node child = maskPage.pageNode.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("image")) {
				maskPage.pageNode.removeChild(child);
			}
		}

		// The frame clones are adopted into the page document before they are appended, then high
		// icons are added last so they sit on top.
		for (int i = 0; i < drawFrame.size(); i++) {
			maskPage.document.adoptNode(drawFrame.get(i));
			pageElement.appendChild(drawFrame.get(i));
		}

		for (int i = 0; i < iconFrame.size(); i++) {
			if (((Element) iconFrame.get(i)).getAttribute("id").contains("high")) {
				maskPage.document.adoptNode(iconFrame.get(i));
				pageElement.appendChild(iconFrame.get(i));
			}
		}

		// If the upload fails, the export throws and belrarel.xml is not written.
		if (!belrarel.uploadNode(maskPage.pageNode)) {
			throw new BelrarelException("마스크 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n" + "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
		}

		belrarel.uploadFile(outDir + "belrarel.xml");
	}
}
