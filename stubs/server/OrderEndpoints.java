/*
 * Stand-in for the shop's order endpoints (not a copy of the shop's server): the order a member places at payment
 * (app_order_regist: the cart's basket numbers with each line's kind, name, count, price and coupon, the settlement
 * price, the discounts and the delivery with its post code), kept in memory awaiting payment, since billing is a
 * stand-in that never pays; and the member's orders list (app_order_list_s2), order info (app_order_info), detail
 * (app_order_detail) and cancel (app_order_cancel), answered from the orders kept. The other modes of
 * order.class.asp (the delivery addresses, made from these orders' deliveries) go on to MemberEndpoints.
 */
package server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class OrderEndpoints {

    static final String AWAITING_PAYMENT = "결제대기", CANCELLED = "주문취소";
    /** The shop's delivery policy (as delivery_check tells the app): parcels under 30,000 won cost 3,000 won. */
    static final int FREE_DELIVERY_FROM = 30000, DELIVERY_PRICE = 3000;

    /** One line of an order: a cart row by its basket number (its files uploaded under it). */
    static final class Line {
        String basketNo, type, name;
        int count, price, couponNo;
    }

    /** One order: its lines, prices, delivery and state. */
    static final class Order {
        String no, userId, basketNos, process = AWAITING_PAYMENT;
        String name, mobile, email, post, address1, address2, memo;
        int deliveryType, settlement, delivery, discount, coupon;
        final List<Line> lines = new ArrayList<>();
    }

    static final List<Order> orders = new ArrayList<>();

    private OrderEndpoints() {
    }

    public static void register() {
        ShopServer.on("/api/order.class.asp", OrderEndpoints::order);
        ShopServer.on("/Storage/OrderImage", OrderEndpoints::image);
    }

    /** The first photo sent with an order's line (order_no, line): its upload folder's first pp_ file, or null. */
    static File photo(String orderNo, int line) {
        synchronized (orders) {
            for (Order o : orders) {
                if (!o.no.equals(orderNo) || line >= o.lines.size() || o.lines.get(line).basketNo.isEmpty()) continue;
                File[] sent = SharedEndpoints.folder(o.lines.get(line).basketNo).listFiles((dir, name) -> name.startsWith("pp_"));
                if (sent == null || sent.length == 0) return null;
                java.util.Arrays.sort(sent);
                return sent[0];
            }
        }
        return null;
    }

    /** The image an order's screens show for a line (delegate_img): its first photo. */
    static Object image(ShopServer.Request r) throws java.io.IOException {
        File photo = photo(r.param("order_no"), MemberEndpoints.parseInt(r.param("line")));
        return photo == null ? null : java.nio.file.Files.readAllBytes(photo.toPath());
    }

    static Object order(ShopServer.Request r) {
        String mode = r.param("mode");
        if (!mode.equals("app_order_regist") && !mode.equals("app_order_list_s2") && !mode.equals("app_order_info")
                && !mode.equals("app_order_detail") && !mode.equals("app_order_cancel")) return MemberEndpoints.order(r);
        String userId = r.param("user_id");
        if (!MemberEndpoints.members.containsKey(userId) || !MemberEndpoints.signedIn.contains(userId))
            return MemberEndpoints.answer(MemberEndpoints.result(1, "로그인 후 이용해 주십시오."));
        synchronized (orders) {
            switch (mode) {
                case "app_order_regist":
                    return place(r, userId);
                case "app_order_list_s2": {
                    // page_cnt: the newest 5 or 10 orders, 0 all of them
                    int count = MemberEndpoints.parseInt(r.param("page_cnt"));
                    StringBuilder list = new StringBuilder();
                    int shown = 0;
                    for (int i = orders.size() - 1; i >= 0 && (count == 0 || shown < count); i--) {
                        Order o = orders.get(i);
                        if (!o.userId.equals(userId)) continue;
                        if (shown++ > 0) list.append(',');
                        Line first = o.lines.get(0);
                        String subject = first.name + (o.lines.size() > 1 ? " 외 " + (o.lines.size() - 1) + "건" : "");
                        list.append('{').append(kind(o, first)).append(",\"order_no\":").append(quote(o.no))
                                .append(",\"book_subject\":").append(quote(subject)).append(",\"order_count\":\"").append(o.lines.size())
                                .append("\",\"publish_process\":").append(quote(o.process))
                                .append(",\"extra_btn_name\":\"\",\"extra_btn_url\":\"\"}");
                    }
                    return MemberEndpoints.answer(MemberEndpoints.result(0, "") + ",\"order_list\":[" + list + "]");
                }
                case "app_order_info": {
                    // popup_info 2 (an order in production) or 3 (an order on its way) needs a paid order; billing pays none
                    Order latest = null;
                    for (Order o : orders) if (o.userId.equals(userId)) latest = o;
                    return MemberEndpoints.answer(MemberEndpoints.result(0, "") + ",\"popup_info\":\"0\",\"order_no\":"
                            + quote(latest == null ? "" : latest.no));
                }
                case "app_order_detail": {
                    Order o = find(userId, r.param("order_no"));
                    if (o == null) return MemberEndpoints.answer(MemberEndpoints.result(2, "주문 정보를 찾을 수 없습니다."));
                    StringBuilder rows = new StringBuilder();
                    for (Line line : o.lines) {
                        if (rows.length() > 0) rows.append(',');
                        rows.append('{').append(kind(o, line)).append(",\"book_subject\":").append(quote(line.name))
                                .append(",\"book_name\":").append(quote(line.name)).append(",\"book_option\":\"\",\"book_cover\":\"\"")
                                .append(",\"product_count\":\"").append(line.count).append("\",\"preview_url\":\"\"")
                                .append(",\"individual_price\":\"").append(line.price).append("\",\"publish_process\":").append(quote(o.process))
                                .append(",\"invoice_no\":\"\",\"invoice_date\":\"\",\"delivery_url\":\"\",\"delivery_method_name\":")
                                .append(quote(o.deliveryType == 11 ? "당일배송" : "택배"))
                                .append(",\"delivery_name\":").append(quote(o.name)).append(",\"delivery_mobile\":").append(quote(o.mobile))
                                .append(",\"delivery_email\":").append(quote(o.email)).append(",\"delivery_address1\":").append(quote(o.address1))
                                .append(",\"delivery_address2\":").append(quote(o.address2)).append(",\"delivery_memo\":").append(quote(o.memo))
                                .append(",\"settlement_price\":\"").append(o.settlement).append("\",\"delivery_price\":\"").append(o.delivery)
                                .append("\",\"discount_price\":\"").append(o.discount).append("\",\"coupon_price\":\"").append(o.coupon)
                                .append("\",\"vitamin_price\":\"0\",\"economic_price\":\"0\",\"account_bank\":\"\",\"account_name\":\"\"")
                                .append(",\"cancel_btn_view\":\"").append(o.process.equals(AWAITING_PAYMENT) ? 1 : 0).append("\",\"dev_msg\":\"\"}");
                    }
                    return MemberEndpoints.answer(MemberEndpoints.result(0, "") + ",\"order_detail\":[" + rows + "]");
                }
                default: { // app_order_cancel: only an order awaiting payment
                    Order o = find(userId, r.param("order_no"));
                    if (o == null) return MemberEndpoints.answer(MemberEndpoints.result(2, "주문 정보를 찾을 수 없습니다."));
                    if (!o.process.equals(AWAITING_PAYMENT))
                        return MemberEndpoints.answer(MemberEndpoints.result(3, "이미 " + o.process + " 상태인 주문입니다."));
                    o.process = CANCELLED;
                    return MemberEndpoints.answer(MemberEndpoints.result(0, "주문이 취소되었습니다."));
                }
            }
        }
    }

    /**
     * Keeps the member's order: its lines (basket numbers, kinds, names, counts, prices and coupons, "-" between lines,
     * names "^"), the delivery, the discounts and the price to pay with the delivery added; the same basket numbers
     * again give the order already kept for them.
     */
    static Object place(ShopServer.Request r, String userId) {
        String[] baskets = r.param("basket_no").split("-", -1), types = r.param("basket_type").split("-", -1),
                names = r.param("basket_name").split("\\^", -1), counts = r.param("basket_count").split("-", -1),
                prices = r.param("basket_price").split("-", -1), coupons = r.param("coupon_no").split("-", -1);
        if (r.param("basket_price").isEmpty() || prices.length != baskets.length || types.length != baskets.length
                || names.length != baskets.length || counts.length != baskets.length || coupons.length != baskets.length)
            return MemberEndpoints.answer(MemberEndpoints.result(2, "주문할 상품이 없습니다."));
        for (Order o : orders) {
            if (o.userId.equals(userId) && o.process.equals(AWAITING_PAYMENT) && o.basketNos.equals(r.param("basket_no")))
                return MemberEndpoints.answer(MemberEndpoints.result(0, "") + ",\"order_no\":" + quote(o.no));
        }
        Order o = new Order();
        o.userId = userId;
        o.basketNos = r.param("basket_no");
        for (int i = 0; i < baskets.length; i++) {
            Line line = new Line();
            line.basketNo = baskets[i];
            line.type = types[i];
            line.name = names[i];
            line.count = MemberEndpoints.parseInt(counts[i]);
            line.price = MemberEndpoints.parseInt(prices[i]);
            line.couponNo = MemberEndpoints.parseInt(coupons[i]);
            o.lines.add(line);
        }
        o.deliveryType = MemberEndpoints.parseInt(r.param("delivery_type"));
        o.name = r.param("delivery_name");
        o.mobile = r.param("delivery_mobile");
        o.email = r.param("delivery_email");
        o.post = r.param("post");
        o.address1 = r.param("delivery_address1");
        o.address2 = r.param("delivery_address2");
        o.memo = r.param("delivery_memo");
        o.discount = MemberEndpoints.parseInt(r.param("discount_price"));
        o.coupon = MemberEndpoints.parseInt(r.param("coupon_price"));
        int price = MemberEndpoints.parseInt(r.param("settlement_price"));
        o.delivery = price < FREE_DELIVERY_FROM ? DELIVERY_PRICE : 0;
        o.settlement = price + o.delivery;
        o.no = java.time.LocalDate.now().toString().replace("-", "") + String.format("%04d", orders.size() + 1);
        orders.add(o);
        return MemberEndpoints.answer(MemberEndpoints.result(0, "") + ",\"order_no\":" + quote(o.no));
    }

    static Order find(String userId, String orderNo) {
        for (Order o : orders) if (o.userId.equals(userId) && o.no.equals(orderNo)) return o;
        return null;
    }

    /**
     * The line's kind as the order screens read it: photo prints (cart type 0) are "G" "app_prt", the others "G" goods;
     * its image the line's first photo sent, else the shop's "no image" mark.
     */
    static String kind(Order o, Line line) {
        int at = o.lines.indexOf(line);
        String image = photo(o.no, at) == null ? "이미지없음"
                : "https://spod3.printshop.example/Storage/OrderImage?order_no=" + o.no + "&line=" + at;
        return "\"book_type\":\"G\",\"book_size\":" + quote(line.type.equals("0") ? "app_prt" : "") + ",\"book_content\":\"\",\"delegate_img\":" + quote(image);
    }

    static String quote(String s) {
        return MemberEndpoints.quote(s);
    }
}
