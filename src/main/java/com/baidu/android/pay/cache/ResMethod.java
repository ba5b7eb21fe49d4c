package com.baidu.android.pay.cache;

/**
 * HTTP method of a request: get sends the params in the query, post as a form.
 */
public enum ResMethod {
    get, post
}
