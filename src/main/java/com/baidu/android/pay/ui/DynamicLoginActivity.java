/*
 * Logs a user in with a phone number and an SMS code in two steps. The extra button asks the
 * account service to send a code, and the main form button submits the phone and code. Both steps
 * first check the phone with Utils.isValidPhone. A successful login passes the response's mBduss
 * to completeLogin, and the back key goes to cancelLogin instead of the default finish.
 */
package com.baidu.android.pay.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.GlobalUtil;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.Utils;
import com.baidu.sapi2.model.LoginResponse;

/**
 * Login with a phone number and the code the account service sends to it by SMS (for devices that
 * cannot send the registration SMS themselves).
 */
public class DynamicLoginActivity extends BaseActivity {

    /**
     * Bound to the form's first field and switched to the phone keypad in onCreate.
     */
    private EditText mPhone;

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm("ebpay_dynamic_login_title", "ebpay_hint_phone", "ebpay_hint_sms_code", "ebpay_login_button",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login();
                    }
                });
        mPhone = (EditText) findViewById(Res.id(this, "form_first"));
        mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mCode = (EditText) findViewById(Res.id(this, "form_second"));
        mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The shared form's extra button is made visible here and used as the get-code button.
        Button getCode = (Button) findViewById(Res.id(this, "form_extra"));
        getCode.setText(Res.string(this, "ebpay_get_code"));
        getCode.setVisibility(View.VISIBLE);
        getCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCode();
            }
        });
    }

    private void getCode() {
        String phone = mPhone.getText().toString().trim();
        if (!Utils.isValidPhone(phone)) {
            showError(getString(Res.string(this, "sapi_FastReg_sms_format_error")));
            return;
        }
        // Result code 0 means the code was sent, and focus moves to the code field for entry. Any
        // other code shows the same message as a badly formatted phone number.
        SapiHelper.getInstance().getDynamicPwd(new SapiCallBack() {
            @Override
            public void onEvent(int code, Object result) {
                if (code == 0) {
                    showError(getString(Res.string(DynamicLoginActivity.this, "ebpay_code_sent")));
                    mCode.requestFocus();
                } else {
                    showError(getString(Res.string(DynamicLoginActivity.this, "sapi_FastReg_sms_format_error")));
                }
            }
        }, phone);
    }

    private void login() {
        String phone = mPhone.getText().toString().trim();
        String code = mCode.getText().toString().trim();
        if (!Utils.isValidPhone(phone)) {
            showError(getString(Res.string(this, "sapi_FastReg_sms_format_error")));
            return;
        }
        // Only emptiness is checked here; the server judges whether the code itself is correct.
        if (code.length() == 0) {
            showError(getString(Res.string(this, "sapi_verify_null")));
            return;
        }
        // The progress dialog is shown before the request and dismissed first in the callback,
        // whatever the result code, so it never stays up after an answer.
        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
        SapiHelper.getInstance().dynamicLogin(new SapiCallBack() {
            @Override
            public void onEvent(int resultCode, Object result) {
                GlobalUtil.safeDismissDialog(DynamicLoginActivity.this, PROGRESS_DIALOG);
                if (resultCode == 0) {
                    completeLogin(((LoginResponse) result).mBduss);
                } else {
                    showError(getString(Res.string(DynamicLoginActivity.this, "sapi_verifycode_input_error")));
                }
            }
        }, phone, code);
    }

    /**
     * Back does not just close the screen; it goes through the base activity's cancelLogin.
     */
    @Override
    public void onBackPressed() {
        cancelLogin();
    }
}
