/*
 * authorize makes sure the AccessTokenManager exists, clears LoginLoadingDialog.mSwitch and asks
 * the manager to check the saved token. Only the first answer from that check counts. A valid
 * token goes straight to the listener's onComplete with the returned bundle. An invalid one opens
 * BaiduPay's login, whose success maps to onComplete and whose failure maps to onCancel. An answer
 * arriving after mSwitch has been set is dropped. request is a separate blocking HTTP helper: it
 * maps the url through UrlTranslatorImpl, waits up to 15 seconds to connect and 15 to read, and
 * returns the body as UTF-8 text.
 */
package com.pelsanex.openid.baidu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.baidu.android.pay.AccountListener;
import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.cache.impl.UrlTranslatorImpl;
import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.ui.LoginLoadingDialog;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.DeviceInfo;
import com.pelsanex.plat.MyApplication;
import com.pelsanex.statistics.EventReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 百度帐号授权客户端: 先校验本地保存的token, 无效时打开登录界面
 */
public class Baidu {
    /**
     * Milliseconds, used for both the connect and the read timeout in request.
     */
    private static final int TIMEOUT = 15000;

    /** 本地token管理, init 后可用 */
    public AccessTokenManager accessTokenManager;

    /**
     * @param clientId 应用的client id(当前不使用)
     */
    public Baidu(String clientId, Activity act) {
    }

    /** 只用于 request */
    public Baidu(Context context) {
    }

    public void init(Activity act) {
        if (accessTokenManager == null) {
            accessTokenManager = new AccessTokenManager();
        }
    }

    /**
     * 授权: 本地token有效时直接返回(check = "ok"), 否则打开登录界面
     */
    public void authorize(final Activity act, final BaiduDialog.BaiduDialogListener listener) {
        init(act);
        // Reset before each check, so a switch flag left from an earlier login does not swallow
        // this answer.
        LoginLoadingDialog.mSwitch = false;
        accessTokenManager.checkToken(act, new AccessTokenManager.CheckListener() {
            // 只处理第一次回调
            private boolean mAnswered;

            @Override
            public void onComplete(boolean isValid, Bundle bundle) {
                // 用户在等待框里点了切换帐号: 由 AccountManager.login4Switch 回调
                if (mAnswered || LoginLoadingDialog.mSwitch) {
                    return;
                }
                // Set before calling out, so any later onComplete from the check is ignored.
                mAnswered = true;
                if (isValid) {
                    LogUtil.errord("本地token有效");
                    listener.onComplete(bundle);
                } else {
                    startLogin(act, listener);
                }
            }
        });
    }

    private void startLogin(final Activity act, final BaiduDialog.BaiduDialogListener listener) {
        BaiduPay.getInstance().login(act, new AccountListener() {

            @Override
            public void onComplete(Bundle values) {
                listener.onComplete(values);
            }

            @Override
            public void onFail() {
                listener.onCancel();
            }

            @Override
            public void onStatistics(int eventId) {
                EventReporter.getInstance(act).recordEvent(eventId,
                        DeviceInfo.getStatPrefix(act) + "_" + DeviceInfo.getStatSuffix(act));
            }

        }, "1", "YOUR_BAIDUPAY_APP_KEY",
                MyApplication.getInstance().mIsThird,
                MyApplication.getInstance().mIsDuoku);
    }

    /**
     * 同步的http请求, 返回应答内容
     */
    public String request(Context context, String url, String method) throws IOException {
        URL u = new URL(new UrlTranslatorImpl().translate(url));
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, even another 2xx, fails with the code in the message.
                throw new IOException("http " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // Bytes are gathered first and decoded once, so a UTF-8 character split across two
                // reads stays intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
