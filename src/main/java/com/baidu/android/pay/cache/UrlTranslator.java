package com.baidu.android.pay.cache;

/**
 * Turns a request's URL into the address actually called.
 */
public interface UrlTranslator {
    String translate(String url);
}
