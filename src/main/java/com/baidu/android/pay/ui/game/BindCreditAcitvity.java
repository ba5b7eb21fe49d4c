/*
 * Drives a credit-card binding form that collects the card number, expiry, CVV, phone, SMS code,
 * holder name and ID number, then submits a bind-and-pay request. onCreate inflates the layout,
 * fills the views in initView, wires listeners in initEvent and runs checkNext once, so the pay
 * button matches any prefilled fields. Each edit, and each toggle of the protocol box, calls
 * checkNext, which tests only that fields are present. The stricter CheckUtils rules run in
 * isFormValid before doPay, and in getMessageCode before an SMS code is requested. doPay sends
 * mCardNoText, which only isFormValid assigns, so isFormValid must have run and passed before
 * doPay.
 */
package com.baidu.android.pay.ui.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.SupportedCreditsActivity;
import com.baidu.android.pay.ui.WebViewActivity;
import com.baidu.android.pay.util.CheckUtils;
import com.baidu.android.pay.util.PayUtil;
import com.baidu.android.pay.view.SafeEditText;

/**
 * 信用卡绑卡界面
 */
public class BindCreditAcitvity extends AbstractPayActivity implements
		TextWatcher {

	private EditText mCardNo;
	private EditText mDate;
	private SafeEditText mCvv2;
	private EditText mMobilePhone;
	private EditText mMessageNcode;
	private ImageView mClear;
	private ImageView mPhoneClear;
	private ImageView mIdCardClear;
	private TextView mGetVcode;
	private EditText mTrueName;
	private EditText mIdCard;
	private CheckBox mProtocol;
	private TextView mPortocolText;
	private View showCredits;
	/**
	 * Card number with spaces removed; it is null until isFormValid runs, and doPay sends it as
	 * the card number.
	 */
	private String mCardNoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		addContentView(Res.layout(this, "ebpay_layout_bind_credit"));
		initView();
		initEvent();
		// Runs after the listeners are attached, so the button state already reflects the name and
		// ID text filled in by initView before the user types anything.
		checkNext();
	}

	private void initData(Bundle savedInstanceState) {

	}

	private void initView() {

		mOrderInfoView.setVisibility(View.GONE);
		showCredits = findViewById(Res.id(this, "show_all_credit"));
		mCardNo = (EditText) findViewById(Res.id(this, "ebpay_card_no_id"));
		// Every read of mCardNo below removes spaces before the number is checked or sent.
		bankCardNumAddSpace(mCardNo);
		mClear = (ImageView) findViewById(Res.id(this, "clear"));
		mClear.setVisibility(View.GONE);
		mPhoneClear = (ImageView) findViewById(Res.id(this, "phone_clear"));
		mPhoneClear.setVisibility(View.GONE);
		mDate = (EditText) findViewById(Res.id(this, "valid_data"));
		mCvv2 = (SafeEditText) findViewById(Res.id(this, "ebpay_cvv2_id"));
		mMobilePhone = (EditText) findViewById(Res
				.id(this, "ebpay_mobile_phone_id"));
		mProtocol = (CheckBox) findViewById(Res.id(this, "ebpay_protocol"));
		mPortocolText = (TextView) findViewById(Res.id(this,
				"ebpay_protocol_text"));
		mGetVcode = (TextView) findViewById(Res.id(this, "ebpay_get_vcode_id"));
		mMessageNcode = (EditText) findViewById(Res
				.id(this, "ebpay_message_vcode_id"));
		mIdCardClear = (ImageView) findViewById(Res.id(this, "id_card_clear"));
		mIdCardClear.setVisibility(View.GONE);
		mTrueName = (EditText) findViewById(Res.id(this, "ebpay_true_name_id"));
		mIdCard = (EditText) findViewById(Res.id(this, "id_card"));
		// Prefills the holder name from the user data when one is present.
		if (!TextUtils.isEmpty(mPayContent.user.true_name)) {
			mTrueName.setText(mPayContent.user.true_name);
		}
		// The ID is prefilled only for certificate type 1, the same type that doPay and
		// getMessageCode send. The clear icon is shown by hand because the ID watcher is added
		// later in initEvent, so this setText does not trigger it.
		if (mPayContent.user.certificate_type == 1
				&& !TextUtils.isEmpty(mPayContent.user.certificate_code)) {
			mIdCard.setText(mPayContent.user.certificate_code);
			mIdCardClear.setVisibility(View.VISIBLE);
		}
	}

	private void initEvent() {
		// Opens the list of supported credit cards. No extras are passed, and the form is kept as
		// it is.
		showCredits.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BindCreditAcitvity.this,
						SupportedCreditsActivity.class);
				startActivity(intent);
			}

		});
		mClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCardNo.setText("");
			}
		});

		mIdCardClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIdCard.setText("");
			}
		});

		// Removes spaces before testing for emptiness, so a field holding only spaces hides the
		// clear icon. Each edit also re-evaluates the pay button.
		mCardNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable edit) {
				String str = edit.toString().replace(" ", "").trim();
				checkNext();
				if (TextUtils.isEmpty(str)) {
					mClear.setVisibility(View.GONE);
				} else {
					mClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Syncs the clear icon only when the field gains focus, and tests the raw text there. On
		// losing focus the icon is left as it was.
		mCardNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (TextUtils.isEmpty(mCardNo.getText().toString())) {
						mClear.setVisibility(View.GONE);
					} else {
						mClear.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mGetVcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMessageCode();
			}
		});

		// The activity itself watches the code, CVV, date and name fields, and only re-evaluates the pay
		// button.
		mMessageNcode.addTextChangedListener(this);

		// Only in landscape, gaining focus here requests an SMS code automatically once the phone,
		// card number and CVV pass CheckUtils and the expiry has exactly four characters. Name and
		// ID are not tested here, but getMessageCode tests them and shows a toast if they fail. In
		// portrait nothing happens.
		mMessageNcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					int orientation = getResources().getConfiguration().orientation;
					if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
						return;
					}
					// 检测手机号
					String phone = mMobilePhone.getText().toString().trim();
					if (CheckUtils.isMobileAvailable(phone)) {// 手机号合法
						// 检测卡号
						String tmpcardno = mCardNo.getText().toString()
								.replace(" ", "").trim();
						if (CheckUtils.isBandCardAvailable(tmpcardno)) {
							// 检测cvv2
							if (CheckUtils.isBandCardEndAvailable(mCvv2
									.getText().toString())) {
								String time = mDate.getText().toString();
								// Four characters such as "0827" are what doPay later splits into
								// month "08" and year "27".
								if (!TextUtils.isEmpty(time)
										&& (time.length() == 4)) {
									// 获取验证码
									getMessageCode();
								}
							}
						}
					}
				}
			}
		});

		mCvv2.addTextChangedListener(this);
		mDate.addTextChangedListener(this);

		// Follows the card-number pattern: it re-evaluates the pay button and shows the phone
		// clear icon only when the text without spaces is non-empty.
		mMobilePhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable edit) {
				String str = edit.toString().replace(" ", "").trim();
				checkNext();
				if (TextUtils.isEmpty(str)) {
					mPhoneClear.setVisibility(View.GONE);
				} else {
					mPhoneClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		mPhoneClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMobilePhone.setText("");
			}
		});
		mMobilePhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (TextUtils.isEmpty(mMobilePhone.getText().toString())) {
						mPhoneClear.setVisibility(View.GONE);
					} else {
						mPhoneClear.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Ticking or unticking the protocol box changes whether the pay button can be enabled.
		mProtocol
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkNext();
					}
				});
		mPortocolText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BindCreditAcitvity.this,
						WebViewActivity.class));
			}
		});

		mTrueName.addTextChangedListener(this);

		// Same pattern as the card and phone watchers, here for the ID field and its clear icon.
		mIdCard.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable edit) {
				String str = edit.toString().replace(" ", "").trim();
				checkNext();
				if (TextUtils.isEmpty(str)) {
					mIdCardClear.setVisibility(View.GONE);
				} else {
					mIdCardClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		mIdCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (TextUtils.isEmpty(mIdCard.getText().toString())) {
						mIdCardClear.setVisibility(View.GONE);
					} else {
						mIdCardClear.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Enables the pay button only when all seven text fields are non-empty and the protocol box is
	 * checked. It tests presence only and leaves format checks to isFormValid. The card number is
	 * tested after spaces are removed, while the other fields are tested as typed, so in them a
	 * value of only spaces counts as filled.
	 */
	private void checkNext() {
		String tmp = mCardNo.getText().toString().replace(" ", "").trim();
		if (TextUtils.isEmpty(tmp)) {
			mPayBtn.setEnabled(false);
		} else if (TextUtils.isEmpty(mDate.getText().toString())) {
			mPayBtn.setEnabled(false);
		} else if (TextUtils.isEmpty(mCvv2.getText().toString())) {
			mPayBtn.setEnabled(false);
		} else if (TextUtils.isEmpty(mMobilePhone.getText().toString())) {
			mPayBtn.setEnabled(false);
		} else if (TextUtils.isEmpty(mMessageNcode.getText().toString())) {
			mPayBtn.setEnabled(false);
		} else if (mProtocol.isChecked() == false) {
			mPayBtn.setEnabled(false);
		} else if (TextUtils.isEmpty(mTrueName.getText().toString())) {
			mPayBtn.setEnabled(false);
		} else if (TextUtils.isEmpty(mIdCard.getText().toString())) {
			mPayBtn.setEnabled(false);
		} else {
			mPayBtn.setEnabled(true);
		}
	}

	/**
	 * Checks the fields in this order: card, expiry, CVV, name, ID, phone, SMS code. It stops at
	 * the first failure with a toast. Each failure except the two expiry checks also moves focus
	 * to the failing field. Before any check it stores the card number without spaces in
	 * mCardNoText for doPay.
	 */
	@Override
	protected boolean isFormValid() {
		// 第一步：检测卡号是否正确
		// 去掉空格
		mCardNoText = mCardNo.getText().toString().replace(" ", "").trim();
		if (!CheckUtils.isBandCardAvailable(mCardNoText)) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_error_card_len")),
					Toast.LENGTH_SHORT).show();
			mCardNo.requestFocus();
			return false;
		}

		// 第二步 检测有效期
		String time = mDate.getText().toString();
		if (TextUtils.isEmpty(time)) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_error_date")),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Only the length is tested, which guarantees the two substring calls in doPay have four
		// characters to read.
		if (time.length() != 4) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_format_date")),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// 第三步，检测cvv2码
		if (!CheckUtils.isBandCardEndAvailable(mCvv2.getText().toString())) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_error_cvv")),
					Toast.LENGTH_SHORT).show();
			mCvv2.requestFocus();
			return false;
		}

		// 第四步,持卡人姓名
		if (!CheckUtils.isUserNameAvailable(mTrueName.getText().toString())) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_error_name")),
					Toast.LENGTH_SHORT).show();
			mTrueName.requestFocus();
			return false;
		}

		// 第五步检测身份证号码

		if (!CheckUtils.isIDcardAvailable(mIdCard.getText().toString())) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_error_id")),
					Toast.LENGTH_SHORT).show();
			mIdCard.requestFocus();
			return false;
		}

		// 第六步:检测手机号
		if (!CheckUtils.isMobileAvailable(mMobilePhone.getText().toString())) {
			Toast.makeText(this,
					getString(Res.string(this, "ebpay_error_phone")),
					Toast.LENGTH_SHORT).show();
			mMobilePhone.requestFocus();
			return false;
		}

		// 第七步检测验证码
		if (!CheckUtils.isVodeAvailable(mMessageNcode.getText().toString())) {
			Toast.makeText(this, getString(Res.string(this, "ebpay_error_cer")),
					Toast.LENGTH_SHORT).show();
			mMessageNcode.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Reorders the MMYY expiry into YYMM, so "0827" is sent as "2708". The ID is upper-cased, as
	 * in getMessageCode, so both requests carry the same ID text. "1" is the certificate type,
	 * matching the prefill rule in initView. The outcome is delivered to mDopayHandler.
	 */
	@Override
	protected void doPay() {
		String time = mDate.getText().toString();
		String month = time.substring(0, 2);
		String year = time.substring(2, 4);
		// 身份证转大写
		String id = mIdCard.getText().toString();
		String name = mTrueName.getText().toString();
		String smsCode = mMessageNcode.getText().toString();
		String cvv = mCvv2.getText().toString();
		mDopayReq.creditBindAndPay(mTotalAmount, mOrder, mCardNoText,
				String.format("%1$s%2$s", year, month), cvv, mMobilePhone
						.getText().toString(), "1", id.toUpperCase(), name,
				smsCode, mDopayHandler);
	}

	/**
	 * Does nothing unless canSend allows it. Then it checks phone, card, CVV, expiry, name and ID
	 * in that order. Each field is checked first for emptiness, with its own null message, then
	 * for format, stopping at the first failure and focusing that field. The SMS code field is not
	 * required here. When every check passes it calls the overloaded getMessageCode with the
	 * phone, the card number without spaces, the upper-cased ID, certificate type 1 and the value
	 * from PayUtil.getSpNo.
	 */
	private void getMessageCode() {
		if (canSend()) {
			//检测手机号
			String phone = mMobilePhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_phone_null")),
						Toast.LENGTH_SHORT).show();
				mMobilePhone.requestFocus();
				return;
			}
			if(!CheckUtils.isMobileAvailable(phone)){//手机号不合法
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_phone")),
						Toast.LENGTH_SHORT).show();
				mMobilePhone.requestFocus();
				return;
			}
			// 第一步:卡号
			String tmpcardno = mCardNo.getText().toString().replace(" ", "")
					.trim();
			// This empty test runs after spaces are removed, so a field of only spaces gets the
			// card-null message rather than the length message.
			if (TextUtils.isEmpty(tmpcardno)) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_card_null")),
						Toast.LENGTH_SHORT).show();
				mCardNo.requestFocus();
				return;
			}
			if (!CheckUtils.isBandCardAvailable(tmpcardno)) {
				// 卡号不合法
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_card_len")),
						Toast.LENGTH_SHORT).show();
				mCardNo.requestFocus();
				return;
			}

			// 检测cvv2码
			String cvv2 = mCvv2.getText().toString();
			if (TextUtils.isEmpty(cvv2)) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_cvv_null")),
						Toast.LENGTH_SHORT).show();
				mCvv2.requestFocus();
				return;
			}
			// The CVV text is read again here, the same value as cvv2 above.
			if (!CheckUtils.isBandCardEndAvailable(mCvv2.getText().toString())) {
				// Cvv2码不合法
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_cvv")),
						Toast.LENGTH_SHORT).show();
				mCvv2.requestFocus();
				return;
			}

			// 第三步 检测有效期
			String time = mDate.getText().toString();
			if (TextUtils.isEmpty(time)) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_date")),
						Toast.LENGTH_SHORT).show();
				mDate.requestFocus();
				return;
			}
			if (time.length() != 4) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_format_date")),
						Toast.LENGTH_SHORT).show();
				mDate.requestFocus();
				return;
			}

			// 第四步,持卡人姓名
			if (TextUtils.isEmpty(mTrueName.getText().toString())) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_name_null")),
						Toast.LENGTH_SHORT).show();
				mTrueName.requestFocus();
				return;
			}

			if (!CheckUtils.isUserNameAvailable(mTrueName.getText().toString())) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_name")),
						Toast.LENGTH_SHORT).show();
				mTrueName.requestFocus();
				return;
			}

			// 第五步检测身份证号码
			if (TextUtils.isEmpty(mIdCard.getText().toString())) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_id_null")),
						Toast.LENGTH_SHORT).show();
				mIdCard.requestFocus();
				return;
			}
			if (!CheckUtils.isIDcardAvailable(mIdCard.getText().toString())) {
				Toast.makeText(BindCreditAcitvity.this,
						getString(Res.string(BindCreditAcitvity.this,"ebpay_error_id")),
						Toast.LENGTH_SHORT).show();
				mIdCard.requestFocus();
				return;
			}

			// 所有的验证全部通过，开始请求绑卡短信
			getMessageCode(phone, tmpcardno,
					mTrueName.getText().toString(), mIdCard
							.getText().toString().toUpperCase(),
					1, false, mOrder, PayUtil.getInstance()
							.getSpNo(), mTotalAmount);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		checkNext();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Disables the get-code button while a send is under way and moves focus to the code field so
	 * the user can type the code straight away.
	 */
	@Override
	public void sendSmsStart() {
		mGetVcode.setEnabled(false);
		mMessageNcode.requestFocus();
	}

	@Override
	public void changeSmsText(String str) {
		mGetVcode.setText(str);
	}

	/**
	 * Restores the default label and re-enables the button whatever the succeed and timeout flags
	 * say, so another code can be requested.
	 */
	@Override
	public void sendSmsEnd(boolean succeed, boolean timeout) {
		mGetVcode.setText(Res.getString(this, "ebpay_get_sms_code"));
		mGetVcode.setEnabled(true);
	}

	/**
	 * Clears the rejected code before the shared error handling runs. The clear fires the
	 * code-field watcher, and checkNext then disables the pay button until a new code is typed.
	 */
	@Override
	protected void verifySmsError(String msg) {
		mMessageNcode.setText("");
		mMessageNcode.requestFocus();
		super.verifySmsError(msg);
	}
}
