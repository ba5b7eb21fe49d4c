package com.baidu.android.pay.cache;

import com.baidu.android.pay.cache.exception.CacheException;

/**
 * Turns the bytes of an answer into what the listener gets, or the error the answer reports.
 */
public interface DataTranslator {
    Object translate(RequestInfo info, byte[] data) throws CacheException;
}
