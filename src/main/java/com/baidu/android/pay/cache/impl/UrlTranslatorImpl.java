package com.baidu.android.pay.cache.impl;

import com.baidu.android.pay.cache.UrlTranslator;

/**
 * With the system property pelsanex.server set (e.g. http://127.0.0.1:18431), the SDK's server
 * hosts are replaced by that base address; without it URLs stay as written.
 */
public class UrlTranslatorImpl implements UrlTranslator {

    private static final String[] HOSTS = {
            "https://www.pelsanex.com", "http://www.pelsanex.com", "https://www.pay.example"
    };

    @Override
    public String translate(String url) {
        String base = System.getProperty("pelsanex.server");
        if (base == null || base.length() == 0 || url == null) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        for (String host : HOSTS) {
            if (url.startsWith(host)) {
                String rest = url.substring(host.length());
                if (rest.length() == 0 || rest.startsWith("/") || rest.startsWith("?")) {
                    return base + rest;
                }
            }
        }
        return url;
    }
}
