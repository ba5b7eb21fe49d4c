/*
 * Registers an account from a user name and password and, on success, passes the new login's
 * mBduss to completeLogin. No input is checked on the device. The service's result code picks the
 * outcome: 0 means success, 5 means the name is taken, and any other code shows a format error.
 */
package com.baidu.android.pay.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.GlobalUtil;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.model.LoginResponse;

/**
 * Registration of a Baidu account by user name and password; the new account is logged in.
 */
public class KuaituiRegisterActivity extends BaseActivity {

    private EditText mUser;

    private EditText mPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm("ebpay_register_title", "ebpay_hint_new_user", "ebpay_hint_new_password", "ebpay_register_button",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        register();
                    }
                });
        mUser = (EditText) findViewById(Res.id(this, "form_first"));
        mPass = (EditText) findViewById(Res.id(this, "form_second"));
    }

    /**
     * The user name is trimmed but the password is sent exactly as typed, so leading or trailing
     * spaces become part of it.
     */
    private void register() {
        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
        SapiHelper.getInstance().register(new SapiCallBack() {
            @Override
            public void onEvent(int code, Object result) {
                // Dismissed before the switch, so every branch, including errors, closes the
                // dialog.
                GlobalUtil.safeDismissDialog(KuaituiRegisterActivity.this, PROGRESS_DIALOG);
                switch (code) {
                case 0:
                    completeLogin(((LoginResponse) result).mBduss);
                    break;
                case 5:
                    showError(getString(Res.string(KuaituiRegisterActivity.this, "ebpay_register_user_exists")));
                    break;
                default:
                    showError(getString(Res.string(KuaituiRegisterActivity.this, "ebpay_register_format_error")));
                    break;
                }
            }
        }, mUser.getText().toString().trim(), mPass.getText().toString());
    }

    /**
     * Back is routed to cancelLogin rather than the default finish.
     */
    @Override
    public void onBackPressed() {
        cancelLogin();
    }
}
