/*
 * Sends login-related requests through the cache manager, each under its own request id, and turns
 * the replies into Handler messages for the login screen. loginDK (40995), checkDKSession (40996
 * or 40998), findDKPass (40997) and loginSucced (40994) register their requests; onCacheSuccess
 * parses the JSON reply for the matching id into a Bundle, and onCacheFailed reports errors. Token
 * replies end in MSG_ACCESS_TOKEN_SUCESS and the password lookup ends in MSG_FIND_PASSWORD.
 * Failures post MSG_FIND_PASSWORD for 40997 and MSG_ACCESS_TOKEN_FAIL for every other id. A
 * non-empty udi_dk from any token reply is also stored on the MyApplication instance.
 */
package com.baidu.android.pay.agent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pay.api.ApiRequest;
import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.exception.CacheException;
import com.baidu.android.pay.model.AccessTokenResponse;
import com.baidu.android.pay.model.FindPassResponse;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.SampleLoginActivity;
import com.baidu.android.pay.util.JsonUtil;
import com.baidu.mobstat.a_2;
import com.pelsanex.plat.MyApplication;

import org.json.JSONException;

public class SampleLoginAgent extends AbstractPayAgent {
    /**
     * Set in the constructor to the same context passed to the superclass, and used here for
     * string resources.
     */
    Context mContext;

    public SampleLoginAgent(Context context, int callingPid, Handler handler) {
        super(context, callingPid, handler);
        mContext = context;
    }

    public void loginSucced(String bduss) {
        a_2.c(mContext, "login_statistics", Res.getString(mContext, "ebpay_login_success"));
        mCacheManager.register(40994, ApiRequest.getUserInfo(bduss), this);
    }

    public void loginDK(String account, String password) {
        mCacheManager.register(40995, ApiRequest.dkLogin(account,
                password), this);
    }

    /**
     * Both branches send the same request; checkFlag 1 tags it 40996 and any other value tags it
     * 40998. The tag only changes the reply, where 40998 adds check_duoku_token "1".
     */
    public void checkDKSession(int checkFlag, String token) {
        if (checkFlag == 1) {
            mCacheManager.register(40996, ApiRequest.checkdkSession(token), this);
        } else {
            mCacheManager.register(40998, ApiRequest.checkdkSession(token), this);
        }
    }

    public void findDKPass(String dkuser) {
        mCacheManager.register(40997, ApiRequest.findPassword(dkuser), this);
    }

