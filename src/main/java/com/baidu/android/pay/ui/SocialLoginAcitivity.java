/*
 * Logs in through a social account whose type arrives as an int extra under
 * SampleLoginActivity.KEY_SOCIAL_TYPE. The type picks the form title and is passed to socialLogin
 * together with the trimmed user name and the password as typed. Result code 0 completes the login
 * with mBduss; other codes show a message chosen from the form's contents.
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
import com.baidu.sapi2.social.config.SocialType;

/**
 * Login through a QQ or Sina Weibo account (extra "sapi_social_type" = SocialType.getType()). Started
 * for a result: RESULT_OK once logged in.
 */
public class SocialLoginAcitivity extends BaseActivity {

    private SocialType mType;

    private EditText mUser;

    private EditText mPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as -1. When fromType yields null, the screen finishes before
        // setupForm, so login never runs without a type.
        mType = SocialType.fromType(getIntent().getIntExtra(SampleLoginActivity.KEY_SOCIAL_TYPE, -1));
        if (mType == null) {
            finish();
            return;
        }
        // Any type other than SocialType.QQ gets the Sina title.
        setupForm(mType == SocialType.QQ ? "ebpay_qq_login_title" : "ebpay_sina_login_title",
                "ebpay_hint_account", "ebpay_hint_password", "ebpay_login_button", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login();
                    }
                });
        mUser = (EditText) findViewById(Res.id(this, "form_first"));
        mPass = (EditText) findViewById(Res.id(this, "form_second"));
    }

    private void login() {
        GlobalUtil.safeShowDialog(this, PROGRESS_DIALOG);
        SapiHelper.getInstance().socialLogin(new SapiCallBack() {
            @Override
            public void onEvent(int code, Object result) {
                GlobalUtil.safeDismissDialog(SocialLoginAcitivity.this, PROGRESS_DIALOG);
                switch (code) {
                case 0:
                    completeLogin(((LoginResponse) result).mBduss);
                    break;
                case 4:
                    showError(getString(Res.string(SocialLoginAcitivity.this, "sapi_password_wrong")));
                    break;
                // For codes other than 0 and 4, the message comes from the fields at callback
                // time: an empty user name gives the user-empty text, and anything else gives the
                // password-empty text.
                default:
                    showError(getString(Res.string(SocialLoginAcitivity.this,
                            mUser.getText().toString().trim().length() == 0 ? "sapi_user_null" : "sapi_pass_null")));
                    break;
                }
            }
        }, mType, mUser.getText().toString().trim(), mPass.getText().toString());
    }
}
