/*
 * Parses a layout XML file into page size, background images, icon images, photo frames and one
 * stroke setting for frame outlines. The constructor resets every field, creates the three lists
 * and then calls load, so a new instance is already filled. load walks book, then page, then the
 * page's child elements. An image element becomes a background or an icon according to its src
 * value. An imageFrame element becomes a frame, and the shapes inside it set the shared stroke
 * fields.
 */
package app.model;

import android.graphics.Color;

import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * 디카북 레이아웃 파일 관련 정보를 저장하기 위한 자료구조.
 */
public class CydaVoLayout implements Serializable {
	/**
	 * These come from the last page element read, because each page overwrites them.
	 */
	public float pageWidth;			// 페이지 너비
	public float pageHeight;			// 페이지 높이
	
	/**
	 * True only after a stroke value other than none or empty is parsed; the constructor and any
	 * none value set it false.
	 */
	public boolean hasStroke;
	/**
	 * Shape and stroke fields are shared by the whole layout; each ellipse or rect read overwrites
	 * them, so the last frame shape parsed wins.
	 */
	public int strokeColor;
	public float strokeWidth;
	/**
	 * 1 for ellipse, 0 for rect or no shape.
	 */
	public int shapeType;
	
	/**
	 * Lists are created by the constructor before load, so load must not run on an instance whose
	 * lists are null.
	 */
	public ArrayList<ParsedBackground> backgrounds;	// 배경 이미지 목록
	public ArrayList<ParsedFrame> frames;			// 사진 넣는 곳 틀 목록
	public ArrayList<ParsedIcon> icons;		// 아이콘 이미지 목록
	
	public class ParsedBackground implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fileName;	// 파일명
		public float width;			// 너비
		public float height;		// 높이
		public float positionX;	// x 좌표
		public float positionY;	// y 좌표
		
		public ParsedBackground() {
			fileName = "";
			width = 0;
			height = 0;
			positionX = 0;
			positionY = 0;
		}
		public String getPath() {
			// The storage folder and the file name from the XML are joined with no separator added
			// between them.
			return StoragePaths.cydavoPath + fileName;
		}
		
		/**
		 * Static setter on an inner class instance; it only assigns the field.
		 */
		public static void setHeight(ParsedBackground bg, float height)
		{
			bg.height = height;
		}
		
		public static void setWidth(ParsedBackground bg, float width)
		{
			bg.width = width;
		}
		
		public static void setPositionX(ParsedBackground bg, float positionX)
		{
			bg.positionX = positionX;
		}
		
