/*
 * Reads prices from a config.asp XML file kept in the transparent photocard folder. Each method
 * either downloads that file to the folder and returns "0" at once, or parses the local copy: the
 * root, or its fenralix_product_option child when present, holds group elements whose child
 * entries carry a product_count attribute. getOptionPrice collects the option elements under
 * entries that match the count and looks one up by code, while getSalePrice reads the sale_price
 * attribute of a matching entry itself. Both return "0" when nothing matches or reading fails.
 */
package app.photocard.model;

import android.content.Context;

import app.printpreview.ViewUtils;
import app.printsquare.ArrayListFactory;
import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProductConfigReader
{
    /**
     * One option element read from a matching entry: its code and price attribute values, either
     * of which stays null when absent.
     */
    public static class ProductOption
    {
        public String code;
        public String price;
    }

    public static String getOptionPrice(Context context, boolean download, String code, int productCount)
    {
        ArrayList list = ArrayListFactory.create(context);
        String path = (new StringBuilder()).append(StoragePaths.transPhotocardFolderPath).append("config.asp").toString();
        // A download call never reads the file, so getting a price takes a second call with
        // download false once the file is stored.
        if (download)
        {
            AppUtils.downloadFile("https://downloads.example//download/transparency_card_s2/config.asp", path);
            return "0";
        }
        try
        {
            FileInputStream stream = new FileInputStream(path);
            // Without a fenralix_product_option element, the root's own
            // children are searched instead.
            NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("fenralix_product_option"))
                {
                    childNodes = childNodes.item(i).getChildNodes();
                    break;
                }
            }

            // Element children of the root or of the option element are groups, and each group's
            // element children are the entries tested below.
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                Node node = childNodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                NodeList nodelist = node.getChildNodes();
                for (int j = 0; j < nodelist.getLength(); j++)
                {
                    Node node1 = nodelist.item(j);
                    if (node1.getNodeType() != Node.ELEMENT_NODE)
                    {
                        continue;
                    }
                    boolean matched = false;
                    for (int k = 0; k < node1.getAttributes().getLength(); k++)
                    {
                        Node node2 = node1.getAttributes().item(k);
                        // An entry matches when its product_count parses to productCount; a value
                        // that is not an integer throws NumberFormatException, which the catch
                        // below does not cover, so it reaches the caller.
                        if (node2.getNodeName().equals("product_count") && Integer.parseInt(node2.getNodeValue()) == productCount)
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (matched)
                    {
                        // Every element child of a matching entry adds one option, whatever its
                        // tag name.
                        for (int k = 0; k < node1.getChildNodes().getLength(); k++)
                        {
                            Node optionNode = node1.getChildNodes().item(k);
                            if (optionNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                ProductOption option = new ProductOption();
                                for (int m = 0; m < optionNode.getAttributes().getLength(); m++)
                                {
                                    Node node3 = optionNode.getAttributes().item(m);
                                    // An attribute that is missing
                                    // leaves its field null.
                                    if (node3.getNodeType() == Node.ATTRIBUTE_NODE)
                                    {
                                        if (node3.getNodeName().equals("code"))
                                        {
                                            option.code = node3.getNodeValue();
                                        } else
                                        if (node3.getNodeName().equals("price"))
                                        {
                                            option.price = node3.getNodeValue();
                                        }
                                    }
                                }
                                list.add(option);
                            }
                        }
                    }
                    // The lookup runs after every entry, matched or not, over all options
                    // collected so far, and the first whose code equals the argument wins. For an
                    // entry with product_count 10 holding options with code A price 500 and code B
                    // price 700, asking for B with count 10 returns "700". code must not be null
                    // once any option has been collected.
                    int k = 0;
                    while (k < list.size())
                    {
                        ProductOption option = (ProductOption) list.get(k);
                        if (code.equals(option.code))
                        {
                            return option.price;
                        }
                        k++;
                    }
                }
            }
            // No match returns "0", the same value as a download call or a read failure, so
            // callers cannot tell these cases apart.
            return "0";
        }
        catch (IOException | ParserConfigurationException | SAXException e)
        {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Unlike getOptionPrice, this reads attributes of the entry element itself, not of its
     * children.
     */
    public static String getSalePrice(Context context, boolean download, int productCount)
    {
        String s1 = ViewUtils.initBuilder(context).append(StoragePaths.transPhotocardFolderPath).append("config.asp").toString();
        if (download)
        {
            AppUtils.downloadFile("https://downloads.example//download/transparency_card_s2/config.asp", s1);
            return "0";
        }
        try
        {
            FileInputStream stream = new FileInputStream(s1);
            NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement().getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++)
            {
                if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("fenralix_product_option"))
                {
                    childNodes = childNodes.item(j).getChildNodes();
                    break;
                }
            }

            for (int j = 0; j < childNodes.getLength(); j++)
            {
                Node node = childNodes.item(j);
                if (node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                NodeList nodelist = node.getChildNodes();
                for (int k = 0; k < nodelist.getLength(); k++)
                {
                    Node node1 = nodelist.item(k);
                    if (node1.getNodeType() != Node.ELEMENT_NODE)
                    {
                        continue;
                    }
                    for (int l = 0; l < node1.getAttributes().getLength(); l++)
                    {
                        Node node2 = node1.getAttributes().item(l);
                        // The first entry whose product_count matches and which has a sale_price
                        // attribute gives the result; a matching entry without sale_price lets the
                        // search continue to later entries.
                        if (node2.getNodeName().equals("product_count") && Integer.parseInt(node2.getNodeValue()) == productCount)
                        {
                            for (int m = 0; m < node1.getAttributes().getLength(); m++)
                            {
                                Node node3 = node1.getAttributes().item(m);
                                if (node3.getNodeName().equals("sale_price"))
                                {
                                    return node3.getNodeValue();
                                }
                            }
                        }
                    }
                }
            }
            return "0";
        }
        catch (IOException | ParserConfigurationException | SAXException e)
        {
            e.printStackTrace();
        }
        return "0";
    }
}
