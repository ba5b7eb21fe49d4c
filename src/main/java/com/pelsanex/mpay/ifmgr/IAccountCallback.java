package com.pelsanex.mpay.ifmgr;

/**
 * 帐号登录结果回调
 */
public interface IAccountCallback
{
	/**
	 * @param retcode 34950 登录成功, 2183 登录失败
	 * @param username 登录的用户名
	 * @param uid 登录帐号的uid
	 * @param activetoken 服务器返回的activetoken
	 */
	void onCallBack(int retcode, String username, long uid, String activetoken);
}
