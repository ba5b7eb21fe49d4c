/*
 * Writes debug and error messages to logcat, all under the single tag baidupay.
 */
package com.baidu.android.pay.util;

import android.util.Log;

public final class LogUtil {

    private static final String TAG = "baidupay";

    private LogUtil() {
    }

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }

    public static void errord(String msg) {
        Log.e(TAG, msg);
    }
}
