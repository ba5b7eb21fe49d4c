/*
 * Payment form for a phone top-up card, a game card or SMS, with NoCardPayAgent doing the work.
 * The mode from the "extra_pay_mode" extra, default 5, picks which NoBankMode's operators are
 * offered. The user picks an operator and a face value and, except for SMS, enters a card number
 * and password. The agent reports back through mHandler, and handleAgentMessage turns its codes
 * into button state, the progress dialog, toasts, the pay result screen or the end of the payment.
 */
package com.baidu.android.pay.ui.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pay.agent.NoCardPayAgent;
import com.baidu.android.pay.model.NoBankMode;
import com.baidu.android.pay.model.NoBankPayResponse;
import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.res.Res;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.plat.PayProxy;

/**
 * 手机充值卡(5)、游戏点卡(6)和短信(7)支付界面, 由 NoCardPayAgent 完成。
 */
public class NoCardPayActivity extends AbstractPayActivity {

	private NoCardPayAgent mAgent;
	private TextView mOperatorView;
	private TextView mFaceValueView;
	private EditText mCardNoView;
	private EditText mCardPwdView;
	private ProgressDialog mProgress;

	/**
	 * Main-looper handler given to the agent, so its messages are handled on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			handleAgentMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAgent = new NoCardPayAgent(this, Process.myPid(), mHandler);
		mAgent.mCurrentPayMode = getIntent().getIntExtra("extra_pay_mode", 5);
		// When the agent rejects the order data, onCreate returns before the form is inflated or
		// wired. Only the base layout and pay button from the superclass remain.
		if (!mAgent.isDataValid(mPayContent)) {
			return;
		}
		mAgent.setTotalAmount(mTotalAmount);
		mAgent.initData();
		addContentView(Res.layout(this, "ebpay_layout_nocard_pay"));
		mOperatorView = (TextView) findViewById(Res.id(this, "ebpay_operator"));
		mFaceValueView = (TextView) findViewById(Res.id(this, "ebpay_face_value"));
		mCardNoView = (EditText) findViewById(Res.id(this, "ebpay_card_no"));
		mCardPwdView = (EditText) findViewById(Res.id(this, "ebpay_card_pwd"));
		if (mAgent.mCurrentPayMode == 7) {
			// 短信支付不要卡号和密码
			mCardNoView.setVisibility(View.GONE);
			mCardPwdView.setVisibility(View.GONE);
		}
		// Tapping the operator does not open the list here. The agent's chooseOperators is called,
		// and the agent's reply with arg1 24579 is what opens chooseOperator.
		mOperatorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAgent.chooseOperators();
			}
		});
		mFaceValueView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseFaceValue();
			}
		});
		showSelection();
	}

	@Override
	protected void onDestroy() {
		// mProgress may never have been created, for example when onCreate returned early;
		// dismissProgress tolerates null.
		dismissProgress();
		super.onDestroy();
	}

	/** 当前支付方式的运营商列表 */
	private NoBankMode getMode() {
		// Any mode other than 6 or 7, including the default 5, uses pcard.
		switch (mAgent.mCurrentPayMode) {
		case 6:
			return mAgent.yxcard;
		case 7:
			return mAgent.nobanksms;
		default:
			return mAgent.pcard;
		}
	}

	private void showSelection() {
		NoBankMode mode = getMode();
		NoBankMode.Operator operator = mode.getSelectedOperator();
		mOperatorView.setText(mode.getSelectedOperatorName());
		// With no operator, or a selected value of 0, the prompt text is shown instead of an
		// amount.
		long value = operator == null ? 0 : operator.getSelectedValue();
		mFaceValueView.setText(value > 0 ? getString(Res.string(this, "ebpay_face_value_format"), value)
				: Res.getString(this, "ebpay_choose_face_value"));
	}

