/*
 * Serializable resource entry built either empty or from a JSON object with the keys id, name,
 * path, size, version, hot, desc and type.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceItem implements Serializable {
    private static final long serialVersionUID = 1;
    public String description;
    public String hot;
    public String itemId;
    public String itemName;
    public String path;
    public String size;
    public int type;
    public String version;

    public ResourceItem() {
        this.itemId = "";
        this.itemName = "";
        this.path = "";
        this.size = "0";
        this.version = "0";
        this.hot = "0";
        this.description = "";
        this.type = 0;
    }

    /**
     * Defaults are set first, then keys are read in order. A missing key throws JSONException,
     * which is swallowed, so earlier fields keep their JSON values and later ones their defaults;
     * for example, no "desc" leaves description empty and type 0. With no null check, a null
     * object throws NullPointerException at the first getString.
     */
    public ResourceItem(JSONObject resourceObj) {
        this.itemId = "";
        this.itemName = "";
        this.path = "";
        this.size = "0";
        this.version = "0";
        this.hot = "0";
        this.description = "";
        this.type = 0;
        try {
            this.itemId = resourceObj.getString("id");
            this.itemName = resourceObj.getString("name");
            this.path = resourceObj.getString("path");
            this.size = resourceObj.getString("size");
            this.version = resourceObj.getString("version");
            this.hot = resourceObj.getString("hot");
            this.description = resourceObj.getString("desc");
            this.type = resourceObj.getInt("type");
        } catch (JSONException e) {
        }
    }
}
