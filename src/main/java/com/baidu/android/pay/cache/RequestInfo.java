package com.baidu.android.pay.cache;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * One request for CacheManager.register; the setters chain.
 */
public class RequestInfo {

    final String mUrl;

    ResMethod mMethod = ResMethod.get;

    List<NameValuePair> mParams;

    boolean mCompress;

    boolean mUseCache;

    int mAuthLevel;

    private final ResType mType;

    public RequestInfo(ResType type, String url) {
        mType = type;
        mUrl = url;
    }

    public RequestInfo setMethod(ResMethod method) {
        mMethod = method;
        return this;
    }

    public RequestInfo setParams(List<NameValuePair> params) {
        mParams = params;
        return this;
    }

    /** Accept a gzipped answer. */
    public RequestInfo setCompress(boolean compress) {
        mCompress = compress;
        return this;
    }

    /** Keep a GET answer and serve it again for the same address. */
    public RequestInfo setUseCache(boolean useCache) {
        mUseCache = useCache;
        return this;
    }

    /** Above 0 the logged-in session token is sent as access_token. */
    public RequestInfo setAuthLevel(int authLevel) {
        mAuthLevel = authLevel;
        return this;
    }

    public ResType getType() {
        return mType;
    }
}
