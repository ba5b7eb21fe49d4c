/*
 * Sends the SDK's HTTP requests for one application context and hands results back on the main
 * thread. register() takes the URL and data translators as they are at call time, plus the session
 * token when the request's auth level is above 0, and then runs load() on a pooled background
 * thread. load() builds the query, serves or fills the GET cache, and passes the answer bytes
 * through the DataTranslator. Both translators must be set before the first register(). Each
 * callback is posted to the main looper, so listeners may touch views.
 */
package com.baidu.android.pay.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.android.pay.cache.exception.CacheException;
import com.baidu.android.pay.util.Account;
import com.baidu.android.pay.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs the requests of one application. register() does the HTTP call on a background thread and
 * calls the listener back on the main thread: onCacheSuccess with what the DataTranslator made of
 * the answer, or onCacheFailed with a CacheException (-8 when the server can't be reached).
 */
public class CacheManager {

    /**
     * Used for both the connect and the read timeout, in milliseconds; a timeout surfaces as an
     * IOException and so as error -8.
     */
    private static final int TIMEOUT = 10000;

    private static CacheManager sInstance;

    private final Context mContext;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so requests run in
     * parallel and their callbacks have no fixed order.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    // GET answers of requests with useCache, by address
    private final Map<String, Object> mCache = new ConcurrentHashMap<String, Object>();

    private volatile UrlTranslator mUrlTranslator;

    private volatile DataTranslator mDataTranslator;

    private CacheManager(Context appContext) {
        mContext = appContext;
    }

    public static synchronized CacheManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call with a different application context drops the old instance, and with it its
        // translators and cache, so they must be set again.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new CacheManager(app);
        }
        return sInstance;
    }

    public void setUrlTranslator(UrlTranslator translator) {
        mUrlTranslator = translator;
    }

    public void setDataTranslator(DataTranslator translator) {
        mDataTranslator = translator;
    }

    public void register(final int requestId, final RequestInfo info, final OnCacheListener listener) {
        final UrlTranslator urlTranslator = mUrlTranslator;
        final DataTranslator dataTranslator = mDataTranslator;
        // The token is read here on the caller's thread, not in the worker, so a login change
        // after this call does not affect this request.
        final String token = info.mAuthLevel > 0 ? Account.getInstance(mContext).getBfbToken() : null;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                CacheException error = null;
                try {
                    result = load(info, urlTranslator, dataTranslator, token);
                } catch (CacheException e) {
                    error = e;
                }
                // Copied into finals because the posted Runnable can only capture effectively
                // final locals.
                final Object answer = result;
                final CacheException failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onCacheSuccess(requestId, info, answer);
                        } else {
                            listener.onCacheFailed(requestId, info, failure);
                        }
                    }
                });
            }
        });
    }

    private Object load(RequestInfo info, UrlTranslator urlTranslator, DataTranslator dataTranslator,
            String token) throws CacheException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The caller's list is copied so that adding access_token never changes the params held by
        // the RequestInfo.
        if (info.mParams != null) {
            params.addAll(info.mParams);
        }
        if (!TextUtils.isEmpty(token)) {
            params.add(new BasicNameValuePair("access_token", token));
        }
        boolean post = info.mMethod == ResMethod.post;
        String url = urlTranslator.translate(info.mUrl);
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            if (!post && query.length() > 0) {
                if (url.indexOf('?') < 0) {
                    url += "?";
                } else if (!url.endsWith("?") && !url.endsWith("&")) {
                    url += "&";
                }
                url += query;
            }
            // Only GETs with useCache are cached, keyed by the full address, so the same path with
            // other params or another token is a separate entry. A hit returns before any
            // connection opens, and entries are never removed.
            boolean cached = info.mUseCache && !post;
            if (cached && mCache.containsKey(url)) {
                return mCache.get(url);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (info.mCompress) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status other than 200 is turned into an IOException, so it ends as error -8 just
            // like a dropped connection.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            // Decompression follows the server's Content-Encoding header, not the mCompress flag,
            // so a gzipped answer is read correctly either way.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            // A CacheException thrown by the translator (-2, -5 or the server's ret) is not an
            // IOException, so it passes the catch below unchanged to onCacheFailed.
            Object result = dataTranslator.translate(info, readAll(in));
            if (cached) {
                mCache.put(url, result);
            }
            return result;
        } catch (IOException e) {
            LogUtil.errord("request failed: " + url + " " + e);
            // Every I/O failure, including a malformed URL, maps to -8 with no message; the detail
            // goes only to the log.
            throw new CacheException(-8, null);
        } finally {
            // Runs on success and on failure. conn stays null on a cache hit or when the URL fails
            // to parse, so nothing is disconnected then.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as an empty one: [(a,1),(b,null)] encodes to a=1&b=, and
            // URLEncoder turns spaces into +.
            String value = p.getValue() == null ? "" : p.getValue();
            sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads to end of stream. The finally block closes the stream even when a read fails,
            // and under a GZIPInputStream that also closes the wrapped stream.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
