// Stand-in for the SDK server's login paths: Baidu login by bduss and access_token check
// (login_bd), Duoku login by account+password or duoku_token (login_dk), Duoku find-password.
package com.pelsanex.stub.server;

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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LoginApi {

    /** Seconds a session lives. */
    static final long EXPIRES_IN = 2592000;

    static final int NOT_LOGGED_IN = 5003;
    static final int WRONG_PASSWORD = 2428;
    static final int NO_ACCOUNT = 1001;
    static final int BAD_REQUEST = 1002;
    static final int BAD_TOKEN = 1003;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Sessions by access_token, and Duoku sessions by duoku_token. */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Session> DUOKU = new ConcurrentHashMap<>();

    private static final class Session {
        String uid, uname, udiDk, duokuToken, activetoken, accessToken, sessionKey, sessionSecret, refreshToken;
        long expiresAt;
    }

    private LoginApi() {
    }

    static void register(HttpServer s) {
        s.createContext("/android/0/login_bd/0", LoginApi::loginBd);
        s.createContext("/android/0/login_dk/0", LoginApi::loginDk);
        s.createContext("/android/0/login_dk_findpass/0", LoginApi::findPass);
    }

    static String[] userOf(String accessToken) {
        Session s = live(accessToken);
        return s == null ? null : new String[] {s.uid, s.uname};
    }

    private static Session live(String accessToken) {
        Session s = accessToken == null ? null : SESSIONS.get(accessToken);
        if (s != null && s.expiresAt < System.currentTimeMillis()) {
            SESSIONS.remove(accessToken);
            return null;
        }
        return s;
    }

    /** bduss (from the sapi2 stand-in: "BDUSS:" + uid + ":" + uname), or a check of an access_token. */
    private static void loginBd(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String key = p.get("key");
        if (p.containsKey("bduss")) {
            String bduss = decrypt(p.get("bduss"), key);
            String[] parts = bduss == null ? new String[0] : bduss.split(":", 3);
            if (parts.length != 3 || !"BDUSS".equals(parts[0]) || !parts[1].matches("\\d+") || parts[2].isEmpty()) {
                reply(ex, error(BAD_TOKEN, "invalid bduss"));
                return;
            }
            reply(ex, ok(content(issue(parts[1], parts[2], "", ""))));
        } else if (p.containsKey("access_token")) {
            Session s = live(decrypt(p.get("access_token"), key));
            String udi = p.get("udi");
            if (s == null || (udi != null && !udi.equals(s.uid))) {
                reply(ex, error(NOT_LOGGED_IN, "access_token invalid or expired"));
                return;
            }
            reply(ex, ok(content(s)));
        } else {
            reply(ex, error(BAD_REQUEST, "bduss or access_token required"));
        }
    }

    /**
     * account + password (checked against duoku_accounts.txt), or duoku_token: one this server
     * issued, or the one-key token "DKONE-" + IMSI (user "dk" + last 8 digits, uid "3" + the same).
     */
    private static void loginDk(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String key = p.get("key");
        if (p.containsKey("duoku_token")) {
            String token = decrypt(p.get("duoku_token"), key);
            Session old = token == null ? null : DUOKU.get(token);
            if (old != null) {
                reply(ex, ok(content(issue(old.uid, old.uname, old.udiDk, token))));
            } else if (token != null && token.matches("DKONE-\\d{15}")) {
                String digits = token.substring(token.length() - 8);
                reply(ex, ok(content(issue("3" + digits, "dk" + digits, "3" + digits, token))));
            } else {
                reply(ex, error(BAD_TOKEN, "invalid duoku_token"));
            }
            return;
        }
        String account = p.get("account");
        String[] row = account(account);
        if (row == null) {
            reply(ex, error(NO_ACCOUNT, "account does not exist"));
        } else if (!row[1].equals(decrypt(p.get("password"), key))) {
            reply(ex, error(WRONG_PASSWORD, "wrong password"));
        } else {
            reply(ex, ok(content(issue(row[2], row[0], row[2], "DK" + random()))));
        }
    }

    /** find_pass_status "0" (sent to the bound phone) or "110" (no phone bound). */
    private static void findPass(HttpExchange ex) throws IOException {
        String[] row = account(params(ex).get("uname_dk"));
        if (row == null) {
            reply(ex, error(NO_ACCOUNT, "account does not exist"));
            return;
        }
        String status = row.length > 3 && !"-".equals(row[3]) ? "0" : "110";
        reply(ex, ok("{\"find_pass_status\":" + q(status) + "}"));
    }

    /** The row {account, password, uid[, phone]} of duoku_accounts.txt, or null. */
    private static String[] account(String account) throws IOException {
        if (account == null || account.isEmpty()) {
            return null;
        }
        File file = new File(StubServer.dataDir, "duoku_accounts.txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.trim().split("\\s+");
            if (!line.startsWith("#") && row.length >= 3 && row[0].equals(account)) {
                return row;
            }
        }
        return null;
    }

    private static Session issue(String uid, String uname, String udiDk, String duokuToken) {
        Session s = new Session();
        s.uid = uid;
        s.uname = uname;
        s.udiDk = udiDk;
        s.duokuToken = duokuToken;
        s.activetoken = random();
        s.accessToken = random();
        s.sessionKey = random();
        s.sessionSecret = random();
        s.refreshToken = random();
        s.expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
        SESSIONS.put(s.accessToken, s);
        if (!duokuToken.isEmpty()) {
            DUOKU.put(duokuToken, s);
        }
        return s;
    }

    private static String content(Session s) {
        long left = Math.max(0, (s.expiresAt - System.currentTimeMillis()) / 1000);
        return "{\"activetoken\":" + q(s.activetoken) + ",\"duoku_token\":" + q(s.duokuToken)
                + ",\"access_token\":" + q(s.accessToken) + ",\"session_key\":" + q(s.sessionKey)
                + ",\"session_secret\":" + q(s.sessionSecret) + ",\"expires_in\":" + q(String.valueOf(left))
                + ",\"refresh_token\":" + q(s.refreshToken) + ",\"uname\":" + q(s.uname)
                + ",\"udi_bd\":" + q(s.uid) + ",\"udi_dk\":" + q(s.udiDk) + "}";
    }

    private static String random() {
        return new BigInteger(128, RANDOM).toString(16);
    }
}
