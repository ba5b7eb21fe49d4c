/*
 * Polls the server for the outcome of a submitted payment and hands the result, with the server's
 * sign, to PayProxy.finishPay. onCreate reads the pay response from the intent, keeps its token
 * and runs the first query at once. Each answer reaches onQueryResult through the main-thread
 * handler. A paid or failed status reports that code. Any other status, a failed request or
 * unparsable JSON schedules another query two seconds later until three have run, and then reports
 * the payment as still handling.
 */
package com.baidu.android.pay.ui.game;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pay.api.ApiRequest;
import com.baidu.android.pay.model.NoBankPayResponse;
import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.network.DoPayRequest;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.plat.PayProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付结果：向服务端查询订单的结果，直到有最终结果或查够次数，然后把带签名的结果交给应用。
 */
public class PayResultActivity extends Activity {

	private static final int REQ_PAY_RESULT = 40987;

	/** 最多查询次数和间隔 */
	private static final int MAX_QUERY = 3;
	/**
	 * Milliseconds between an answer and the next query, so three queries wait at least four
	 * seconds in all.
	 */
	private static final long QUERY_INTERVAL = 2000;

	/** 服务端的订单状态 */
	private static final int STATUS_PAID = 1;
	private static final int STATUS_FAIL = 2;

	private String mToken;
	/**
	 * Incremented before each request, so it already reads 1 while the first answer is handled.
	 */
	private int mQueryCount;
	private DoPayRequest mRequest;

	/**
	 * Bound to the main looper, so onQueryResult and the delayed retries run on the UI thread
	 * alongside the lifecycle calls.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			onQueryResult(msg);
		}
	};

	private final Runnable mQuery = new Runnable() {

		@Override
		public void run() {
			// Counting at send time keeps retries and the limit in step: once the third request
			// runs, mQueryCount is 3 and no further query is posted.
			mQueryCount++;
			mRequest.request(REQ_PAY_RESULT, ApiRequest.getPayResultRequest(mToken), mHandler);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout(this, "ebpay_layout_pay_result"));
		NoBankPayResponse result = (NoBankPayResponse) getIntent().getSerializableExtra("extra_pay_result");
		if (result == null || result.content == null || TextUtils.isEmpty(result.content.token)) {
			// 支付已提交, 但没有可查询的凭证
			PayProxy.finishPay(this, SDKApi.PAY_HANDLING, null, null);
			return;
		}
		mToken = result.content.token;
		mRequest = new DoPayRequest(this);
		mQuery.run();
	}

	@Override
	protected void onDestroy() {
		// Removes only the queued retry; it does not cancel a request DoPayRequest has already
		// sent.
		mHandler.removeCallbacks(mQuery);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// 不等结果了: 支付处理中
		mHandler.removeCallbacks(mQuery);
		PayProxy.finishPay(this, SDKApi.PAY_HANDLING, null, null);
	}

	private void onQueryResult(Message msg) {
		if (isFinishing()) {
			// 已返回或已给出结果: 迟到的回答不再处理, 也不再查询
			return;
		}
		// Stays 0 when the request or parsing fails, which leads to the retry branch below.
		int status = 0;
		String info = null;
		String sign = null;
		if (msg.what == BaseRequest.REQUEST_OK) {
			try {
				JSONObject content = new JSONObject((String) msg.obj).getJSONObject("content");
				status = content.optInt("status");
				info = content.optString("result_info", null);
				sign = content.optString("sign", null);
			} catch (JSONException e) {
				LogUtil.errord("bad pay result: " + e);
			}
		} else {
			LogUtil.errord("pay result query failed: " + msg.what + " " + msg.obj);
		}
		if (status == STATUS_PAID) {
			PayProxy.finishPay(this, SDKApi.PAY_SUCCESS, sign, info);
		} else if (status == STATUS_FAIL) {
			PayProxy.finishPay(this, SDKApi.PAY_FAIL, sign, info);
		} else if (mQueryCount < MAX_QUERY) {
			mHandler.postDelayed(mQuery, QUERY_INTERVAL);
		} else {
			// 还没有最终结果: 处理中
			PayProxy.finishPay(this, SDKApi.PAY_HANDLING, sign, info);
		}
	}
}
