package com.baidu.android.pay.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.exception.CacheException;
import com.baidu.android.pay.model.DirectPayContent;
import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.plat.PayProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the agents that run a screen's requests and report to its handler.
 */
public abstract class AbstractPayAgent extends BaseRequest {

    /** finishPay code of a failed payment. */
    protected static final int PAY_RESULT_FAIL = 2;

    protected DirectPayContent mContent;

    public AbstractPayAgent(Context context, int callingPid, Handler handler) {
        super(context);
        // The agent reports to the screen that made it and may need that screen itself.
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onCacheSuccess(int reqid, RequestInfo info, Object obj) {
        LogUtil.logd("request " + reqid + " answered");
    }

    /**
     * The failures every request shares (network, not logged in, ...) go to the handler as
     * BaseRequest.ERROR_CODE_* messages first.
     */
    @Override
    public void onCacheFailed(int reqid, RequestInfo info, CacheException ce) {
        doCacheFailed(reqid, info, ce);
    }

    /**
     * The resultInfo handed to the game: {"order_no":..., "result":code[, "info":extra]}.
     */
    protected String generatePayResult(int code, Object extra) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("order_no", mContent != null && mContent.order != null ? mContent.order.order_no : "");
            jo.put("result", code);
            if (extra != null) {
                jo.put("info", String.valueOf(extra));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return jo.toString();
    }

    /**
     * Ends the payment; code PAY_RESULT_FAIL reports SDKApi.PAY_FAIL, other codes are SDKApi.PAY_*.
     * The client holds no app key, so no sign goes with the result.
     */
    protected void finishPay(int code, String result) {
        PayProxy.finishPay((Activity) mContext, code == PAY_RESULT_FAIL ? SDKApi.PAY_FAIL : code, null, result);
    }
}
