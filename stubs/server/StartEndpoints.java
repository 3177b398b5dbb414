/*
 * Stand-in for the shop's server (not a copy of it): the endpoints that the app's start calls (LogoActivity's
 * start information and push registration). The catalog files that the start downloads are plain files under
 * stubs/server/files/app.example/download; the home page under stubs/server/files/app100.photoapp.example.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class StartEndpoints {

    private StartEndpoints() {
    }

    public static void register() {
        ShopServer.on("/api/app.start.class.asp", StartEndpoints::start);
        ShopServer.on("/api/alarm.class.asp", StartEndpoints::alarm);
    }

    /** mode=app_start_information: the shop's settings and its price list (stubs/server/prices.json). */
    static Object start(ShopServer.Request request) throws Exception {
        if (!request.param("mode").equals("app_start_information")) return null;
        File prices = new File(ShopServer.files().getParentFile(), "prices.json");
        JSONObject answer = new JSONObject()
                .put("result", "success").put("result_no", "0").put("result_msg", "")
                .put("https", "on")
                .put("extra_event", 0)
                .put("event_popup", JSONObject.NULL)
                .put("store_url", "market://details?id=fenralix.app")
                .put("product_price", new JSONArray(new String(Files.readAllBytes(prices.toPath()), StandardCharsets.UTF_8)));
        return ShopServer.eucKr(answer.toString());
    }

    /**
     * mode=alarm_first (first start of an install) and alarm_check2 (later starts, push setting changes): keeps the
     * device's push registration (token, push on/off, member) by its unique id, in devices.properties.
     */
    static synchronized Object alarm(ShopServer.Request request) throws Exception {
        String mode = request.param("mode");
        if (!mode.equals("alarm_first") && !mode.equals("alarm_check2")) return null;
        String device = request.param("user_imei");
        if (device.isEmpty()) return ShopServer.eucKr(result("fail", "1", "no device id"));
        File file = new File(ShopServer.data(), "devices.properties");
        Properties devices = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                devices.load(in);
            }
        }
        boolean known = devices.containsKey(device);
        devices.setProperty(device, request.param("gcm_flag") + "," + request.param("login_id") + ","
                + request.param("user_gcm"));
        try (OutputStream out = new FileOutputStream(file)) {
            devices.store(out, "push registrations: unique id = gcm_flag,login_id,token");
        }
        return ShopServer.eucKr(result("success", "0", known ? "updated" : "registered"));
    }

    static String result(String result, String number, String message) throws Exception {
        return new JSONObject().put("result", result).put("result_no", number).put("result_msg", message).toString();
    }
}
