/*
 * Stand-in for the shop's server (not a copy of it): the endpoint of the shop's start information that LogoActivity
 * asks for (the start's push registration, alarm.class.asp, is the member part's). The files that the start reads
 * are plain files: the font list under stubs/server/files/app.example/download/font, the home page under
 * stubs/server/files/app100.photoapp.example.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StartEndpoints {

    private StartEndpoints() {
    }

    public static void register() {
        ShopServer.on("/api/app.start.class.asp", StartEndpoints::start);
    }

    /** mode=app_start_information: the shop's settings and its price list (stubs/server/prices.json). */
    static Object start(ShopServer.Request request) throws Exception {
        if (!request.param("mode").equals("app_start_information")) return null;
        File prices = new File(ShopServer.files().getParentFile(), "prices.json");
        JSONObject releases = new JSONObject().put("10", "").put("11", "").put("12", "").put("13", "");
        JSONObject answer = new JSONObject()
                .put("result", "success").put("result_no", "0").put("result_msg", "")
                .put("https", "on")
                .put("extra_event", 0)
                .put("event_popup", JSONObject.NULL)
                .put("store_url", "market://details?id=fenralix.app")
                .put("android", new JSONArray().put(new JSONObject() // per Android release: no update asked
                        .put("force_update", new JSONArray().put(releases))
                        .put("toast_update", new JSONArray().put(releases))))
                .put("product_price", new JSONArray(new String(Files.readAllBytes(prices.toPath()), StandardCharsets.UTF_8)));
        return ShopServer.eucKr(answer.toString());
    }
}
