/*
 * Builds the pay screens' requests and runs them through the shared CacheManager with this object
 * as the listener, so the success and failure callbacks below arrive on the main thread.
 */
package com.baidu.android.pay.network;

import android.content.Context;
import android.os.Handler;

import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.ResMethod;
import com.baidu.android.pay.cache.ResType;
import com.baidu.android.pay.cache.exception.CacheException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests of the pay screens. An answer goes to the handler as REQUEST_OK (arg1 = request id, obj = answer
 * text); a failure as one of BaseRequest's ERROR_CODE_* values, or ERROR_CODE_NUKNOW (arg2 = server code,
 * obj = message).
 */
public class DoPayRequest extends BaseRequest {

    public static final int REQ_SEND_SMS = 40981;

    public static final int REQ_CREDIT_BIND_PAY = 40982;

    public static final int REQ_BANK_LIST = 40983;

    public DoPayRequest(Context context) {
        super(context);
    }

    public void request(int requestId, RequestInfo info, Handler handler) {
        // The handler is kept in one inherited field, which each call replaces before the request
        // starts.
        mHandler = handler;
        mCacheManager.register(requestId, info, this);
    }

    /** Binds a credit card and pays the order with it; expiry is YYMM, the card fields go encrypted. */
    public void creditBindAndPay(String totalAmount, String orderNo, String cardNo, String validDate,
            String cvv2, String phone, String certType, String certCode, String trueName, String smsCode,
            Handler handler) {
        // Every encrypted field and the key come from the same SafePay instance, whose key is
        // fixed for the process, so the server can decrypt them all with the key sent below.
        SafePay safe = SafePay.getInstance();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("order_no", orderNo));
        params.add(new BasicNameValuePair("total_amount", totalAmount));
        params.add(new BasicNameValuePair("card_no", safe.encrypt(cardNo)));
        params.add(new BasicNameValuePair("valid_date", safe.encrypt(validDate)));
        params.add(new BasicNameValuePair("cvv2", safe.encrypt(cvv2)));
        params.add(new BasicNameValuePair("phone_number", safe.encrypt(phone)));
        // The ID type goes in plain text, as do the order number, amount, name and SMS code. Only
        // card number, expiry, CVV2, phone and ID number are encrypted.
        params.add(new BasicNameValuePair("identity_type", certType));
        params.add(new BasicNameValuePair("identity_code", safe.encrypt(certCode)));
        params.add(new BasicNameValuePair("true_name", trueName));
        params.add(new BasicNameValuePair("vcode", smsCode));
        params.add(new BasicNameValuePair("key", safe.getpw()));
        // POST keeps the form out of the URL and out of the GET cache; auth level 2 makes
        // CacheManager add the session token as access_token.
        request(REQ_CREDIT_BIND_PAY, new RequestInfo(ResType.api, "https://www.pelsanex.com"
                + "/easypay/0/android_bind_pay/0").setMethod(ResMethod.post).setParams(params)
                .setAuthLevel(2).setCompress(false), handler);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object obj) {
        onResult(REQUEST_OK, requestId, obj);
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException error) {
        if (!doCacheFailed(requestId, requestInfo, error)) {
            // Only errors that doCacheFailed did not handle get here. The message is null for -8,
            // -2 and -5, so only server errors carry text.
            onResult(ERROR_CODE_NUKNOW, requestId, error.getErrorCode(), error.getMessage());
        }
    }
}