		public static void setPositionY(ParsedBackground bg, float positionY)
		{
			bg.positionY = positionY;
		}
	}
	
	public class ParsedFrame implements Serializable {
		private static final long serialVersionUID = 1L;
		public float width;			// 너비
		public float height;		// 높이
		public float positionX;	// x 좌표
		public float positionY;	// y 좌표
		
		/**
		 * A frame carries only placement and size, with no file name.
		 */
		public ParsedFrame() {
			width = 0;
			height = 0;
			positionX = 0;
			positionY = 0;
		}
		
		public static void setHeight(ParsedFrame frame, float height)
		{
			frame.height = height;
		}
		
		public static void setWidth(ParsedFrame frame, float width)
		{
			frame.width = width;
		}
		
		public static void setPositionX(ParsedFrame frame, float positionX)
		{
			frame.positionX = positionX;
		}
		
		public static void setPositionY(ParsedFrame frame, float positionY)
		{
			frame.positionY = positionY;
		}
	}
	
	public class ParsedIcon implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fileName;		// 파일명
		public float width;			// 너비
		public float height;		// 높이
		public float positionX;	// x 좌표
		public float positionY;	// y 좌표
		
		public ParsedIcon() {
			fileName = "";
			width = 0;
			height = 0;
			positionX = 0;
			positionY = 0;
		}
		public String getPath() {
			return StoragePaths.cydavoPath + fileName;
		}
		
		public static void setFileName(ParsedIcon icon, String fileName)
		{
			icon.fileName = fileName;
		}
		
		public static void setHeight(ParsedIcon icon, float height)
		{
			icon.height = height;
		}
		
		public static void setWidth(ParsedIcon icon, float width)
		{
			icon.width = width;
		}
		
		public static void setPositionX(ParsedIcon icon, float positionX)
		{
			icon.positionX = positionX;
		}
		
		public static void setPositionY(ParsedIcon icon, float positionY)
		{
			icon.positionY = positionY;
		}
	}
	
	/**
	 * Appends parsed items to the existing lists, so calling it again duplicates entries. Parse
	 * and IO errors are printed and leave what was read so far; a missing attribute or bad number
	 * throws.
	 */
	public final void load(String filePath)
	{
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			NodeList rootChildNodes = DocumentBuilderFactory
					.newInstance()
					.newDocumentBuilder()
					.parse(inputStream)
					.getDocumentElement()
					.getChildNodes();
			for (int i = 0; i < rootChildNodes.getLength(); i++) {
				// Only book elements directly under the root are read, and inside them only page
				// elements; other tags at those levels are skipped.
				if(rootChildNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootChildNodes.item(i).getNodeName().equals("book")) {
					NodeList rootChildChildNodes = rootChildNodes.item(i).getChildNodes();
					for(int j = 0; j < rootChildChildNodes.getLength(); j++) {
						if(rootChildChildNodes.item(j).getNodeType() == Node.ELEMENT_NODE && rootChildChildNodes.item(j).getNodeName().equals("page")) {
							// With several pages in one file, every page appends to the same
							// lists, while the page size reflects only the last page.
							this.pageWidth = Float.parseFloat(rootChildChildNodes.item(j).getAttributes().getNamedItem("width").getTextContent());
							this.pageHeight = Float.parseFloat(rootChildChildNodes.item(j).getAttributes().getNamedItem("height").getTextContent());
							NodeList rootChildChildChildNodes = rootChildChildNodes.item(j).getChildNodes();
							for(int k = 0; k < rootChildChildChildNodes.getLength(); k++) {
								Node node = rootChildChildChildNodes.item(k);
								// Only element nodes do anything; text, whitespace and comment
								// children fall through to the empty cases.
								switch(node.getNodeType()) {
								case Node.ELEMENT_NODE:
									if(node.getNodeName().equals("image")) {
										// An image is a background only when src is exactly
										// res:background, and an icon only for res:icon; any other
										// src adds nothing.
										if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
											ParsedBackground bg = new ParsedBackground();
											bg.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											ParsedBackground.setWidth(bg, Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent()));
											ParsedBackground.setHeight(bg, Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent()));
											ParsedBackground.setPositionX(bg, Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent()));
											ParsedBackground.setPositionY(bg, Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent()));
											this.backgrounds.add(bg);
										} else if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
											ParsedIcon icon = new ParsedIcon();
											ParsedIcon.setFileName(icon, node.getAttributes().getNamedItem("filename").getTextContent());
											ParsedIcon.setWidth(icon, Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent()));
											ParsedIcon.setHeight(icon, Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent()));
											ParsedIcon.setPositionX(icon, Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent()));
											ParsedIcon.setPositionY(icon, Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent()));
											this.icons.add(icon);
										}
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
										ParsedFrame frame = new ParsedFrame();
										ParsedFrame.setWidth(frame, Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent()));
										ParsedFrame.setHeight(frame, Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent()));
										ParsedFrame.setPositionX(frame, Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent()));
										ParsedFrame.setPositionY(frame, Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent()));
										
										// Child shapes of a frame set only the shared stroke
										// fields, not the frame itself.
										for(int l = 0; l < node.getChildNodes().getLength(); ++l)
										{
											Node attrNode = node.getChildNodes().item(l);
											if (attrNode.getNodeType() == Node.ELEMENT_NODE && attrNode.getNodeName().equals("ellipse")) {
												// Each ellipse sets shapeType to 1 and each rect
												// sets it to 0, so a frame containing both keeps
												// whichever comes last.
												shapeType = 1;
												String attrsText = attrNode.getAttributes().getNamedItem("style").getTextContent();
												// The style is split as key:value pairs separated by
												// semicolons; spaces are not trimmed, so "stroke:
												// rgb(...)" will not match the key.
												String[] attrsArray = attrsText.split("\\;");
												
												for(int m = 0; m < attrsArray.length; ++m)
												{
													// A pair without a colon leaves keyVal of length 1,
													// and reading keyVal[1] then throws.
													String[] keyVal = attrsArray[m].split("\\:");
													
													// Keys are compared exactly, so a key with different
													// case or a leading space is ignored.
													if (keyVal[0].equals("stroke"))
													{
														if (keyVal[1] != null
																&& !keyVal[1].equals("none")
																&& !keyVal[1].equals(""))
														{
															this.hasStroke = true;
															// Expects rgb(r,g,b): the first four characters and
															// the last one are cut. For example rgb(10,20,30)
															// gives 10, 20 and 30.
															String[] rgbStrs = keyVal[1].substring(4, keyVal[1].length()-1).split("\\,");
															// The parts are not trimmed, so rgb(10, 20, 30) with
															// spaces throws NumberFormatException. Color.rgb
															// always yields an opaque colour.
															this.strokeColor = Color.rgb(Integer.valueOf(rgbStrs[0]), Integer.valueOf(rgbStrs[1]), Integer.valueOf(rgbStrs[2]));
														}
														else
														{
															this.hasStroke = false;
															this.strokeColor = Color.WHITE;
															// With no stroke the width is reset, but a later
															// stroke-width in the same style sets it again.
															this.strokeWidth = 0;
														}
													}
													else if(keyVal[0].equals("stroke-width"))
													{
														// The value must be a plain number such as 2 or 1.5;
														// a unit such as 2px throws NumberFormatException.
														this.strokeWidth = Float.valueOf(keyVal[1]);
													}
												}
											} else if (attrNode.getNodeType() == Node.ELEMENT_NODE && attrNode.getNodeName().equals("rect"))
											{
												// The rect branch parses the style exactly like the
												// ellipse branch and differs only in setting
												// shapeType to 0, so a change to one branch usually
												// needs the same change in the other.
												shapeType = 0;
												String attrsText = attrNode.getAttributes().getNamedItem("style").getTextContent();
												String[] attrsArray = attrsText.split("\\;");
												
												for(int m = 0; m < attrsArray.length; ++m)
												{
													String[] keyVal = attrsArray[m].split("\\:");
													
													if (keyVal[0].equals("stroke"))
													{
														if (keyVal[1] != null
																&& !keyVal[1].equals("none")
																&& !keyVal[1].equals(""))
														{
															this.hasStroke = true;
															String[] rgbStrs = keyVal[1].substring(4, keyVal[1].length()-1).split("\\,");
															this.strokeColor = Color.rgb(Integer.valueOf(rgbStrs[0]), Integer.valueOf(rgbStrs[1]), Integer.valueOf(rgbStrs[2]));
														}
														else
														{
															this.hasStroke = false;
															this.strokeColor = Color.WHITE;
															this.strokeWidth = 0;
														}
													}
													else if(keyVal[0].equals("stroke-width"))
													{
														this.strokeWidth = Float.valueOf(keyVal[1]);
													}
												}
											}
										}
										
										// The frame is added only after its shapes are read, so if
										// a style throws, neither this frame nor any later item is
										// added.
										this.frames.add(frame);
									}
									break;
								case Node.TEXT_NODE:
								default:
									break;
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
			// 파일 스트림을 닫습니다.
			if (inputStream != null) {
				try {
					// This close also runs when a runtime exception escapes the parse, so the file
					// is released in every case.
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fixed at 1, like the nested classes, and it stays 1 when fields change unless edited by
	 * hand.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Because load runs inside the constructor, a runtime exception from the file escapes here and
	 * no instance is returned. An IO or parser error still yields an instance holding whatever was
	 * read before it.
	 */
	public CydaVoLayout(String filePath) {
		this.pageWidth = 0;
		this.pageHeight = 0;
		
		this.hasStroke = false;
		// Opaque white, the same value as Color.WHITE used when a stroke is none.
		this.strokeColor = 0xFFFFFFFF;
		this.strokeWidth = 0;
		this.shapeType = 0;
		
		// Created empty before load, so a file that cannot be opened leaves empty lists rather
		// than null ones.
		this.backgrounds = new ArrayList<ParsedBackground>();
		this.frames = new ArrayList<ParsedFrame>();
		this.icons = new ArrayList<ParsedIcon>();
		
		// 디카북 레이아웃 파일을 파싱합니다.
		load(filePath);
	}
}
