/*
 * Encrypts a string with a key through Util.encrypt. A null input, or any exception, gives null;
 * an exception is also logged.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.openid.baidu.Util;

/**
 * 字符串加密, 与 token 文件使用同一实现(Util.encrypt)
 */
public class DesProxy {

    /** 加密失败(如 data 为空)时返回 null */
    public static String encrypt(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            // Util.encrypt takes the key first, the reverse of this method's parameter order.
            return Util.encrypt(key, data);
        } catch (Exception e) {
            LogUtil.errord("encrypt failed: " + e);
            return null;
        }
    }
}
