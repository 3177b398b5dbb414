/*
 * Reads a height-map skin description from an XML file in the print-frame folder, chosen by the
 * given HeightMapInfo, and exposes what it found as public fields. The constructor first locates
 * the foreground, layer and master elements under the first skin element. From them it reads a
 * foreground file and size, a master file, and a mask rectangle. The raw DOM nodes stay available
 * in the node fields for callers that need more than these values.
 */
package app.model;

import android.content.Context;

import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SkinLoader {
    /**
     * Each node field is null when the skin has no such child or the file could not be read; the
     * value fields then keep 0 or null.
     */
    public Node foregroundNode = null;
    public float foregroundHeight;
    public String foregroundFile;
    public float foregroundWidth;
    public Node layerNode = null;
    public float maskHeight;
    public float maskWidth;
    public float maskX;
    public float maskY;
    public Node masterNode = null;
    public String masterFile;
    public HeightMapInfo info;
    /**
     * Full path of the parsed file: the print-frame folder plus info.getXmlFileName().
     */
    public String xmlPath;

    public SkinLoader(Context context, HeightMapInfo info) {
        this.info = info;
        try {
            this.foregroundNode = null;
            this.layerNode = null;
            this.masterNode = null;
            this.xmlPath = StoragePaths.printFramePath + this.info.getXmlFileName();
            // The stream is parsed in one step. An IOException, parser or SAX error lands in the
            // catches below, is printed and otherwise ignored, and leaves the fields at their
            // defaults.
            NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(this.xmlPath)).getDocumentElement().getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("skin")) {
                    NodeList skinChildNodes = node.getChildNodes();
                    for (int j = 0; j < skinChildNodes.getLength(); j++) {
                        Node childNode = skinChildNodes.item(j);
                        // If a skin repeats a child name, the later element replaces the earlier
                        // one.
                        if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("foreground")) {
                            this.foregroundNode = childNode;
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("layer")) {
                            this.layerNode = childNode;
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("master")) {
                            this.masterNode = childNode;
                        }
                    }
                    // Only the first skin element is used
                    break;
                }
            }
            // Reads only the foreground's direct file and rect children; the last of each wins.
            if (this.foregroundNode != null) {
                NodeList foregroundChildNodes = this.foregroundNode.getChildNodes();
                for (int i = 0; i < foregroundChildNodes.getLength(); i++) {
                    Node childNode2 = foregroundChildNodes.item(i);
                    if (childNode2.getNodeType() == Node.ELEMENT_NODE && childNode2.getNodeName().equals("file")) {
                        // getTextContent is taken as is, so whitespace inside the file element
                        // becomes part of the name.
                        this.foregroundFile = childNode2.getTextContent();
                    } else if (childNode2.getNodeType() == Node.ELEMENT_NODE && childNode2.getNodeName().equals("rect")) {
                        NamedNodeMap attributes = childNode2.getAttributes();
                        // Only width and height are read from the foreground rect. A missing
                        // attribute throws a NullPointerException that these catches do not
                        // handle.
                        this.foregroundWidth = Float.parseFloat(attributes.getNamedItem("width").getTextContent());
                        this.foregroundHeight = Float.parseFloat(attributes.getNamedItem("height").getTextContent());
                    }
                }
            }
            if (this.masterNode != null) {
                NodeList masterChildNodes = this.masterNode.getChildNodes();
                for (int i = 0; i < masterChildNodes.getLength(); i++) {
                    Node childNode3 = masterChildNodes.item(i);
                    if (childNode3.getNodeType() == Node.ELEMENT_NODE && childNode3.getNodeName().equals("file")) {
                        // As with the foreground, the last file child of master wins.
                        this.masterFile = childNode3.getTextContent();
                    }
                }
            }
            if (this.layerNode != null) {
                NodeList layerChildNodes = this.layerNode.getChildNodes();
                for (int i = 0; i < layerChildNodes.getLength(); i++) {
                    // Walks layer, maskimage, maskrect and then rect. Every matching rect
                    // overwrites the mask values, so the last one in document order is kept.
                    if (layerChildNodes.item(i).getNodeType() == Node.ELEMENT_NODE && layerChildNodes.item(i).getNodeName().equals("maskimage")) {
                        NodeList maskImageChildNodes = layerChildNodes.item(i).getChildNodes();
                        for (int j = 0; j < maskImageChildNodes.getLength(); j++) {
                            if (maskImageChildNodes.item(j).getNodeType() == Node.ELEMENT_NODE && maskImageChildNodes.item(j).getNodeName().equals("maskrect")) {
                                NodeList maskRectChildNodes = maskImageChildNodes.item(j).getChildNodes();
                                for (int k = 0; k < maskRectChildNodes.getLength(); k++) {
                                    if (maskRectChildNodes.item(k).getNodeType() == Node.ELEMENT_NODE && maskRectChildNodes.item(k).getNodeName().equals("rect")) {
                                        NamedNodeMap maskRectAttributes = maskRectChildNodes.item(k).getAttributes();
                                        // x, y, width and height must all be present and numeric,
                                        // or the uncaught runtime exception leaves the
                                        // constructor.
                                        this.maskX = Float.parseFloat(maskRectAttributes.getNamedItem("x").getTextContent());
                                        this.maskY = Float.parseFloat(maskRectAttributes.getNamedItem("y").getTextContent());
                                        this.maskWidth = Float.parseFloat(maskRectAttributes.getNamedItem("width").getTextContent());
                                        this.maskHeight = Float.parseFloat(maskRectAttributes.getNamedItem("height").getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
    }
}
