/*
 * Stand-in for the shop's product information endpoint that part "others" calls (not a copy of the shop's server):
 * preview.class.asp mode=cydavo_information, the photo pack's size and sale price, worked out from the shop's price
 * list (stubs/server/prices.json) by the pack's type, size and cover.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;

public final class OthersEndpoints {

    private OthersEndpoints() {
    }

    public static void register() {
        ShopServer.on("/api/preview.class.asp", OthersEndpoints::preview);
        ShopServer.on("/preview.class.asp", OthersEndpoints::preview); // "//api/..." as the JDK reads its first folder for a host
    }

    /** A pack (book_type UT or UZ, book_size WxH in inches, book_cover H or S): its size in cm and its sale price. */
    static Object preview(ShopServer.Request request) throws Exception {
        if (!request.param("mode").equals("cydavo_information")) return null;
        String type = request.param("book_type").equals("UZ") ? "UT" : request.param("book_type");
        File prices = new File(ShopServer.files().getParentFile(), "prices.json");
        JSONArray list = new JSONArray(new String(Files.readAllBytes(prices.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject price = list.getJSONObject(i);
            if (price.getString("book_type").equals(type) && price.getString("size").equals(request.param("book_size"))
                    && price.getString("cover").equals(request.param("book_cover"))) {
                String[] inches = request.param("book_size").split("x");
                DecimalFormat cm = new DecimalFormat("0.#");
                return ShopServer.eucKr(new JSONObject().put("result", "success")
                        .put("book_size", cm.format(Double.parseDouble(inches[0]) * 2.54) + "x" + cm.format(Double.parseDouble(inches[1]) * 2.54) + "cm")
                        .put("product_price", new DecimalFormat("#,##0").format(Integer.parseInt(price.getString("price"))) + "원")
                        .put("product_discount_price", new DecimalFormat("#,##0").format(Integer.parseInt(price.getString("discount_price"))) + "원")
                        .toString());
            }
        }
        return ShopServer.eucKr(new JSONObject().put("result", "fail").put("result_msg", "no such product").toString());
    }
}