    @Override
    public void onCacheSuccess(int reqid, RequestInfo info, Object obj) {
        // The superclass runs first, then what 3 with arg1 1 is posted for every request id before
        // the id is checked.
        super.onCacheSuccess(reqid, info, obj);
        a_2.c(mContext, "login_statistics", Res.getString(mContext, "ebpay_login_token_success"));

        Message msg;
        mHandler.sendMessage(mHandler.obtainMessage(3, 1, 0));
        if (reqid == 40994) {
            AccessTokenResponse result = null;
            try {
                result = JsonUtil.fromJson((String) obj, AccessTokenResponse.class);
            } catch (JSONException e) {
                // A parse error is routed to onCacheFailed with code -5, so the screen receives
                // MSG_ACCESS_TOKEN_FAIL instead of a success message.
                onCacheFailed(reqid, info, new CacheException(-5, null));
                return;
            }
            Bundle data = new Bundle();
            // If fromJson returns null, an empty Bundle is still sent as a success. result.content
            // is dereferenced without a check.
            if (result != null) {
                data.putString("expires_in", result.content.expires_in);
                data.putString("refresh_token", result.content.refresh_token);
                data.putString("access_token", result.content.access_token);
                data.putString("session_key", result.content.session_key);
                data.putString("session_secret", result.content.session_secret);
                // The uid key carries udi_bd and os_uid carries udi_dk.
                data.putString("uid", result.content.udi_bd);
                data.putString("os_uid", result.content.udi_dk);
                if (!TextUtils.isEmpty(result.content.udi_dk)) {
                    MyApplication.getInstance().mDKuid = result.content.udi_dk;
                }
                data.putString("uname", result.content.uname);
                data.putString("activetoken", result.content.activetoken);
            }
            msg = mHandler.obtainMessage(SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS);
            msg.setData(data);
            mHandler.sendMessage(msg);
        } else if (reqid == 40995) {
            AccessTokenResponse result = null;
            try {
                result = JsonUtil.fromJson((String) obj, AccessTokenResponse.class);
            } catch (JSONException e) {
                onCacheFailed(reqid, info, new CacheException(-5, null));
                return;
            }
            Bundle data = new Bundle();
            if (result != null) {
                data.putString("expires_in", result.content.expires_in);
                data.putString("refresh_token", result.content.refresh_token);
                data.putString("access_token", result.content.access_token);
                data.putString("session_key", result.content.session_key);
                data.putString("session_secret", result.content.session_secret);
                data.putString("uid", result.content.udi_bd);
                data.putString("os_uid", result.content.udi_dk);
                if (!TextUtils.isEmpty(result.content.udi_dk)) {
                    MyApplication.getInstance().mDKuid = result.content.udi_dk;
                }
                data.putString("uname", result.content.uname);
                data.putString("activetoken", result.content.activetoken);
                // Unlike the 40994 branch, this branch also passes duoku_token on.
                data.putString("duoku_token", result.content.duoku_token);
            }
            msg = mHandler.obtainMessage(SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS);
            msg.setData(data);
            mHandler.sendMessage(msg);

        } else if (reqid == 40996 ||
                reqid == 40998) {
            AccessTokenResponse result = null;
            try {
                result = JsonUtil.fromJson((String) obj, AccessTokenResponse.class);
            } catch (JSONException e) {
                onCacheFailed(reqid, info, new CacheException(-5, null));
                return;
            }
            Bundle data = new Bundle();
            if (result != null) {
                data.putString("expires_in", result.content.expires_in);
                data.putString("refresh_token", result.content.refresh_token);
                data.putString("access_token", result.content.access_token);
                data.putString("session_key", result.content.session_key);
                data.putString("session_secret", result.content.session_secret);
                data.putString("uid", result.content.udi_bd);
                data.putString("os_uid", result.content.udi_dk);
                if (!TextUtils.isEmpty(result.content.udi_dk)) {
                    MyApplication.getInstance().mDKuid = result.content.udi_dk;
                }
                data.putString("uname", result.content.uname);
                data.putString("activetoken", result.content.activetoken);
                data.putString("duoku_token", result.content.duoku_token);
                // Only the 40998 tag from checkDKSession adds this flag, so the receiver can tell
                // the two session checks apart.
                if (reqid == 40998) {
                    data.putString("check_duoku_token", "1");
                }
            }
            msg = mHandler.obtainMessage(SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS);
            msg.setData(data);
            mHandler.sendMessage(msg);
        } else if (reqid == 40997) {
            // Unlike the token branches, a parse error here is swallowed and an empty Bundle is
            // sent, so the receiver finds no find_pass_status.
            FindPassResponse result = null;
            try {
                result = JsonUtil.fromJson((String) obj, FindPassResponse.class);
            } catch (JSONException e) {
            }
            Bundle data = new Bundle();
            if (result != null) {
                data.putString("find_pass_status", result.content.find_pass_status);
            }
            msg = mHandler.obtainMessage(SampleLoginActivity.MSG_FIND_PASSWORD);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCacheFailed(int reqid, RequestInfo requestInfo, CacheException ce) {
        super.onCacheFailed(reqid, requestInfo, ce);
        Bundle data = new Bundle();
        // A null exception still produces a message, just with an empty Bundle.
        if (ce != null) {
            data.putInt("error_code", ce.getErrorCode());
            data.putString("error_message", ce.getMessage());
        }
        Message msg;

        // Only the password lookup has its own failure message; every other id, including the -5
        // parse failures above, ends in MSG_ACCESS_TOKEN_FAIL.
        if (reqid == 40997) {
            msg = mHandler.obtainMessage(SampleLoginActivity.MSG_FIND_PASSWORD);
            msg.setData(data);
            mHandler.sendMessage(msg);
        } else {
            msg = mHandler.obtainMessage(SampleLoginActivity.MSG_ACCESS_TOKEN_FAIL);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }


}
