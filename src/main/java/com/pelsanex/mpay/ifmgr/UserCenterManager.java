/*
 * Shows the account from the token that AccessTokenManager has saved and lets the user sign out.
 * onCreate inflates the layout by name through Res. With no saved token it shows a not-logged-in
 * text and hides the logout button; otherwise it formats the user name and uid into the account
 * text and wires the button to logout. Logout clears the saved token, MyApplication's in-memory
 * access token and the login flag preference, then closes the dialog before notifying the optional
 * listener.
 */
package com.pelsanex.mpay.ifmgr;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.android.pay.res.Res;
import com.pelsanex.openid.baidu.AccessTokenManager;
import com.pelsanex.openid.baidu.TokenInfo;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;
import com.pelsanex.plat.MyApplication;

/**
 * 用户中心: 显示当前登录的帐号(本地保存的token), 可注销
 */
public class UserCenterManager extends Dialog
{
	/**
	 * 注销回调
	 */
	public interface OnLogoutLinstener
	{
		void onLogout();
	}

	private final Activity mActivity;
	private final AccessTokenManager mTokenManager = new AccessTokenManager();
	private OnLogoutLinstener mLogoutListener;

	public UserCenterManager(Activity act)
	{
		super(act);
		mActivity = act;
	}

	public void setOnLogoutListener(OnLogoutLinstener listener)
	{
		mLogoutListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Has to run before setContentView for the no-title feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout(mActivity, "ebpay_layout_user_center"));

		TextView accountView = (TextView) findViewById(Res.id(mActivity, "ebpay_uc_account"));
		View logoutBtn = findViewById(Res.id(mActivity, "ebpay_uc_logout"));
		TokenInfo info = mTokenManager.getTokenInfo(mActivity);
		if (info == null)
		{
			accountView.setText(Res.string(mActivity, "ebpay_uc_not_login"));
			logoutBtn.setVisibility(View.GONE);
			return;
		}
		accountView.setText(mActivity.getString(Res.string(mActivity, "ebpay_uc_account"), info.uname, String.valueOf(info.uid)));
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				logout();
			}
		});
	}

	/**
	 * 清除本地token和登录状态, 下次登录需要重新输入帐号
	 */
	private void logout()
	{
		mTokenManager.clean(mActivity);
		MyApplication.getInstance().mAccessToken = null;
		new PreferenceHelper(mActivity, "login_flag_file").put("is_baidu_login", -1);
		cancel();
		if (mLogoutListener != null)
		{
			mLogoutListener.onLogout();
		}
	}
}
