package com.baidu.android.pay.util;

import android.content.Context;

import com.pelsanex.plat.MyApplication;

/**
 * The logged-in account of the SDK; its session token is the one the login stored in
 * MyApplication.mAccessToken.
 */
public final class Account {

    private static final Account INSTANCE = new Account();

    private Account() {
    }

    public static Account getInstance(Context context) {
        return INSTANCE;
    }

    public String getBfbToken() {
        return MyApplication.getInstance().mAccessToken;
    }
}
