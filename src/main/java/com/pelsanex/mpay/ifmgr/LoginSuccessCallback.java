package com.pelsanex.mpay.ifmgr;

/**
 * 登录成功通知, 由 SDKApi.setLoginSuccessCallBack 注册
 */
public interface LoginSuccessCallback
{
	void onLoginSuccess(String username, String uid);
}
