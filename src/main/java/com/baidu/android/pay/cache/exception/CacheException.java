package com.baidu.android.pay.cache.exception;

/**
 * A failed request: -8 network failure (no message), -2 no data, -5 unreadable answer, otherwise
 * the server's own ret code and msg.
 */
public class CacheException extends Exception {

    private static final long serialVersionUID = 5290741635262741838L;

    private final int mErrorCode;

    public CacheException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
