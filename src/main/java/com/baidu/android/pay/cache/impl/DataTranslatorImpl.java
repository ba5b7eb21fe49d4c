package com.baidu.android.pay.cache.impl;

import com.baidu.android.pay.cache.DataTranslator;
import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.ResType;
import com.baidu.android.pay.cache.exception.CacheException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the api envelope {"ret":0,"msg":"OK","content":{...}}: an empty answer is -2, one that is
 * not JSON or has no ret is -5, ret != 0 is the server's error (ret, msg). A good answer is passed
 * on as its text. Images are passed on as bytes.
 */
public class DataTranslatorImpl implements DataTranslator {

    @Override
    public Object translate(RequestInfo info, byte[] data) throws CacheException {
        if (data == null || data.length == 0) {
            throw new CacheException(-2, null);
        }
        if (info.getType() == ResType.image) {
            return data;
        }
        String body;
        try {
            body = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CacheException(-5, null);
        }
        if (body.trim().length() == 0) {
            throw new CacheException(-2, null);
        }
        int ret;
        String msg;
        try {
            JSONObject jo = new JSONObject(body);
            ret = jo.getInt("ret");
            msg = jo.optString("msg", null);
        } catch (JSONException e) {
            throw new CacheException(-5, null);
        }
        if (ret != 0) {
            throw new CacheException(ret, msg);
        }
        return body;
    }
}
