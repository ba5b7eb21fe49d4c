/*
 * Base for network requests that go through the cache layer and report outcomes to a Handler as
 * Messages. The constructor binds the application context, the cache manager with its translators,
 * and the account. Every onResult overload converges on one method that builds and sends the
 * Message. mHandler is not assigned here; while it is null, results are dropped. doCacheFailed
 * maps a CacheException code to one of the local ERROR_CODE_ values, putting the request id in
 * arg1 and, for most branches, the server code in arg2.
 */
package com.baidu.android.pay.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.pay.cache.CacheManager;
import com.baidu.android.pay.cache.OnCacheListener;
import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.exception.CacheException;
import com.baidu.android.pay.cache.impl.DataTranslatorImpl;
import com.baidu.android.pay.cache.impl.UrlTranslatorImpl;
import com.baidu.android.pay.util.Account;
import com.baidu.android.pay.util.CheckUtils;

public abstract class BaseRequest implements OnCacheListener {

    /*
     * 定义错误码
     */
    public static final int ERROR_CODE_BASE = -57344;

    /**
     * Local result codes sent as Message.what; all are negative, so none collides with REQUEST_OK.
     */
    public static final int ERROR_CODE_NETORK = -57345;

    public static final int ERROR_CODE_NOT_LOGIN = -57346;

    public static final int ERROR_CODE_NOT_DATA = -57348;

    public static final int ERROR_CODE_EXIT = -57349;

    public static final int ERROR_CODE_PASS = -57350;

    public static final int ERROR_CODE_SEND_SMS = -57351;

    public static final int ERROR_CODE_VERIFY_SMS = -57352;

    public static final int ERROR_CODE_LOCAL = -57353;

    public static final int ERROR_CODE_NUKNOW = -61439;

    public static final int REQUEST_OK = 3;

    protected CacheManager mCacheManager;

    protected Account mAccount;

    protected Handler mHandler;

    protected Context mContext;

    /**
     * Server error codes compared against CacheException.getErrorCode in doCacheFailed.
     */
    private static final int SERVICE_ERROR_NOT_LOGIN = 5003;

    protected static final int SERVICE_ERROR_PASS = 2428;
    /**
     * 38513 is also SERVICE_ERROR_SEND_SMS3; the password branch is tested first, so that code is
     * reported as ERROR_CODE_PASS.
     */
    protected static final int SERVICE_ERROR_PASS2 = 38513;

    // 校验运营商返回错误值
    private static final int SERVICE_ERROR_SEND_SMS = 38509;
    private static final int SERVICE_ERROR_SEND_SMS2 = 38510;
    private static final int SERVICE_ERROR_SEND_SMS3 = 38513;
    private static final int SERVICE_ERROR_SEND_SMS4 = 38601;

    public BaseRequest(Context context) {
        // Keeping the application context avoids retaining a short-lived caller context such as an
        // Activity.
        mContext = context.getApplicationContext();
        mCacheManager = CacheManager.getInstance(mContext);
        // Translators are installed on the cache manager on every construction, before any request
        // is issued.
        mCacheManager.setUrlTranslator(new UrlTranslatorImpl());
        mCacheManager.setDataTranslator(new DataTranslatorImpl());
        mAccount = Account.getInstance(mContext);
    }

    protected void onResult(int what) {
        // Shorter overloads fill missing arg1/arg2 with -1 and obj with an empty string.
        onResult(what, -1, -1, "");
    }

    protected void onResult(int what, Object obj) {
        onResult(what, -1, -1, obj);
    }

    protected void onResult(int what, int arg1, Object obj) {
        onResult(what, arg1, -1, obj);
    }

    protected void onResult(int what, int arg1, Bundle data) {
        onResult(what, arg1, -1, "", data);
    }

    protected void onResult(int what, int arg1, int arg2, Object obj) {
        onResult(what, arg1, arg2, obj, null);
    }

    protected void onResult(int what, int arg1, int arg2, Object obj, Bundle data) {

        // A null obj becomes an empty string so handlers can read msg.obj without a null check.
        if (obj == null) {
            obj = "";
        }
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
            // data may be null, which leaves the Message without a Bundle.
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    @Override
    public boolean doCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        boolean handled = false;
        int code = error.getErrorCode();
        String tmpMsg = error.getLocalizedMessage();

        // Branches are tested in order and only the first match reports; e.g. code -3 fails every
        // earlier test and lands in the final code < -1 branch as ERROR_CODE_LOCAL.
        if (code == -8) {
            onResult(ERROR_CODE_NETORK, requestId, "");
            handled = true;
        } else if (code == SERVICE_ERROR_NOT_LOGIN) {
            onResult(ERROR_CODE_NOT_LOGIN, requestId, "");
            handled = true;
        } else if (CheckUtils.isShowExitDialog(error)) {
            onResult(ERROR_CODE_EXIT, requestId, code, tmpMsg);
            handled = true;
        } else if (code == SERVICE_ERROR_PASS || code == SERVICE_ERROR_PASS2) {
            onResult(ERROR_CODE_PASS, requestId, code, tmpMsg);
            handled = true;
        } else if (code == SERVICE_ERROR_SEND_SMS || code == SERVICE_ERROR_SEND_SMS2
                || code == SERVICE_ERROR_SEND_SMS3 || code == SERVICE_ERROR_SEND_SMS4) {
            onResult(ERROR_CODE_VERIFY_SMS, requestId, code, tmpMsg);
            handled = true;
        } else if (code == -2 || code == -5) {
            onResult(ERROR_CODE_NOT_DATA, requestId, code, tmpMsg);
            handled = true;
        } else if (code < -1) {
            onResult(ERROR_CODE_LOCAL, requestId, code, tmpMsg);
            handled = true;
        }

        // False when no branch matched, e.g. code -1 or an unlisted positive code, leaving the
        // error to the caller.
        return handled;
    }
}
