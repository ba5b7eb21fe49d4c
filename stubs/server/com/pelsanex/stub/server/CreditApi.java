// Stand-in for the SDK server's credit card paths: the binding's SMS code (android_sendsms), bind-and-pay
// (android_bind_pay) and the list of supported credit card banks (bank), plus /stub/last_sms for tests.
package com.pelsanex.stub.server;

import static com.pelsanex.stub.server.LoginApi.userOf;
import static com.pelsanex.stub.server.StubServer.decrypt;
import static com.pelsanex.stub.server.StubServer.error;
import static com.pelsanex.stub.server.StubServer.ok;
import static com.pelsanex.stub.server.StubServer.params;
import static com.pelsanex.stub.server.StubServer.q;
import static com.pelsanex.stub.server.StubServer.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CreditApi {

    static final int BAD_REQUEST = 1002;
    static final int WRONG_SMS_CODE = 38509;
    static final int CARD_REFUSED = 38520;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** SMS codes sent, by phone + "|" + order_no; and the last code by phone (read by tests). */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> LAST_SMS = new ConcurrentHashMap<>();

    private CreditApi() {
    }

    static void register(HttpServer s) {
        s.createContext("/easypay/0/android_sendsms/0", CreditApi::sendSms);
        s.createContext("/easypay/0/android_bind_pay/0", CreditApi::bindPay);
        s.createContext("/android/0/bank/0", CreditApi::bankList);
        s.createContext("/stub/last_sms", CreditApi::lastSms);
    }

    /** Sends (remembers) a 6-digit code for the phone and order of a card binding. */
    private static void sendSms(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (userOf(p.get("access_token")) == null) {
            reply(ex, error(LoginApi.NOT_LOGGED_IN, "not logged in"));
            return;
        }
        String phone = decrypt(p.get("phone_number"), p.get("key"));
        String order = p.get("order_no");
        if (phone == null || !phone.matches("1\\d{10}") || order == null || order.isEmpty()) {
            reply(ex, error(BAD_REQUEST, "phone number and order required"));
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(phone + "|" + order, code);
        LAST_SMS.put(phone, code);
        reply(ex, ok("{\"phone_number\":" + q(phone.substring(0, 3) + "****" + phone.substring(7)) + "}"));
    }

    /** Checks the SMS code, then binds the card if its bank is supported and pays: the payment stays pending. */
    private static void bindPay(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String[] user = userOf(p.get("access_token"));
        if (user == null) {
            reply(ex, error(LoginApi.NOT_LOGGED_IN, "not logged in"));
            return;
        }
        String key = p.get("key");
        String phone = decrypt(p.get("phone_number"), key);
        String card = decrypt(p.get("card_no"), key);
        String validDate = decrypt(p.get("valid_date"), key);
        String cvv2 = decrypt(p.get("cvv2"), key);
        String id = decrypt(p.get("identity_code"), key);
        String order = p.get("order_no");
        if (phone == null || card == null || validDate == null || cvv2 == null || id == null
                || order == null || p.get("true_name") == null) {
            reply(ex, error(BAD_REQUEST, "card, expiry, cvv2, phone, id, name and order required"));
            return;
        }
        String code = CODES.get(phone + "|" + order);
        if (code == null || !code.equals(p.get("vcode"))) {
            reply(ex, error(WRONG_SMS_CODE, "wrong SMS code"));
            return;
        }
        String refusal = refusal(card, validDate, cvv2);
        if (refusal != null) {
            reply(ex, error(CARD_REFUSED, refusal));
            return;
        }
        String token = PayApi.startPayment(order, user[0], 4);
        if (token == null) {
            reply(ex, error(PayApi.NO_ORDER, "no such order"));
            return;
        }
        CODES.remove(phone + "|" + order);
        reply(ex, ok("{\"token\":" + q(token) + "}"));
    }

    /** Why the card is refused, or null: number check digit, supported bank, expiry (YYMM) not past, 3-digit cvv2. */
    private static String refusal(String card, String validDate, String cvv2) throws IOException {
        if (!card.matches("\\d{13,19}") || !luhn(card)) {
            return "invalid card number";
        }
        if (bankOf(card) == null) {
            return "the card's bank is not supported";
        }
        if (!validDate.matches("\\d{2}(0[1-9]|1[0-2])") || YearMonth.of(2000 + Integer.parseInt(validDate.substring(0, 2)),
                Integer.parseInt(validDate.substring(2))).isBefore(YearMonth.now())) {
            return "the card has expired";
        }
        if (!cvv2.matches("\\d{3}")) {
            return "invalid cvv2";
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String[] bankOf(String card) throws IOException {
        for (String[] bank : banks()) {
            if (card.startsWith(bank[0])) {
                return bank;
            }
        }
        return null;
    }

    /** Lines of credit_banks.txt: {prefix, code, name}. */
    private static List<String[]> banks() throws IOException {
        List<String[]> banks = new ArrayList<>();
        for (String line : Files.readAllLines(new File(StubServer.dataDir, "credit_banks.txt").toPath(),
                StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                banks.add(line.trim().split("\\s+", 3));
            }
        }
        return banks;
    }

    private static void bankList(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("{\"bank_list\":[");
        for (String[] bank : banks()) {
            if (sb.charAt(sb.length() - 1) == '}') {
                sb.append(',');
            }
            sb.append("{\"card_prefix\":").append(q(bank[0])).append(",\"bank_code\":").append(q(bank[1]))
                    .append(",\"bank_name\":").append(q(bank[2])).append('}');
        }
        reply(ex, ok(sb.append("]}").toString()));
    }

    /** For tests: the last SMS code sent to ?phone=. */
    private static void lastSms(HttpExchange ex) throws IOException {
        String code = LAST_SMS.get(String.valueOf(params(ex).get("phone")));
        reply(ex, code == null ? error(BAD_REQUEST, "no SMS sent to that phone") : ok("{\"code\":" + q(code) + "}"));
    }
}
