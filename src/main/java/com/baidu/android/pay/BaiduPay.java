package com.baidu.android.pay;

import android.app.Activity;
import android.content.Intent;

import com.baidu.android.pay.ui.SampleLoginActivity;
import com.baidu.sapi2.BDAccountManager;
import com.pelsanex.plat.MyApplication;

/**
 * Entry of the login UI: keeps the caller's listener and options for the login screens, which read
 * them back through getInstance().
 */
public class BaiduPay {

    private static BaiduPay instance;

    private AccountListener mAccountListener;

    private boolean mIsThird;

    public static synchronized BaiduPay getInstance() {
        if (instance == null) {
            instance = new BaiduPay();
        }
        return instance;
    }

    private BaiduPay() {
    }

    /**
     * Opens the login screen. isThird shows the third-party (QQ / Sina / user name) choices; isDuoku
     * (kept as MyApplication.mIsDKuser) opens the Duoku tab, as does the last saved Duoku login.
     */
    public void login(Activity act, AccountListener listener, String loginType, String appKey, boolean isThird,
            boolean isDuoku) {
        mAccountListener = listener;
        mIsThird = isThird;
        MyApplication.getInstance().mIsDKuser = isDuoku;
        BDAccountManager.getInstance().initial(act);
        act.startActivity(new Intent(act, SampleLoginActivity.class));
    }

    public AccountListener getAccountListener() {
        return mAccountListener;
    }

    public boolean getIsThird() {
        return mIsThird;
    }
}
