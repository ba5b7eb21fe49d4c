package com.baidu.android.pay.ui.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pay.api.ApiRequest;
import com.baidu.android.pay.model.DirectPayContent;
import com.baidu.android.pay.model.NoBankPayResponse;
import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.network.DoPayRequest;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.JsonUtil;
import com.baidu.android.pay.util.LogUtil;
import com.baidu.android.pay.util.PayUtil;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.plat.PayProxy;

import org.json.JSONException;

/**
 * 支付界面的基类：订单信息、支付按钮、短信验证码与倒计时、支付请求及其结果。
 */
public abstract class AbstractPayActivity extends Activity {

	/** Seconds before another SMS code may be asked for. */
	private static final int SMS_COUNTDOWN = 60;

	protected View mOrderInfoView;
	protected Button mPayBtn;
	protected DirectPayContent mPayContent;
	protected String mTotalAmount;
	protected String mOrder;
	protected DoPayRequest mDopayReq;
	protected Handler mDopayHandler;

	private ViewGroup mContentView;
	private int mSmsSeconds;

	private final Runnable mSmsTick = new Runnable() {

		@Override
		public void run() {
			mSmsSeconds--;
			if (mSmsSeconds > 0) {
				changeSmsText(getString(Res.string(AbstractPayActivity.this,
						"ebpay_sms_countdown"), mSmsSeconds));
				mDopayHandler.postDelayed(this, 1000);
			} else {
				sendSmsEnd(true, true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPayContent = PayUtil.getInstance().getPayContent();
		mOrder = mPayContent.order.order_no;
		mTotalAmount = mPayContent.order.total_amount;
		setContentView(Res.layout(this, "ebpay_layout_pay_base"));
		mOrderInfoView = findViewById(Res.id(this, "ebpay_order_info"));
		((TextView) findViewById(Res.id(this, "ebpay_goods_name")))
				.setText(mPayContent.order.goods_name);
		((TextView) findViewById(Res.id(this, "ebpay_order_amount")))
				.setText(getString(Res.string(this, "ebpay_order_amount_format"),
						mTotalAmount));
		mContentView = (ViewGroup) findViewById(Res.id(this, "ebpay_pay_content"));
		mPayBtn = (Button) findViewById(Res.id(this, "ebpay_pay_btn"));
		mPayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFormValid()) {
					doPay();
				}
			}
		});
		mDopayHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				handleRequestResult(msg);
			}
		};
		mDopayReq = new DoPayRequest(this);
	}

	@Override
	protected void onDestroy() {
		mDopayHandler.removeCallbacks(mSmsTick);
		super.onDestroy();
	}

	/** Inflates the screen's own form into the content area between the order header and the pay button. */
	protected void addContentView(int layoutResId) {
		getLayoutInflater().inflate(layoutResId, mContentView, true);
	}

	protected abstract boolean isFormValid();

	protected abstract void doPay();

	/** Ends this screen in the pay result screen, which asks the server for the result and tells the game. */
	protected void startPayResult(NoBankPayResponse result, int payType) {
		Intent intent = new Intent(this, PayResultActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.putExtra("extra_pay_result", result);
		intent.putExtra("extra_pay_type", payType);
		startActivity(intent);
		finish();
	}

	/** Asks the server to send the binding's SMS code to the phone, and starts the resend countdown. */
	protected void getMessageCode(String phone, String cardNo, String trueName,
			String id, int cardType, boolean bindFlag, String orderNo,
			String spNo, String totalAmount) {
		if (!canSend()) {
			return;
		}
		mDopayReq.request(DoPayRequest.REQ_SEND_SMS, ApiRequest.getSendSmsRequest(
				this, phone, cardNo, String.valueOf(cardType), bindFlag,
				trueName, id, orderNo, spNo, totalAmount), mDopayHandler);
		mSmsSeconds = SMS_COUNTDOWN + 1;
		sendSmsStart();
		mSmsTick.run();
	}

	/** A new code may be asked for only when no countdown runs. */
	protected boolean canSend() {
		return mSmsSeconds <= 0;
	}

	/** Hook of screens with a get-code button: a code was asked for and the countdown starts. */
	public void sendSmsStart() {
		LogUtil.logd("sms code requested");
	}

	/** Hook: the countdown text, once a second. */
	public void changeSmsText(String text) {
		LogUtil.logd("sms countdown " + text);
	}

	/** Hook: the countdown is over (timeout) or the code could not be sent (!succeed). */
	public void sendSmsEnd(boolean succeed, boolean timeout) {
		LogUtil.logd("sms countdown end, succeed=" + succeed + " timeout=" + timeout);
	}

	/** The server refused the SMS code of a payment. */
	protected void verifySmsError(String msg) {
		showError(msg, "ebpay_error_sms_code");
	}

	/** Shows a card number in groups of 4 digits while it is typed. */
	protected void bankCardNumAddSpace(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String digits = s.toString().replace(" ", "");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < digits.length(); i++) {
					if (i > 0 && i % 4 == 0) {
						sb.append(' ');
					}
					sb.append(digits.charAt(i));
				}
				if (!sb.toString().equals(s.toString())) {
					// Re-entered once with the grouped text, which then equals itself.
					s.replace(0, s.length(), sb.toString());
				}
			}
		});
	}

	private void handleRequestResult(Message msg) {
		LogUtil.logd("pay request " + msg.arg1 + " answered " + msg.what);
		if (msg.what == BaseRequest.REQUEST_OK) {
			if (msg.arg1 == DoPayRequest.REQ_CREDIT_BIND_PAY) {
				NoBankPayResponse result = null;
				try {
					result = JsonUtil.fromJson((String) msg.obj, NoBankPayResponse.class);
				} catch (JSONException e) {
					LogUtil.errord("bad pay answer: " + e);
				}
				startPayResult(result, getIntent().getIntExtra("extra_pay_mode", 4));
			}
			return;
		}
		String text = msg.obj instanceof String ? (String) msg.obj : "";
		if (msg.arg1 == DoPayRequest.REQ_SEND_SMS) {
			// The code was not sent: a new one may be asked for at once.
			mDopayHandler.removeCallbacks(mSmsTick);
			mSmsSeconds = 0;
			sendSmsEnd(false, false);
		}
		switch (msg.what) {
		case BaseRequest.ERROR_CODE_NETORK:
			showError(null, "ebpay_no_network");
			break;
		case BaseRequest.ERROR_CODE_EXIT:
			showError(text, "ebpay_error_pay");
			PayProxy.finishPay(this, SDKApi.PAY_FAIL, null, text);
			break;
		case BaseRequest.ERROR_CODE_VERIFY_SMS:
			if (msg.arg1 == DoPayRequest.REQ_SEND_SMS) {
				showError(text, "ebpay_error_send_sms");
			} else {
				verifySmsError(text);
			}
			break;
		default:
			showError(text, msg.arg1 == DoPayRequest.REQ_SEND_SMS ? "ebpay_error_send_sms"
					: "ebpay_error_pay");
			break;
		}
	}

	private void showError(String msg, String defName) {
		Toast.makeText(this, TextUtils.isEmpty(msg) ? Res.getString(this, defName) : msg,
				Toast.LENGTH_SHORT).show();
	}
}
