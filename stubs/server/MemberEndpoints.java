/*
 * Stand-in for the shop's member and shop endpoints (not a copy of the shop's server): members (join, sign-in,
 * info), the basket, orders, coupons, delivery addresses, questions, notices and alarm settings, kept in memory by
 * this server; the pages that the app shows in its web views (the sign-in form) are plain HTML that call the app's
 * own script bridge as the shop's pages do.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MemberEndpoints {

    /** One member, as the join form gives it. */
    static final class Member {
        String id, password, name, email, mobile;
    }

    /** One line of a member's basket on the server: a product made on the web (or copied), by its order number. */
    static final class BasketLine {
        String orderNo, server, type;
        int deleteFlag;
    }

    static final Map<String, Member> members = new ConcurrentHashMap<>();
    /** Members signed in through the sign-in page (their id), until they sign in again elsewhere. */
    static final Set<String> signedIn = ConcurrentHashMap.newKeySet();
    static final Map<String, List<BasketLine>> baskets = new ConcurrentHashMap<>();

    private MemberEndpoints() {
    }

    public static void register() {
        on("/service/member_s5/process.asp", MemberEndpoints::memberPage);
        on("/api/member.class.asp", MemberEndpoints::member);
        on("/api/basket.class.s2.asp", MemberEndpoints::basket);
    }

    /**
     * Registers a path, and the same path as the JDK's server reads a request line such as
     * "//service/x.asp" that the app's URLs send (its first folder taken for a host): "/x.asp".
     */
    static void on(String path, ShopServer.Handler handler) {
        ShopServer.on(path, handler);
        ShopServer.on(path.replaceFirst("^/[^/]+", ""), handler);
    }

    // ---- members ------------------------------------------------------------------------------

    /** The sign-in pages (login_check and the other checks show the form) and the member checks the app posts. */
    static Object memberPage(ShopServer.Request r) {
        String mode = r.param("mode");
        switch (mode) {
            case "login": {
                String id = r.param("user_id").trim(), password = r.param("user_pw");
                if (id.isEmpty() || password.isEmpty()) return page("아이디와 비밀번호를 입력해 주십시오.", null);
                Member m = members.get(id);
                if (m == null || !m.password.equals(password)) return page("아이디 또는 비밀번호가 맞지 않습니다.", null);
                signedIn.add(id);
                return page(m.name + "님 환영합니다.", "auto_login_id=" + id + "^^auto_login_flag="
                        + ("1".equals(r.param("auto_login_flag")) ? "1" : "0") + "^^save_id_flag=0^^guest_flag=0^^return_to_app^^close");
            }
            case "member_info_check": {
                Member m = members.get(r.param("auto_login_id"));
                if (m == null || !signedIn.contains(m.id)) return answer(result(1, "회원 정보를 찾을 수 없습니다."));
                return answer(result(0, "") + ",\"user_name\":" + quote(m.name) + ",\"user_email\":" + quote(m.email)
                        + ",\"user_mobile\":" + quote(m.mobile));
            }
            default:
                // login_check, member_regist_check, member_modify_check, coupon_check, sns_login: the sign-in form
                return "<html><body><form method=\"post\" action=\"process.asp?mode=login\">"
                        + "<input name=\"user_id\"><input name=\"user_pw\" type=\"password\">"
                        + "<input name=\"auto_login_flag\" type=\"checkbox\" value=\"1\"><button>로그인</button></form>"
                        + "<a href=\"javascript:javascriptAccessor.callFenralixAppMsg('member_regist','')\">회원가입</a></body></html>";
        }
    }

    /** A page that shows a message and, when given, hands the app its sign-in data through the script bridge. */
    static String page(String message, String clickData) {
        return "<html><body><p>" + message + "</p>" + (clickData == null ? ""
                : "<script>javascriptAccessor.getClickData('" + clickData + "');</script>") + "</body></html>";
    }

    /** Join (app_member_regist) and account changes (app_member_change). */
    static Object member(ShopServer.Request r) {
        if (r.param("mode").equals("app_member_regist")) {
            String id = r.param("user_id").trim();
            if (id.isEmpty() || r.param("user_pw").isEmpty() || r.param("user_email").isEmpty())
                return answer(result(1, "회원 정보를 모두 입력해 주십시오."));
            Member m = new Member();
            m.id = id;
            m.password = r.param("user_pw");
            m.email = r.param("user_email");
            m.mobile = r.param("user_mobile");
            m.name = r.param("user_name");
            if (members.putIfAbsent(id, m) != null) return answer(result(2, "이미 사용중인 아이디입니다."));
            return answer(result(0, ""));
        }
        if (r.param("mode").equals("app_member_change")) {
            Member m = members.get(r.param("user_id"));
            if (m == null || !signedIn.contains(m.id)) return answer(result(1, "로그인 후 이용해 주십시오."));
            if (!r.param("change_user_pw").isEmpty()) m.password = r.param("change_user_pw");
            m.email = r.param("change_user_email");
            m.mobile = r.param("change_user_mobile");
            if (!r.param("change_user_name").isEmpty()) m.name = r.param("change_user_name");
            return answer(result(0, ""));
        }
        return null;
    }

    // ---- basket -------------------------------------------------------------------------------

    /** basket_list: the member's basket lines (book_order_no, order_info "basket", delete_flag). */
    static Object basket(ShopServer.Request r) {
        if (!r.param("mode").equals("basket_list")) return null;
        StringBuilder list = new StringBuilder();
        for (BasketLine line : basketOf(r.param("user_id"))) {
            if (list.length() > 0) list.append(',');
            list.append("{\"book_order_no\":").append(quote(line.orderNo)).append(",\"book_server\":").append(quote(line.server))
                    .append(",\"book_type\":").append(quote(line.type)).append(",\"order_info\":\"basket\",\"delete_flag\":")
                    .append(line.deleteFlag).append('}');
        }
        return "{\"app_info\":[" + list + "]}";
    }

    static List<BasketLine> basketOf(String userId) {
        return baskets.computeIfAbsent(userId == null ? "" : userId, k -> new ArrayList<>());
    }

    // ---- answers ------------------------------------------------------------------------------

    static String result(int no, String message) {
        return "\"result\":\"" + (no == 0 ? "success" : "fail") + "\",\"result_no\":\"" + no + "\",\"result_msg\":" + quote(message);
    }

    /** A JSON object answer, in EUC-KR as the app's post readers decode it. */
    static byte[] answer(String fields) {
        return ShopServer.eucKr("{" + fields + "}");
    }

    static String quote(String s) {
        if (s == null) s = "";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
