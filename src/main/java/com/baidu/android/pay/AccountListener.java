package com.baidu.android.pay;

import android.os.Bundle;

/**
 * Result of a login started with BaiduPay.login. onComplete gets the login reply fields
 * (access_token, uid, os_uid, uname, activetoken, session_key, session_secret, expires_in, ...).
 */
public interface AccountListener {

    void onComplete(Bundle values);

    void onFail();

    /** A step of the login screen happened; eventId is the statistics event number. */
    void onStatistics(int eventId);
}
