/*
 * Stand-ins for the sign-in services' own pages and APIs that the app reaches over the network (not rebuilt; the hosts
 * file points openapi.naver.com and appleid.apple.com here): Naver's profile API and Apple's sign-in page. Both answer
 * the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), for its access token.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import signin.SignInAccount;

public final class SignInEndpoints {

    private SignInEndpoints() {
    }

    public static void register() {
        ShopServer.on("/v1/nid/me", SignInEndpoints::naverProfile);
        ShopServer.on("/auth/authorize", SignInEndpoints::appleSignIn);
    }

    /** Naver's profile API: the profile of the account whose access token the request bears. */
    static Object naverProfile(ShopServer.Request r) {
        String bearer = String.valueOf(r.headers.getFirst("Authorization")).replaceFirst("^Bearer ", "");
        SignInAccount account = SignInAccount.byToken("naver", bearer);
        // Naver sends this failure with HTTP status 401; ShopServer sends it with 200, as it does
        // any answer that is not null.
        if (account == null) return "{\"resultcode\":\"024\",\"message\":\"Authentication failed\"}";
        return "{\"resultcode\":\"00\",\"message\":\"success\",\"response\":{\"id\":" + MemberEndpoints.quote(account.id)
                + ",\"email\":" + MemberEndpoints.quote(account.email) + ",\"name\":" + MemberEndpoints.quote(account.name) + "}}";
    }

    /**
     * Apple's sign-in page (response_mode=form_post): its button posts to the redirect_uri what Apple posts, the code,
     * the id token (a JWT whose subject is the account's key) and the user's name and e-mail; with no account set,
     * the page can only cancel (error=user_cancelled_authorize).
     */
    static Object appleSignIn(ShopServer.Request r) {
        SignInAccount account = SignInAccount.current();
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"")
                .append(attr(r.param("redirect_uri"))).append("\">").append(hidden("state", r.param("state")));
        if (account == null) {
            page.append(hidden("error", "user_cancelled_authorize")).append("<button>취소</button>");
        } else {
            String claims = "{\"iss\":\"https://appleid.apple.com\",\"aud\":" + MemberEndpoints.quote(r.param("client_id"))
                    + ",\"sub\":" + MemberEndpoints.quote(account.id) + ",\"email\":" + MemberEndpoints.quote(account.email) + "}";
            // Apple signs its id token (RS256) and posts user only at a first authorization; here
            // the token has alg none and an empty signature, and user is posted every time.
            page.append("<p>").append(attr(account.name)).append(" (").append(attr(account.email)).append(")</p>")
                    .append(hidden("code", account.token("applecode")))
                    .append(hidden("id_token", base64("{\"alg\":\"none\"}") + "." + base64(claims) + "."))
                    .append(hidden("user", "{\"name\":{\"firstName\":" + MemberEndpoints.quote(account.name)
                            + ",\"lastName\":\"\"},\"email\":" + MemberEndpoints.quote(account.email) + "}"))
                    .append("<button>계속</button>");
        }
        return page.append("</form></body></html>").toString();
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + attr(value) + "\">";
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String base64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
