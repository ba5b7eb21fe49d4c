package com.baidu.android.pay.cache;

import com.baidu.android.pay.cache.exception.CacheException;

/**
 * Callbacks of CacheManager.register, called on the main thread.
 */
public interface OnCacheListener {

    /** obj is the answer text (api) or the file bytes (image). */
    void onCacheSuccess(int requestId, RequestInfo requestInfo, Object obj);

    void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error);

    /** Reports the failures every request shares; true when it handled the error. */
    boolean doCacheFailed(int requestId, RequestInfo requestInfo, CacheException error);
}
