/*
 * Shows a non-cancelable waiting dialog while a stored login runs, with the user name filled into
 * a format string and a button to switch accounts. Pressing the button sets the static mSwitch
 * flag first, closes the dialog, and starts the switch-account login. The callback the dialog was
 * given is passed on to that login and is not answered here.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.android.pay.res.Res;
import com.pelsanex.mpay.ifmgr.IAccountCallback;
import com.pelsanex.openid.AccountManager;

/**
 * 本地token自动登录时显示的等待框: 显示用户名, 可切换帐号
 */
public class LoginLoadingDialog extends Dialog {

    /** 用户点了切换帐号, 自动登录不再回调(Baidu.authorize 开始时复位) */
    public static boolean mSwitch = false;

    private final Context mContext;
    private final String mUname;
    private final IAccountCallback mCallback;

    public LoginLoadingDialog(Context context, String uname, IAccountCallback callback) {
        super(context);
        mContext = context;
        mUname = uname;
        mCallback = callback;
        // Back and outside touches cannot close it, so only code can, as the switch button does
        // with cancel().
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout(mContext, "ebpay_layout_login_loading"));

        TextView unameView = (TextView) findViewById(Res.id(mContext, "ebpay_loading_uname"));
        unameView.setText(mContext.getString(Res.string(mContext, "ebpay_login_loading_uname"), mUname));

        findViewById(Res.id(mContext, "ebpay_loading_switch")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the dialog closes and before the switch login starts, so
                // it is already true by then.
                mSwitch = true;
                cancel();
                // mContext is cast to Activity, so the dialog must be built with an Activity
                // context for the switch to work.
                AccountManager.getInstance().login4Switch((Activity) mContext, mCallback);
            }
        });
    }
}
