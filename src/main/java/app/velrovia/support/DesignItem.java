/*
 * A serializable record of one design's text fields: names, codes, XML layout fields, file and
 * thumbnail locations and a URL.
 */
package app.velrovia.support;

import java.io.Serializable;
import java.util.ArrayList;

public class DesignItem implements Serializable {
    /**
     * Each field starts as an empty string rather than null, so reads need no null check until
     * something assigns null.
     */
    public String backXml = "";
    public String category = "";
    public String code = "";
    public String decoXml = "";
    public String designCode = "";
    public String designName = "";
    public String direction = "";
    public String fileName = "";
    public String group = "";
    public String imageName = "";
    public String key = "";
    public String label = "";
    public String layoutXml = "";
    public String sizeKey = "";
    public String thumbFile = "";
    public String thumbPath = "";
    public String thumbnail = "";
    public String title = "";
    public String url = "";
    public String xmlFile = "";
}
