/*
 * The shop's server stand-in, part galrilio: the kids app's partner service that the dravelin book asks for the
 * child's drawings (not the partner's server: a stand-in over its accounts in files/api.partner.example/kids).
 * The app sends the SHA-256 of its key with the key's prefix; the account whose key gives that hash answers,
 * any other hash is refused with the partner's message. The catalogs, designs and page files of the part's
 * products are plain files under files/HOST/download/...
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class GalrilioEndpoints {

    /** The prefix the app puts before the kids key when it hashes it. */
    static final String KEY_PREFIX = "KEY_SALT_PLACEHOLDER";

    private GalrilioEndpoints() {
    }

    public static void register() {
        ShopServer.on("/service/SKGGMB0109S02", GalrilioEndpoints::kidsAccount);
    }

    /** The account of the hashed key in the request's JSON body (mblSappCtfKeyNm), or the partner's refusal. */
    static Object kidsAccount(ShopServer.Request request) throws Exception {
        String hash = new JSONObject(new String(request.body, StandardCharsets.UTF_8)).optString("mblSappCtfKeyNm");
        JSONArray accounts = new JSONArray(new String(Files.readAllBytes(
                ShopServer.files().toPath().resolve("api.partner.example/kids/accounts.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (sha256(KEY_PREFIX + account.getString("key")).equals(hash)) {
                account.remove("key");
                return account.toString();
            }
        }
        return new JSONObject().put("message", new JSONObject().put("msgKrnCn", "no such account")).toString();
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
