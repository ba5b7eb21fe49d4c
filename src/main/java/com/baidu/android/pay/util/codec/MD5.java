package com.baidu.android.pay.util.codec;

import com.pelsanex.mpay.tools.PayRequest;

/**
 * MD5 as lowercase hex, the project's PayRequest.MD5.
 */
public final class MD5 {

    private MD5() {
    }

    public static String toMD5(String text) {
        return PayRequest.MD5(text);
    }
}
