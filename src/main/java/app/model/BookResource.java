/*
 * Describes one book resource read from a JSON object.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BookResource implements Serializable {
    public static final long serialVersionUID = 1L;

    public int id = 0;
    public String name = "";
    public String path = "";
    public String type = "";
    public double size = 0;
    public int version = 0;
    public int sort = 0;
    public String imageName = "";
    public String xmlName = "";


    public BookResource(){

    }

    /**
     * Keys are read in the order below. The first missing or mistyped key throws and the catch
     * swallows it, so that field and every later one keep their defaults. For example, with no
     * "type" key, type, size, version, sort, imageName and xmlName stay unset.
     */
    public BookResource(JSONObject info) {
        try {
            id = info.getInt("id");
            name = info.getString("name");
            path = info.getString("path");
            type = info.getString("type");
            size = info.getDouble("size");
            version = info.getInt("version");
            sort = info.getInt("sort");
            imageName = info.getString("img");
            xmlName = info.getString("xml");
        } catch (Exception e) {
        }
    }
}
