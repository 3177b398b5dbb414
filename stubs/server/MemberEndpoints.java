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

    /** One member, as the join form gives it; a member joined by a social sign-in keeps its service and key. */
    static final class Member {
        String id, password, name, email, mobile, snsSite = "", snsKey = "";
    }

    /** One line of a member's basket on the server: a product made in the shop's web editor (not rebuilt), by its order number. */
    static final class BasketLine {
        String orderNo, server, type;
        int deleteFlag;
    }

    /** A question a member wrote, with the photos sent along (kept under data()/questions). */
    static final class Question {
        int no;
        String userId, mode, subject, content, date, answer = "", answerDate = "";
    }

    /** A coupon of a member: registered from the shop's coupon codes on the coupon page. */
    static final class Coupon {
        int uid, type, deliveryType, price;
        String name, size, start, end;
    }

    /** The shop's notices (its board), newest first: number, kind, title, text. */
    static final String[][] NOTICES = {
            {"3", "[안내]", "배송 안내", "주문 후 3~5일 안에 받으실 수 있습니다."},
            {"2", "[안내]", "고객센터 운영 시간", "평일 10시부터 17시까지 운영합니다."},
            {"1", "[공지]", "서비스 오픈", "사진 인화와 포토북 서비스를 시작합니다."}};
    /** The postcode book the address search looks in (the postcode service is not rebuilt): postcode, address. */
    static final String[][] POSTCODES = {{"04524", "서울 중구 세종대로 110"}, {"06164", "서울 강남구 영동대로 513"},
            {"48058", "부산 해운대구 APEC로 55"}, {"34126", "대전 유성구 대학로 99"}};
    /** The shop's events. */
    static final String[] EVENTS = {"출석 체크 이벤트", "친구 초대 이벤트"};
    /** The kinds of question the question form offers: mode, name, the text it starts with. */
    static final String[][] INQUIRY_TYPES = {{"1", "주문/결제", "주문 번호: "}, {"2", "배송", "받는 분: "}, {"99", "기타", ""}};
    /**
     * The shop's coupon codes: code, name, type (11 a rate in percent, 1 to 4 an amount), delivery type (1 free
     * delivery), products it is for (codes_size_option_count: G prints, H books, CC^DD calendars), rate or amount, days valid.
     * A rate coupon's value is the share of the price that is paid, as the app reads it (90: 10% off).
     */
    static final String[][] COUPON_CODES = {{"WELCOME10", "신규 회원 10% 할인", "11", "0", "G^H^CC^DD", "90", "30"},
            {"PRINT1000", "인화 1,000원 할인", "2", "0", "G", "1000", "14"}};

    /**
     * Members, sign-ins, baskets, questions and coupons live only in these maps and lists, so they
     * are lost when this server restarts.
     */
    static final Map<String, Member> members = new ConcurrentHashMap<>();
    /** Members signed in through the sign-in page (their id). */
    static final Set<String> signedIn = ConcurrentHashMap.newKeySet();
    static final Map<String, List<BasketLine>> baskets = new ConcurrentHashMap<>();
    static final List<Question> questions = new ArrayList<>();
    static final Map<String, List<Coupon>> coupons = new ConcurrentHashMap<>();
    /** The push choice (gcm_flag) of each device (user_imei), and of each member that was signed in on it. */
    public static final Map<String, String> alarms = new ConcurrentHashMap<>();

    private MemberEndpoints() {
    }

    public static void register() {
        ShopServer.on("/service/member_s5/process.asp", MemberEndpoints::memberPage);
        ShopServer.on("/api/member.class.asp", MemberEndpoints::member);
        ShopServer.on("/api/basket.class.s2.asp", MemberEndpoints::basket);
        ShopServer.on("/api/board.class.asp", MemberEndpoints::board);
        ShopServer.on("/api/order.class.asp", MemberEndpoints::order);
        ShopServer.on("/api/coupon.class.asp", MemberEndpoints::coupon);
        ShopServer.on("/api/delivery.class.s5.asp", MemberEndpoints::delivery);
        ShopServer.on("/api/alarm.class.asp", MemberEndpoints::alarm);
        ShopServer.on("/api/event.class.asp", MemberEndpoints::discountEvents);
        ShopServer.on("/service/event/list.s2.asp", MemberEndpoints::events);
        ShopServer.on("/service/post/daum_address2.asp", MemberEndpoints::addressSearch);
        ShopServer.on("/include_s7/class/apple.chk.asp", MemberEndpoints::appleCheck);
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
                // save_id_flag and guest_flag are always 0 here, whatever the form sends.
                return page(m.name + "님 환영합니다.", "auto_login_id=" + id + "^^auto_login_flag="
                        + ("1".equals(r.param("auto_login_flag")) ? "1" : "0") + "^^save_id_flag=0^^guest_flag=0^^return_to_app^^close");
            }
            case "sns_login": {
                // a social sign-in: the member of that service's key, else a new member joined with its name and e-mail
                String site = r.param("sns_site"), key = r.param("sns_key").trim();
                if (site.isEmpty() || key.isEmpty()) return memberPage(new ShopServer.Request());
                Member m = null;
                for (Member known : members.values()) if (known.snsSite.equals(site) && known.snsKey.equals(key)) m = known;
                if (m == null) {
                    m = new Member();
                    m.password = "";
                    m.name = r.param("sns_name").isEmpty() ? r.param("sns_id") : r.param("sns_name");
                    m.email = r.param("sns_id").contains("@") ? r.param("sns_id") : "";
                    m.mobile = "";
                    m.snsSite = site;
                    m.snsKey = key;
                    for (int n = members.size() + 1; ; n++) {
                        m.id = site + "_" + n;
                        if (members.putIfAbsent(m.id, m) == null) break;
                    }
                }
                signedIn.add(m.id);
                return page(m.name + "님 환영합니다.", "auto_login_id=" + m.id + "^^auto_login_flag="
                        + ("1".equals(r.param("auto_login_flag")) ? "1" : "0") + "^^save_id_flag=0^^guest_flag=0^^return_to_app^^close");
            }
            case "member_info_check": {
                Member m = members.get(r.param("auto_login_id"));
                if (m == null || !signedIn.contains(m.id)) return answer(result(1, "회원 정보를 찾을 수 없습니다."));
                return answer(result(0, "") + ",\"user_name\":" + quote(m.name) + ",\"user_email\":" + quote(m.email)
                        + ",\"user_mobile\":" + quote(m.mobile));
            }
            case "coupon_regist": {
                Member m = members.get(r.param("user_id"));
                if (m == null || !signedIn.contains(m.id)) return page("로그인 후 이용해 주십시오.", null);
                String[] code = null;
                for (String[] c : COUPON_CODES) if (c[0].equalsIgnoreCase(r.param("coupon_no").trim())) code = c;
                if (code == null) return page("쿠폰 번호를 확인해 주십시오.", null);
                List<Coupon> list = coupons.computeIfAbsent(m.id, k -> new ArrayList<>());
                for (Coupon c : list) if (c.name.equals(code[1])) return page("이미 등록된 쿠폰입니다.", null);
                Coupon c = new Coupon();
                c.uid = 1 + coupons.values().stream().mapToInt(List::size).sum();
                c.name = code[1];
                c.type = Integer.parseInt(code[2]);
                c.deliveryType = Integer.parseInt(code[3]);
                c.size = code[4];
                c.price = Integer.parseInt(code[5]);
                c.start = java.time.LocalDate.now().toString();
                c.end = java.time.LocalDate.now().plusDays(Integer.parseInt(code[6])).toString();
                list.add(c);
                return page(c.name + " 쿠폰이 등록되었습니다.", null);
            }
            case "coupon_check":
                return "<html><body><form method=\"post\" action=\"process.asp?mode=coupon_regist&user_id=" + r.param("auto_login_id")
                        + "\"><input name=\"coupon_no\"><button>쿠폰 등록</button></form></body></html>";
            default:
                // login_check, member_regist_check, member_modify_check, coupon_check, sns_login: the sign-in form
                return "<html><body><form method=\"post\" action=\"process.asp?mode=login\">"
                        + "<input name=\"user_id\"><input name=\"user_pw\" type=\"password\">"
                        + "<input name=\"auto_login_flag\" type=\"checkbox\" value=\"1\"><button>로그인</button></form>"
                        + "<a href=\"javascript:javascriptAccessor.callFenralixAppMsg('member_regist','')\">회원가입</a>"
                        + "<a href=\"javascript:javascriptAccessor.getClickData('sns_kakao')\">카카오</a>"
                        + "<a href=\"javascript:javascriptAccessor.getClickData('sns_naver')\">네이버</a>"
                        + "<a href=\"javascript:javascriptAccessor.getClickData('sns_google')\">Google</a>"
                        + "<a href=\"javascript:javascriptAccessor.getClickData('sns_facebook')\">Facebook</a>"
                        + "<a href=\"javascript:javascriptAccessor.getClickData('sns_apple')\">Apple</a></body></html>";
        }
    }

    /**
     * apple.chk.asp, the redirect_uri of Apple's sign-in page: from what Apple posts (the id token's subject and
     * e-mail, the user's name) a page that hands the Apple sign-in screen "apple^^key^^e-mail^^name"; "" when cancelled.
     */
    static Object appleCheck(ShopServer.Request r) {
        String[] token = r.param("id_token").split("\\.");
        if (!r.param("error").isEmpty() || token.length < 2) return page("Apple 로그인을 취소하였습니다.", "");
        String claims = new String(java.util.Base64.getUrlDecoder().decode(token[1]), java.nio.charset.StandardCharsets.UTF_8);
        String user = r.param("user");
        String name = (field(user, "firstName") + " " + field(user, "lastName")).trim();
        return page("Apple 로그인", "apple^^" + field(claims, "sub") + "^^" + field(claims, "email") + "^^" + name.replace("'", ""));
    }

    /** A string field of a flat JSON text ("" if absent). */
    private static String field(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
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

    // ---- board: notices and questions -------------------------------------------------------------

    static Object board(ShopServer.Request r) throws Exception {
        String today = java.time.LocalDate.now().toString();
        switch (r.param("mode")) {
            case "app_notice_list": {
                int page = Math.max(1, parseInt(r.param("page")));
                StringBuilder list = new StringBuilder();
                for (int i = (page - 1) * 10; i < Math.min(NOTICES.length, page * 10); i++) {
                    String[] n = NOTICES[i];
                    if (list.length() > 0) list.append(',');
                    // Every notice is dated today, since NOTICES holds no dates.
                    list.append("{\"no\":").append(quote(n[0])).append(",\"mode\":").append(quote(n[1])).append(",\"subject\":")
                            .append(quote(n[2])).append(",\"reg_date\":").append(quote(today)).append(",\"content\":").append(quote(n[3])).append('}');
                }
                return answer(result(0, "") + ",\"notice\":[" + list + "]");
            }
            case "app_inquiry_type": {
                StringBuilder list = new StringBuilder();
                for (String[] t : INQUIRY_TYPES) {
                    if (list.length() > 0) list.append(',');
                    list.append("{\"inquiry_mode\":").append(t[0]).append(",\"inquiry_type\":").append(quote(t[1]))
                            .append(",\"subject\":").append(quote(t[1])).append(",\"content\":").append(quote(t[2])).append('}');
                }
                return answer(result(0, "") + ",\"inquiry\":[" + list + "]");
            }
            case "app_inquiry_write_s2": {
                Member m = members.get(r.param("user_id"));
                if (m == null || !signedIn.contains(m.id)) return answer(result(1, "로그인 후 이용해 주십시오."));
                if (r.param("content").trim().isEmpty()) return answer(result(2, "문의 내용을 입력해 주십시오."));
                Question q = new Question();
                q.userId = m.id;
                q.mode = r.param("inquiry_mode");
                for (String[] t : INQUIRY_TYPES) if (t[0].equals(q.mode)) q.mode = t[1];
                q.subject = r.param("subject");
                q.content = r.param("content");
                q.date = today;
                synchronized (questions) {
                    q.no = questions.size() + 1;
                    questions.add(q);
                }
                java.io.File dir = new java.io.File(ShopServer.data(), "questions/" + q.no);
                for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
                    dir.mkdirs();
                    java.nio.file.Files.write(new java.io.File(dir, new java.io.File(r.fileNames.get(f.getKey())).getName()).toPath(), f.getValue());
                }
                return answer(result(0, "문의가 등록되었습니다."));
            }
            case "app_inquiry_list": {
                StringBuilder list = new StringBuilder();
                synchronized (questions) {
                    for (int i = questions.size() - 1; i >= 0; i--) {
                        Question q = questions.get(i);
                        if (!q.userId.equals(r.param("user_id"))) continue;
                        if (list.length() > 0) list.append(',');
                        // Nothing here sets an answer, so every question lists as still awaiting
                        // one.
                        list.append("{\"no\":\"").append(q.no).append("\",\"mode\":").append(quote(q.mode)).append(",\"subject\":")
                                .append(quote(q.subject)).append(",\"reg_date\":").append(quote(q.date)).append(",\"content\":")
                                .append(quote(q.content)).append(",\"answer_date\":").append(quote(q.answerDate))
                                .append(",\"answer_mode\":").append(quote(q.answer.isEmpty() ? "답변대기" : "답변완료"))
                                .append(",\"answer\":").append(quote(q.answer)).append('}');
                    }
                }
                return answer(result(0, "") + ",\"inquiry\":[" + list + "]");
            }
            default:
                return null;
        }
    }

    /** The shop's events page: each event, and for a visitor not signed in the link to the join form. */
    static Object events(ShopServer.Request r) {
        Member m = members.get(r.param("login_id"));
        StringBuilder page = new StringBuilder("<html><body><h1>이벤트</h1>");
        for (String e : EVENTS) page.append("<p>").append(e).append("</p>");
        if (m == null) page.append("<a href=\"javascript:javascriptAccessor.getClickData('member_registration')\">회원가입</a>");
        else page.append("<p>").append(m.name).append("님, 참여해 주셔서 감사합니다.</p>");
        return page.append("</body></html>").toString();
    }

    /** The address search page: a search box, and for a query each matching address as a link that hands it to the app. */
    static Object addressSearch(ShopServer.Request r) {
        StringBuilder page = new StringBuilder("<html><body><form><input name=\"q\" value=\"" + r.param("q") + "\"><button>검색</button></form>");
        String q = r.param("q").trim();
        // Only the four POSTCODES entries can match, whereas the postcode service searches all
        // addresses; an empty query lists none.
        for (String[] p : POSTCODES) {
            if (q.isEmpty() || !(p[1].contains(q) || p[0].startsWith(q))) continue;
            page.append("<a href=\"javascript:TestApp.setAddress('").append(p[0], 0, 3).append("','").append(p[0].substring(3))
                    .append("','").append(p[1]).append("')\">").append(p[0]).append(' ').append(p[1]).append("</a>");
        }
        return page.append("</body></html>").toString();
    }

    // ---- orders and delivery addresses -------------------------------------------------------------

    /** The member's delivery addresses: the deliveries of the orders the shop keeps (OrderEndpoints), newest first, each once. */
    static Object order(ShopServer.Request r) {
        Member m = members.get(r.param("user_id"));
        switch (r.param("mode")) {
            case "app_address_list_s2": {
                if (m == null || !signedIn.contains(m.id)) return answer(result(1, "로그인 후 이용해 주십시오."));
                String member = m.mobile.matches("\\d{3}-\\d{4}-\\d{4}") ? "{\"name\":" + quote(m.name) + ",\"mobile\":"
                        + quote(m.mobile) + ",\"email\":" + quote(m.email) + "}" : "";
                List<String> addresses = new ArrayList<>();
                synchronized (OrderEndpoints.orders) {
                    for (int i = OrderEndpoints.orders.size() - 1; i >= 0; i--) {
                        OrderEndpoints.Order o = OrderEndpoints.orders.get(i);
                        String address = "{\"name\":" + quote(o.name) + ",\"post\":" + quote(o.post) + ",\"address1\":" + quote(o.address1)
                                + ",\"address2\":" + quote(o.address2) + ",\"mobile\":" + quote(o.mobile) + ",\"email\":" + quote(o.email) + "}";
                        if (o.userId.equals(m.id) && !addresses.contains(address)) addresses.add(address);
                    }
                }
                return answer(result(0, "") + ",\"address_list\":[" + String.join(",", addresses) + "],\"member_address\":[" + member + "]");
            }
            default:
                return null;
        }
    }

    // ---- coupons and delivery ----------------------------------------------------------------------

    /** The member's coupons: the coupon box (app_coupon_list, 10 a page) and those an order can use (app_economic_coupon). */
    static Object coupon(ShopServer.Request r) {
        List<Coupon> list = coupons.getOrDefault(r.param("user_id"), new ArrayList<>());
        String today = java.time.LocalDate.now().toString();
        StringBuilder out = new StringBuilder();
        if (r.param("mode").equals("app_coupon_list")) {
            int page = Math.max(1, parseInt(r.param("page")));
            for (int i = (page - 1) * 10; i < Math.min(list.size(), page * 10); i++) {
                Coupon c = list.get(i);
                if (out.length() > 0) out.append(',');
                int use = c.end.compareTo(today) < 0 ? 2 : 1;
                out.append("{\"name\":").append(quote(c.name)).append(",\"start_date\":").append(quote(c.start))
                        .append(",\"end_date\":").append(quote(c.end)).append(",\"use_type\":\"").append(use).append("\"}");
            }
            return answer(result(0, "") + ",\"coupon\":[" + out + "]");
        }
        if (r.param("mode").equals("app_economic_coupon")) {
            for (Coupon c : list) {
                if (c.end.compareTo(today) < 0) continue;
                if (out.length() > 0) out.append(',');
                out.append("{\"coupon_uid\":\"").append(c.uid).append("\",\"coupon_type\":\"").append(c.type)
                        .append("\",\"delivery_type\":\"").append(c.deliveryType).append("\",\"coupon_name\":").append(quote(c.name))
                        .append(",\"coupon_start_date\":").append(quote(c.start)).append(",\"coupon_end_date\":").append(quote(c.end))
                        .append(",\"coupon_size\":").append(quote(c.size)).append(",\"coupon_price\":\"").append(c.price).append("\"}");
            }
            return answer(result(0, "") + ",\"coupon\":" + (out.length() == 0 ? "\"no\"" : "[" + out + "]"));
        }
        return null;
    }

    /** event_check: the shop's running discount events on print sizes and delivery (none run now: empty lists). */
    static Object discountEvents(ShopServer.Request r) {
        if (!r.param("mode").equals("event_check")) return null;
        return ShopServer.eucKr("<?xml version=\"1.0\" encoding=\"euc-kr\"?><event_check><product_price></product_price>"
                + "<delivery_price></delivery_price></event_check>");
    }

    /** The shop's delivery policy: parcel always; same-day delivery offered in Seoul, free from 30,000 won. */
    static Object delivery(ShopServer.Request r) {
        if (!r.param("mode").equals("delivery_check")) return null;
        boolean seoul = r.param("seoul").equals("1");
        // Same-day delivery is judged from the seoul flag and a positive price alone, and no
        // address is read.
        boolean reachable = seoul && parseInt(r.param("settlement_price")) > 0;
        return ShopServer.eucKr("<?xml version=\"1.0\" encoding=\"euc-kr\"?><delivery><delivery_policy>"
                + "<lightning_delivery_view>" + (seoul ? 1 : 0) + "</lightning_delivery_view>"
                + "<delivery_info epost_order_limit_price=\"30000\" epost_delivery_price=\"3000\" lightning_order_limit_price=\"30000\">"
                + "3만원 이상 주문은 배송비가 무료입니다.</delivery_info>"
                + "<lightning_delivery_msg>서울 지역은 당일 배송을 받으실 수 있습니다.</lightning_delivery_msg></delivery_policy>"
                + "<lightning_policy><check_info>" + (reachable ? 1 : 0) + "</check_info><check_msg>"
                + (reachable ? "" : "당일 배송을 받으실 수 없는 주문입니다.") + "</check_msg></lightning_policy></delivery>");
    }

    // ---- alarm settings ----------------------------------------------------------------------------

    /** alarm_first / alarm_check2: keeps the device's (and its member's) push choice, gcm_flag. */
    static Object alarm(ShopServer.Request r) {
        if (!r.param("mode").startsWith("alarm_")) return null;
        // The choices are only stored, and this server sends no pushes.
        alarms.put("imei:" + r.param("user_imei"), r.param("gcm_flag"));
        if (!r.param("login_id").isEmpty()) alarms.put("member:" + r.param("login_id"), r.param("gcm_flag"));
        return answer(result(0, "") + ",\"gcm_flag\":" + quote(r.param("gcm_flag")));
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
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
