// Stand-in for the SDK's servers (the api host and the statistics host), for runs and tests.
// Plain JDK HTTP server; args: <apiPort=18431> <statsPort=5182> <dataDir=stubs/server> <workDir=target/stub-server>.
package com.pelsanex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    /** Data files (duoku_accounts.txt, apps.properties, ...). */
    static File dataDir;

    /** Where handlers may write. */
    static File workDir;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 18431;
        int statsPort = args.length > 1 ? Integer.parseInt(args[1]) : 5182;
        dataDir = new File(args.length > 2 ? args[2] : "stubs/server");
        workDir = new File(args.length > 3 ? args[3] : "target/stub-server");
        workDir.mkdirs();

        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", statsPort), 0);
        LoginApi.register(api);
        PayApi.register(api);
        CreditApi.register(api);
        StatsApi.register(stats);
        api.setExecutor(Executors.newCachedThreadPool());
        stats.setExecutor(Executors.newCachedThreadPool());
        api.start();
        stats.start();
        System.out.println("stub server: api on " + apiPort + ", stats on " + statsPort + ", data " + dataDir);
    }

    /** Query and url-encoded form parameters, decoded (a form value wins over a query value). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), map);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), map);
        }
        return map;
    }

    private static void parse(String raw, Map<String, String> map) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Answers 200 with the JSON text, gzipped when the request accepts gzip. */
    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String ok(String contentJson) {
        return "{\"ret\":0,\"msg\":\"OK\",\"content\":" + contentJson + "}";
    }

    static String error(int ret, String msg) {
        return "{\"ret\":" + ret + ",\"msg\":" + q(msg) + "}";
    }

    /** A JSON string literal (null gives null). */
    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Reverses the client's SafePay.encrypt: cipher = Base64(iv + AES/CBC text), keyParam =
     * Base64(AES key) (the "key" parameter). Null when either is missing or does not decrypt.
     */
    static String decrypt(String cipher, String keyParam) {
        if (cipher == null || keyParam == null) {
            return null;
        }
        try {
            byte[] key = Base64.getDecoder().decode(keyParam);
            byte[] data = Base64.getDecoder().decode(cipher);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(c.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
