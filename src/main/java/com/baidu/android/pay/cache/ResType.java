package com.baidu.android.pay.cache;

/**
 * What a request fetches: an image file or an api answer in the server's JSON envelope.
 */
public enum ResType {
    image, api
}
