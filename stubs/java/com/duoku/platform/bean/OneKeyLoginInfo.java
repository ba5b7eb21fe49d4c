// Stand-in for the Duoku platform SDK: result of a one-key (SIM) login.
package com.duoku.platform.bean;

public class OneKeyLoginInfo {

    /** 1 = logged in. */
    public static final int SUCCESS = 1;

    /** No usable SIM on the device. */
    public static final int NO_SIM = -1;

    private final int mErrorCode;

    private final String mToken;

    public OneKeyLoginInfo(int errorCode, String token) {
        mErrorCode = errorCode;
        mToken = token;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getToken() {
        return mToken;
    }
}
