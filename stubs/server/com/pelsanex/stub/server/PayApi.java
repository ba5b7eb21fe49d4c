// Stand-in for the SDK's payment server: the cashier data of an order (android_direct), card / SMS payment
// (cashdesk android_pay), balance payment, the pay result query, and the test's admin path /stub/mark_paid.
// Orders stay unpaid until /stub/mark_paid marks them paid; results are signed with the app's key.
package com.pelsanex.stub.server;

import static com.pelsanex.stub.server.LoginApi.userOf;
import static com.pelsanex.stub.server.StubServer.error;
import static com.pelsanex.stub.server.StubServer.ok;
import static com.pelsanex.stub.server.StubServer.params;
import static com.pelsanex.stub.server.StubServer.q;
import static com.pelsanex.stub.server.StubServer.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class PayApi {

    static final int BAD_REQUEST = 5100;
    static final int BAD_SIGN = 5101;
    static final int NO_ORDER = 5102;
    static final int LOW_BALANCE = 5103;

    /** Result status in the pay result query. */
    static final int PENDING = 0, PAID = 1;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger SEQ = new AtomicInteger(1000);

    private static final class Order {
        String orderNo, appid, exorderno, waresid, price, quantity, uid;
        volatile boolean paid;
    }

    private static final class Payment {
        Order order;
        int payType;
    }

    /** Orders by order_no, and by appid + "|" + exorderno (one order per game order). */
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    private static final Map<String, Order> BY_GAME_ORDER = new ConcurrentHashMap<>();
    /** Payments by the token the client polls the result with. */
    private static final Map<String, Payment> PAYMENTS = new ConcurrentHashMap<>();

    private static Properties apps;

    private PayApi() {
    }

    static void register(HttpServer s) {
        s.createContext("/api/0/pay/0/android_direct/0", PayApi::direct);
        s.createContext("/_u/cashdesk/android_pay", PayApi::cashdeskPay);
        s.createContext("/android/0/pay/0", PayApi::balancePay);
        s.createContext("/phone_card/0/loading_pay_info_android", PayApi::payResult);
        s.createContext("/stub/mark_paid", PayApi::markPaid);
    }

    private static synchronized Properties apps() throws IOException {
        if (apps == null) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(new File(StubServer.dataDir, "apps.properties"))) {
                p.load(in);
            }
            apps = p;
        }
        return apps;
    }

    /** A payment of the order by the user was made: the token its result is polled with (used by CreditApi too). */
    static String startPayment(String orderNo, String uid, int payType) {
        Payment pay = new Payment();
        pay.order = ORDERS.get(orderNo);
        pay.payType = payType;
        if (pay.order == null || !pay.order.uid.equals(uid)) {
            return null;
        }
        String token = "PT" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        PAYMENTS.put(token, pay);
        return token;
    }

    /** The MD5 the client's PayRequest computes (each char taken as one byte), lower-case hex. */
    static String md5(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Map<String, String> p, String name) {
        return p.containsKey(name) ? p.get(name) : "null";
    }

    /** The cashier data of the order the game's signed paramUrl describes. */
    private static void direct(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String appid = p.get("appid");
        String key = appid == null ? null : apps().getProperty(appid);
        if (key == null) {
            reply(ex, error(BAD_REQUEST, "unknown appid"));
            return;
        }
        // signvalue = MD5(trim(waresid + cpprivateinfo + exorderno + price + quantity + appid) + appKey), as PayRequest builds it
        String cpp = value(p, "cpprivateinfo");
        if (cpp.isEmpty() || cpp.equalsIgnoreCase("null")) {
            cpp = "";
        }
        String unsigned = value(p, "waresid") + cpp + value(p, "exorderno") + value(p, "price")
                + value(p, "quantity") + appid;
        if (!md5(unsigned.trim() + key).equalsIgnoreCase(value(p, "signvalue"))) {
            reply(ex, error(BAD_SIGN, "the order's sign is wrong"));
            return;
        }
        String[] user = userOf(p.get("access_token"));
        if (user == null) {
            reply(ex, error(LoginApi.NOT_LOGGED_IN, "not logged in"));
            return;
        }
        String price = p.get("price");
        try {
            if (price == null || new BigDecimal(price).signum() <= 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            reply(ex, error(BAD_REQUEST, "bad price"));
            return;
        }
        Order order = BY_GAME_ORDER.computeIfAbsent(appid + "|" + p.get("exorderno"), k -> {
            Order o = new Order();
            o.orderNo = "O" + SEQ.incrementAndGet();
            o.appid = appid;
            o.exorderno = p.get("exorderno");
            o.waresid = p.get("waresid");
            o.price = price;
            o.quantity = value(p, "quantity");
            o.uid = user[0];
            ORDERS.put(o.orderNo, o);
            return o;
        });
        if (!order.uid.equals(user[0])) {
            reply(ex, error(BAD_REQUEST, "the order belongs to another user"));
            return;
        }
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        StringBuilder pay = new StringBuilder("{");
        String balance = apps().getProperty("balance." + user[0]);
        if (balance != null) {
            pay.append("\"balance\":{\"amount\":").append(q(balance)).append("},");
        }
        pay.append("\"easypay\":{\"bind_card_arr\":[]},");
        pay.append("\"pcard\":").append(noBank(order, key, user, ip, 5, new String[][] {
                {"6001", "", "\\d{17}", "\\d{18}"}, {"6002", "", "\\d{15}", "\\d{19}"}, {"6003", "", "\\d{19}", "\\d{18}"}},
                new int[] {10, 20, 30, 50, 100})).append(',');
        pay.append("\"yxcard\":").append(noBank(order, key, user, ip, 6, new String[][] {
                {"7001", "One card", "[0-9A-Za-z]{15}", "\\d{8}"}}, new int[] {5, 10, 30, 50})).append(',');
        pay.append("\"nobanksms\":").append(noBank(order, key, user, ip, 7, new String[][] {
                {"6001", "", "", ""}, {"6002", "", "", ""}, {"6003", "", "", ""}}, new int[] {1, 2, 5, 10})).append('}');
        reply(ex, ok("{\"user\":{\"account\":" + q(user[1]) + "},"
                + "\"order\":{\"order_no\":" + q(order.orderNo) + ",\"total_amount\":" + q(order.price)
                + ",\"goods_name\":" + q("Goods " + order.waresid) + ",\"sp_no\":" + q(appid) + "},"
                + "\"pay\":" + pay + "}"));
    }

    /** One no-bank mode: operators {ctype, cname, card number regex, password regex}, face values (fee 0), post_info. */
    private static String noBank(Order order, String key, String[] user, String ip, int payType, String[][] operators,
            int[] faces) {
        StringBuilder sb = new StringBuilder("{\"status\":1,\"display\":[");
        for (int i = 0; i < operators.length; i++) {
            String[] op = operators[i];
            sb.append(i > 0 ? "," : "").append("{\"ctype\":").append(op[0]);
            if (!op[1].isEmpty()) {
                sb.append(",\"cname\":").append(q(op[1]));
            }
            if (!op[2].isEmpty()) {
                sb.append(",\"nolen\":").append(q(b64(op[2]))).append(",\"pwdlen\":").append(q(b64(op[3])));
            }
            sb.append(",\"amount\":[");
            for (int j = 0; j < faces.length; j++) {
                sb.append(j > 0 ? "," : "").append("{\"a\":").append(faces[j]).append(",\"b\":").append(faces[j])
                        .append(",\"c\":0}");
            }
            sb.append("]}");
        }
        String type = String.valueOf(payType);
        sb.append("],\"total_amount\":").append(q(order.price)).append(",\"post_info\":{")
                .append("\"reqip\":").append(q(ip))
                .append(",\"post_noise_value\":").append(q(Long.toHexString(RANDOM.nextLong())))
                .append(",\"sign\":").append(q(md5(order.orderNo + "|" + type + "|" + key)))
                .append(",\"buyer_login_name\":").append(q(user[1]))
                .append(",\"buyer_user_id\":").append(q(user[0]))
                .append(",\"pay_type\":").append(q(type))
                .append(",\"service\":\"direct_pay\",\"ret_url\":\"\"")
                .append(",\"amount\":").append(q(order.price))
                .append(",\"count\":").append(q(order.quantity))
                .append(",\"trans_need_to_pay\":").append(q(order.price))
                .append(",\"every_amount_tpl\":").append(q(order.price))
                .append(",\"every_order_no\":").append(q(order.orderNo))
                .append(",\"first_sp_id_tpl\":").append(q(order.appid))
                .append(",\"first_seller_login_name\":").append(q(order.appid))
                .append(",\"first_seller_user_id\":").append(q(order.appid))
                .append(",\"recv_type\":\"1\"}}");
        return sb.toString();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Card (pay_type 5/6) or SMS (7) payment with the post_info of the cashier data. */
    private static void cashdeskPay(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String[] user = userOf(p.get("access_token"));
        if (user == null) {
            reply(ex, error(LoginApi.NOT_LOGGED_IN, "not logged in"));
            return;
        }
        Order order = ORDERS.get(String.valueOf(p.get("every_order_no")));
        String type = String.valueOf(p.get("pay_type"));
        if (order == null) {
            reply(ex, error(NO_ORDER, "no such order"));
            return;
        }
        if (!md5(order.orderNo + "|" + type + "|" + apps().getProperty(order.appid)).equals(p.get("sign"))) {
            reply(ex, error(BAD_SIGN, "the payment's sign is wrong"));
            return;
        }
        long face;
        try {
            face = Long.parseLong(p.get("card_amount"));
        } catch (NumberFormatException e) {
            face = -1;
        }
        if (face < 0 || new BigDecimal(face).compareTo(new BigDecimal(order.price)) < 0) {
            reply(ex, error(BAD_REQUEST, "the card value does not cover the order"));
            return;
        }
        BigDecimal coupon;
        try {
            coupon = new BigDecimal(String.valueOf(p.get("coupon_amount")));
        } catch (NumberFormatException e) {
            coupon = null;
        }
        // the order's amount plus the face value's fee (0 in this cashier data)
        if (coupon == null || coupon.compareTo(new BigDecimal(order.price)) != 0) {
            reply(ex, error(BAD_REQUEST, "coupon_amount is not the order's amount plus the fee"));
            return;
        }
        boolean sms = "7".equals(type);
        String cardNo = p.get("card_number"), cardPwd = p.get("card_pwd");
        if (!sms && (cardNo == null || cardNo.isEmpty() || cardPwd == null || cardPwd.isEmpty())) {
            reply(ex, error(BAD_REQUEST, "card number and password required"));
            return;
        }
        String token = startPayment(order.orderNo, user[0], Integer.parseInt(type));
        if (token == null) {
            reply(ex, error(BAD_REQUEST, "the order belongs to another user"));
            return;
        }
        if (sms) {
            String operator = String.valueOf(p.get("charge_card_type"));
            reply(ex, ok("{\"checkno\":" + q(token.substring(2, 8)) + ",\"num\":" + q("10660" + operator)
                    + ",\"content\":" + q("PAY " + order.orderNo + " " + face + " " + token.substring(2, 8))
                    + ",\"token\":" + q(token) + "}"));
        } else {
            reply(ex, ok("{\"token\":" + q(token) + "}"));
        }
    }

    /** Payment from the user's balance (apps.properties balance.<uid>); the order is then polled like the others. */
    private static void balancePay(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String[] user = userOf(p.get("access_token"));
        if (user == null) {
            reply(ex, error(LoginApi.NOT_LOGGED_IN, "not logged in"));
            return;
        }
        Order order = ORDERS.get(String.valueOf(p.get("order_no")));
        if (order == null) {
            reply(ex, error(NO_ORDER, "no such order"));
            return;
        }
        String balance = apps().getProperty("balance." + user[0], "0");
        if (new BigDecimal(balance).compareTo(new BigDecimal(order.price)) < 0) {
            reply(ex, error(LOW_BALANCE, "the balance is too low"));
            return;
        }
        String token = startPayment(order.orderNo, user[0], 1);
        if (token == null) {
            reply(ex, error(BAD_REQUEST, "the order belongs to another user"));
            return;
        }
        reply(ex, ok("{\"token\":" + q(token) + "}"));
    }

    /** Status of a payment's order, with the result signed for the game: sign = MD5(appKey + result_info + appKey). */
    private static void payResult(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (userOf(p.get("access_token")) == null) {
            reply(ex, error(LoginApi.NOT_LOGGED_IN, "not logged in"));
            return;
        }
        Payment pay = PAYMENTS.get(String.valueOf(p.get("token")));
        if (pay == null) {
            reply(ex, error(NO_ORDER, "no such payment"));
            return;
        }
        Order o = pay.order;
        int status = o.paid ? PAID : PENDING;
        String info = "{\"exorderno\":" + q(o.exorderno) + ",\"transid\":" + q(o.orderNo) + ",\"appid\":" + q(o.appid)
                + ",\"waresid\":" + q(o.waresid) + ",\"money\":" + q(o.price) + ",\"paytype\":" + pay.payType
                + ",\"result\":" + status + "}";
        String key = apps().getProperty(o.appid);
        reply(ex, ok("{\"status\":" + status + ",\"result_info\":" + q(info) + ",\"sign\":" + q(md5(key + info + key))
                + "}"));
    }

    /** Test admin: GET /stub/mark_paid?order_no=X. */
    private static void markPaid(HttpExchange ex) throws IOException {
        Order o = ORDERS.get(String.valueOf(params(ex).get("order_no")));
        if (o == null) {
            reply(ex, error(NO_ORDER, "no such order"));
            return;
        }
        o.paid = true;
        reply(ex, ok("{}"));
    }
}
