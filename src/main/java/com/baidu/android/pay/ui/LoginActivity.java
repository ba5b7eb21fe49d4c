/*
 * Logs in with an account name and password, checking on the device only that neither is empty.
 * The result code of SapiHelper.login picks the outcome: 0 completes the login with mBduss, 2 and
 * 4 name the wrong field, and 6 or 257 mean a verify code is needed. Any other code is reported as
 * an unknown error. The "more" link and the verify-code case both leave through openFullLogin.
 */
package com.baidu.android.pay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.GlobalUtil;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.callback.LoginCallBack;
import com.baidu.sapi2.model.LoginResponse;

/**
 * Fast login: account and password only. The link below opens the full login screen (with
 * "from" = "fast_login", whose back title returns here); so does a login that asks for a captcha.
 */
public class LoginActivity extends BaseActivity {

    private EditText mAccount;

    private EditText mPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm("ebpay_fast_login_title", "ebpay_hint_account", "ebpay_hint_password", "ebpay_login_button",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login();
                    }
                });
        mAccount = (EditText) findViewById(Res.id(this, "form_first"));
        mPass = (EditText) findViewById(Res.id(this, "form_second"));
        TextView more = (TextView) findViewById(Res.id(this, "form_more"));
        more.setText(Res.string(this, "ebpay_more_login"));
        more.setVisibility(View.VISIBLE);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullLogin();
            }
        });
    }

    private void login() {
        String user = mAccount.getText().toString().trim();
        // Unlike the account, the password is not trimmed, so spaces count as characters and a
        // password of only spaces passes the empty check.
        String pass = mPass.getText().toString();
        if (user.length() == 0) {
            showError(getString(Res.string(this, "sapi_phone_null")));
            return;
        }
        if (pass.length() == 0) {
            showError(getString(Res.string(this, "sapi_pass_null")));
            return;
        }
        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
        SapiHelper.getInstance().login(new LoginCallBack(this) {
            @Override
            public void onEvent(int code, Object result) {
                GlobalUtil.safeDismissDialog(LoginActivity.this, PROGRESS_DIALOG);
                switch (code) {
                case 0:
                    completeLogin(((LoginResponse) result).mBduss);
                    break;
                case 2:
                    showError(getString(Res.string(LoginActivity.this, "sapi_username_not_exists")));
                    break;
                case 4:
                    showError(getString(Res.string(LoginActivity.this, "sapi_password_wrong")));
                    break;
                // This form has no field for a verify code, so both codes show the hint and then
                // hand over to the full login screen.
                case 6:
                case 257:
                    showError(getString(Res.string(LoginActivity.this, "sapi_verifycode_hint")));
                    openFullLogin();
                    break;
                default:
                    showError(getString(Res.string(LoginActivity.this, "sapi_unknown_error")));
                    break;
                }
            }
        }, 3, user, pass, null, null, false, null);
    }

    /**
     * finish() removes this screen, so the full login screen replaces it instead of stacking on
     * top of it.
     */
    private void openFullLogin() {
        Intent intent = new Intent(this, SampleLoginActivity.class);
        intent.putExtra("from", "fast_login");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelLogin();
    }
}
