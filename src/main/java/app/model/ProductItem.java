/*
 * Serializable product with a size, name, cover, three price strings and a numeric case type,
 * built either empty or from a JSON object.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem implements Serializable {
    private static final long serialVersionUID = 1;
    public int caseType;
    public String cover;
    public String discountPrice;
    public String name;
    public String pagePrice;
    public String sellingPrice;
    public String size;

    public ProductItem() {
        this.size = "";
        this.name = "";
        this.cover = "";
        this.sellingPrice = "0";
        this.discountPrice = "0";
        this.pagePrice = "0";
        this.caseType = 0;
    }

    /**
     * Defaults are set first, so a null object yields defaults. Keys are read in order, and a
     * missing key throws JSONException, which is printed; fields read before it keep their JSON
     * values and the rest keep defaults. For example, without "cover" only size and name are
     * taken.
     */
    public ProductItem(JSONObject productObj) {
        this.size = "";
        this.name = "";
        this.cover = "";
        this.sellingPrice = "0";
        this.discountPrice = "0";
        this.pagePrice = "0";
        this.caseType = 0;
        if (productObj != null) {
            try {
                this.size = productObj.getString("size");
                this.name = productObj.getString("name");
                this.cover = productObj.getString("cover");
                this.sellingPrice = productObj.getString("selling_price");
                this.discountPrice = productObj.getString("discount_price");
                this.pagePrice = productObj.getString("page_price");
                // A case_type of "m_case" gives 1, "t_case" gives 2, and any other value leaves 0.
                if (productObj.getString("case_type").equals("m_case")) {
                    this.caseType = 1;
                } else if (productObj.getString("case_type").equals("t_case")) {
                    this.caseType = 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
