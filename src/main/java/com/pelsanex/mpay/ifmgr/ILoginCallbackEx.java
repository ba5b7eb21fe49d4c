package com.pelsanex.mpay.ifmgr;

/**
 * 应用的登录回调(loginUIEx)
 */
public interface ILoginCallbackEx
{
	/**
	 * @param retcode 34950 登录成功, 2183 登录失败
	 * @param username 登录的用户名
	 * @param uid 登录帐号的uid
	 * @param accessToken 本次登录的access_token
	 * @param activetoken 服务器返回的activetoken
	 */
	void onCallBack(int retcode, String username, String uid, String accessToken, String activetoken);
}