	private void chooseOperator() {
		new AlertDialog.Builder(this)
				.setTitle(Res.string(this, "ebpay_choose_operator"))
				.setSingleChoiceItems(mAgent.dialogStrings, mAgent.dialogSelPos,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The index is stored on the current mode, so each mode keeps its
								// own choice. The list and its preselected index come from the
								// agent's dialogStrings and dialogSelPos.
								getMode().selectedOPos = which;
								dialog.dismiss();
								showSelection();
							}
						}).show();
	}

	private void chooseFaceValue() {
		final NoBankMode.Operator operator = getMode().getSelectedOperator();
		// Without a selected operator the tap does nothing.
		if (operator == null) {
			return;
		}
		// The offered values depend on the order total. The current value is preselected if it is
		// among them; otherwise -1 leaves no item checked.
		final long[] values = operator.getFaceArrayValues(mTotalAmount);
		String[] items = new String[values.length];
		int selected = -1;
		for (int i = 0; i < values.length; i++) {
			items[i] = getString(Res.string(this, "ebpay_face_value_format"), values[i]);
			if (values[i] == operator.getSelectedValue()) {
				selected = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(Res.string(this, "ebpay_choose_face_value"))
				.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						operator.setSelectedValue(values[which]);
						dialog.dismiss();
						showSelection();
					}
				}).show();
	}

	@Override
	protected boolean isFormValid() {
		// SMS payment passes empty strings, since its card fields are hidden.
		if (mAgent.mCurrentPayMode == 7) {
			return mAgent.isFormValid("", "");
		}
		return mAgent.isFormValid(mCardNoView.getText().toString().trim(),
				mCardPwdView.getText().toString().trim());
	}

	@Override
	protected void doPay() {
		// The agent sends the request itself; its progress and outcome come back only as messages
		// to mHandler.
		mAgent.realDoPay();
	}

	private void toast(String name) {
		Toast.makeText(this, Res.getString(this, name), Toast.LENGTH_SHORT).show();
	}

	private void dismissProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	/** NoCardPayAgent 发来的消息 */
	private void handleAgentMessage(Message msg) {
		// The pay button stays disabled from the start message (arg1 0) until an arg1 of 1 or 2,
		// or a network error, enables it again, so one payment cannot be submitted twice
		// meanwhile.
		switch (msg.what) {
		case 24576:
		case 24577:
		case 24578:
			// 24576 短信, 24577 充值卡, 24578 点卡
			if (msg.arg1 == 24579) {
				chooseOperator();
			} else if (msg.arg1 == 0) {
				// 支付请求开始
				mPayBtn.setEnabled(false);
				mProgress = ProgressDialog.show(this, null, Res.getString(this, "ebpay_pay_loading"));
			} else {
				// 1 成功, 2 失败
				mPayBtn.setEnabled(true);
			}
			break;
		// Code 3 only closes the progress dialog; the button state is left unchanged.
		case 3:
			dismissProgress();
			break;
		// Code 4 reports a failed form check in arg1; arg1 values outside the five handled ones
		// show nothing.
		case 4:
			switch (msg.arg1) {
			case 81:
				toast("ebpay_choose_face_value");
				break;
			case 84:
				toast("ebpay_error_face_value");
				break;
			case 85:
				toast("ebpay_error_card_no");
				break;
			case 86:
				toast("ebpay_error_card_pwd");
				break;
			case 87:
				toast("ebpay_error_send_sms_pay");
				break;
			}
			break;
		// With code 0, only arg1 172 and 7 are acted on; arg1 7 also ends the payment as failed,
		// passing the agent's text.
		case 0:
			if (msg.arg1 == 172) {
				toast("ebpay_error_sms_permission");
			} else if (msg.arg1 == 7) {
				// 订单已支付或已关闭, 支付结束
				String text = (String) msg.obj;
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
				PayProxy.finishPay(this, SDKApi.PAY_FAIL, null, text);
			}
			break;
		// arg1 13 gets a fixed message. Otherwise the agent's text is shown, or the generic pay
		// error when that text is null or empty.
		case 88:
			if (msg.arg1 == 13) {
				toast("ebpay_error_sms_content");
			} else {
				String text = (String) msg.obj;
				Toast.makeText(this, text == null || text.length() == 0
						? Res.getString(this, "ebpay_error_pay") : text, Toast.LENGTH_SHORT).show();
			}
			break;
		// The Bundle carries the result and pay type; startPayResult opens the result screen and
		// finishes this one.
		case 5:
			Bundle bundle = (Bundle) msg.obj;
			startPayResult((NoBankPayResponse) bundle.getSerializable("extra_pay_result"),
					bundle.getInt("extra_pay_type"));
			break;
		case BaseRequest.ERROR_CODE_NETORK:
			// 网络失败时 agent 不再发 2457x/2, 这里恢复支付按钮以便重试
			mPayBtn.setEnabled(true);
			toast("ebpay_no_network");
			break;
		// Without a login the payment ends as failed, with no message text.
		case BaseRequest.ERROR_CODE_NOT_LOGIN:
			toast("ebpay_error_not_login");
			PayProxy.finishPay(this, SDKApi.PAY_FAIL, null, null);
			break;
		default:
			// 其他 BaseRequest.ERROR_CODE_* 之后还有 agent 自己的 0/7 或 88/2197 消息
			break;
		}
	}
}
