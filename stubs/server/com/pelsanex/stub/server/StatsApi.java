// Stand-in for the SDK's statistics server (stats.example:5182): receives the gzipped JSON
// statistics posts, keeps them (one JSON per line in <workDir>/stats/<path>.log) and answers the
// app statistic with the usage sequence number (appuseseq) and start time (begtime) of the run.
package com.pelsanex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StatsApi {

    private static final String[] PATHS = {"/useractive", "/appstat", "/userstat", "/transstat"};
    private static final AtomicInteger seq = new AtomicInteger();
    /** Set by GET /stub/stats_down?on=1 (tests): posts are then refused with 503, as by a server that is down. */
    private static volatile boolean down;
    /** Set by GET /stub/stats_hold?on=1 (tests): answers to posts wait, after the post is kept, until on=0. */
    private static volatile CountDownLatch hold;

    static void register(HttpServer s) {
        for (final String path : PATHS) {
            s.createContext(path, new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    receive(ex, path);
                }
            });
        }
        s.createContext("/stub/received", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                StubServer.reply(ex, received(StubServer.params(ex).get("path")));
            }
        });
        s.createContext("/stub/stats_down", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                down = "1".equals(StubServer.params(ex).get("on"));
                StubServer.reply(ex, StubServer.ok("{\"down\":" + down + "}"));
            }
        });
        s.createContext("/stub/stats_hold", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                CountDownLatch old = hold;
                hold = "1".equals(StubServer.params(ex).get("on")) ? new CountDownLatch(1) : null;
                if (old != null) {
                    old.countDown();
                }
                StubServer.reply(ex, StubServer.ok("{}"));
            }
        });
    }

    private static void receive(HttpExchange ex, String path) throws IOException {
        if (down || !"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(down ? 503 : 405, -1);
            ex.close();
            return;
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String json = new String(StubServer.readAll(in), StandardCharsets.UTF_8).trim();
        synchronized (StatsApi.class) {
            File f = file(path);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write((json.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if ("/appstat".equals(path)) {
            // a start ("1") opens a new usage run; the other messages keep the run they carry
            String useseq = field(json, "appuseseq");
            String begtime = field(json, "begtime");
            if ("1".equals(field(json, "type")) || useseq == null) {
                useseq = "AU" + seq.incrementAndGet();
                begtime = field(json, "optime");
            }
            StubServer.reply(ex, "{\"msgtype\":" + field(json, "msgtype") + ",\"appuseseq\":" + StubServer.q(useseq)
                    + (begtime == null ? "" : ",\"begtime\":" + StubServer.q(begtime)) + "}");
        } else {
            StubServer.reply(ex, "{}");
        }
    }

    /** JSON array of the messages received at path, oldest first. */
    private static String received(String path) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        synchronized (StatsApi.class) {
            File f = path == null ? null : file(path);
            if (f != null && f.isFile()) {
                List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(line);
                }
            }
        }
        return sb.append(']').toString();
    }

    private static File file(String path) {
        return new File(new File(StubServer.workDir, "stats"), path.replaceAll("[^A-Za-z0-9]", "") + ".log");
    }

    /** A top-level string or number value of the flat JSON message, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(3);
    }
}
