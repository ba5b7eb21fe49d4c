/*
 * Runs Baidu account login and reports the result to an IAccountCallback as a code, user name,
 * numeric uid and active token; 34950 is passed on success and 2183 on each failure. login4App
 * wraps the app callback so success also sends statistics, then baiduLogin authorizes through a
 * Baidu dialog and stores the token. login4PreEnterHub reuses a stored token and only opens the
 * dialog when none is valid, while login4Switch always logs in again through BaiduPay. Each path
 * writes the access token into the MyApplication singleton, and the baiduClient field is replaced
 * on every call.
 */
package com.pelsanex.openid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.pay.AccountListener;
import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.LogUtil;
import com.baidu.mobstat.a_2;
import com.pelsanex.mpay.ifmgr.IAccountCallback;
import com.pelsanex.openid.baidu.Baidu;
import com.pelsanex.openid.baidu.BaiduDialog;
import com.pelsanex.openid.baidu.BaiduDialogError;
import com.pelsanex.openid.baidu.BaiduException;
import com.pelsanex.openid.baidu.TokenInfo;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.DeviceInfo;
import com.pelsanex.plat.MyApplication;
import com.pelsanex.statistics.EventReporter;
import com.pelsanex.statistics.StatSender;
import com.iapppay.a;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 帐号管理类，支持百度帐号登录的获取
 * 
 * 
 */
public class AccountManager {
	/**
	 * Created once when the class loads and shared by every caller through getInstance.
	 */
	private static AccountManager instance = new AccountManager();

	/**
	 * 百度帐号授权客户端
	 */
	private Baidu baiduClient = null;

	public static AccountManager getInstance() {
		return instance;
	}

	/**
	 * <pre>
	 * 得到sig值: 参数按键名排序后拼接 key=value，再拼接secret，取MD5
	 * </pre>
	 * 
	 * @param params
	 *            所有的参数,除了sig
	 * @param secret
	 *            client_secret应用的secret_key
	 * @return 加密结果
	 * @throws IOException
	 */
	public static String getSignature(HashMap<String, String> params,
			String secret) throws IOException {
		// 参数按键名字母表排序
		Map<String, String> sortedParams = new TreeMap<String, String>(params);
		// Keys come out sorted and pairs are joined with no separator, e.g. {b=2, a=1} with secret
		// s hashes "a=1b=2s".
		Set<Map.Entry<String, String>> entrys = sortedParams.entrySet();
		StringBuilder basestring = new StringBuilder();
		for (Map.Entry<String, String> param : entrys) {
			basestring.append(param.getKey()).append("=")
					.append(param.getValue());
		}
		basestring.append(secret);
		byte[] bytes;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			bytes = md5.digest(basestring.toString().getBytes("UTF-8"));
		} catch (GeneralSecurityException e1) {
			// A missing MD5 algorithm surfaces as an IOException with no cause attached.
			throw new IOException();
		}
		StringBuilder sign = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Single-digit hex is zero-padded, e.g. byte 0x05 becomes "05", so the signature is 32
			// characters.
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				sign.append("0");
			}
			sign.append(hex);
		}
		return sign.toString();
	}

	/**
	 * 
	 调用百度帐号登录的接口
	 * 
	 * @param act
	 *            上下文Acitvity
	 * @param callback
	 *            权限验证结束后的回调
	 */
	public void login4App(final Activity act, String appid, String time, String sign, final IAccountCallback callback) {
		
		/**
		 * 保存应用的登录回调
		 */
		MyApplication.getInstance().mIAccountCallback = callback;

		/**
		 * 修改过的登录回调
		 */
		IAccountCallback adapterCallback = new IAccountCallback() {

			// Success is forwarded to the app first and the statistics run afterwards, so an
			// exception thrown by the app's callback skips them.
			@Override
			public void onCallBack(int retcode, String username, long uid, String activetoken) {

				// 登陆成功，上报统计
				if (retcode == 34950) {
					LogUtil.errord("登陆成功 username:" + username + "&uid:" + uid);
					callback.onCallBack(34950, username, uid, activetoken);

					// 登陆统计
					a.bw(uid + "");
					
					//应用登录统计
					StatSender sender = new StatSender();
					// The login statistic "2" is sent only on the 34950 branch; failures go
					// straight through without statistics.
					sender.sendUserStat(act, "2",uid + "");
				} else {
					callback.onCallBack(retcode, username, uid, activetoken);
				}
			}

		};


		LogUtil.errord("开始应用登录---------");
		// The app id, time and sign are not used on this path; only the activity and the wrapped
		// callback reach the login.
		baiduLogin(act, adapterCallback);

	}

	public void baiduLogin(final Activity act, final IAccountCallback adapterCallback){
		/**
		 * 创建 百度平台的 实例化对象
		 */
		baiduClient = new Baidu("", act);
		baiduClient.init(act);

		baiduClient.authorize(act, new BaiduDialog.BaiduDialogListener() {

			@Override
			public void onComplete(Bundle values) { // 登录成功返回的数据

				// A null bundle yields uid -1, while the exception, error and cancel listeners
				// below report uid 0.
				if (values != null) {
					String accesstoken = values.getString("access_token");
					String uid = values.getString("uid");// 当前登录帐号的uid
					String os_uid = values.getString("os_uid");// 同号登录的os_uid
					String uname = values.getString("uname");// 当前登录的用户名
					String activetoken = values.getString("activetoken");
					String check = values.getString("check");

					// check 为空时保存用户信息到本地
					if (TextUtils.isEmpty(check)) {
						baiduClient.init(act);
						baiduClient.accessTokenManager.storeToken(values, uname, Long.parseLong(uid), os_uid, act);
					}

					// Any empty user name, active token or access token is reported as failure
					// with uid -1 and leaves the shared access token unchanged.
					if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(activetoken) || TextUtils.isEmpty(accesstoken)
							|| TextUtils.isEmpty(accesstoken)) {
						LogUtil.errord("本地鉴权成功  读取本地鉴权文件失败");
						adapterCallback.onCallBack(2183, "", -1, "");
						return;
					}

					/**
					 * 产生应用的token
					 */
					MyApplication.getInstance().mAccessToken = accesstoken;

					
					LogUtil.errord("本地鉴权成功 uname:" + uname);
					a.bw(uid + "");

					// A non-empty os_uid takes precedence over uid, e.g. os_uid "123" is reported
					// as 123.
					if (!TextUtils.isEmpty(os_uid)) {
						adapterCallback.onCallBack(34950, uname, Long.parseLong(os_uid), activetoken);
					} else {
						adapterCallback.onCallBack(34950, uname, Long.parseLong(uid), activetoken);
					}

				} else {
					adapterCallback.onCallBack(2183, "", -1, "");
				}

			}

			@Override
			public void onBaiduException(BaiduException e) {
				// Exception, dialog error and cancel are all reported the same way, so the caller
				// cannot tell them apart.
				adapterCallback.onCallBack(2183, "", 0, "");

			}

			@Override
			public void onError(BaiduDialogError e) {
				adapterCallback.onCallBack(2183, "", 0, "");
			}

			@Override
			public void onCancel() {
				adapterCallback.onCallBack(2183, "", 0, "");
			}

		});
		
	}


	/**
	 * 进入收银台之前的自动登录，本地有token时直接返回
	 * @param act
	 * @param callback
	 */
	public void login4PreEnterHub(final Activity act, final IAccountCallback callback) {
		LogUtil.errord("开始进入收银台之前的自动登录---------");
		
		/**
		 * 创建 百度平台的 实例化对象
		 */
		baiduClient = new Baidu("", act);
		//加载本地的token信息,有可能返回的是一个空的对象
		baiduClient.init(act);

		//获取token信息
		TokenInfo tokenInfo = baiduClient.accessTokenManager.getTokenInfo(act);
		

		// A stored token counts as invalid when it is null, has no user name, or has uid 0.
		if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.uname) || tokenInfo.uid == 0) {
			/**
			 * 本地没有有效的token，授权登录
			 */
			baiduClient.authorize(act, new BaiduDialog.BaiduDialogListener() {
				@Override
				public void onComplete(Bundle values) { // 登录成功返回的数据

					if (values != null) {
						String accesstoken = values.getString("access_token");
						// The shared access token is written before validation, so a failed result
						// below still leaves it set.
						MyApplication.getInstance().mAccessToken = accesstoken;
						String uid = values.getString("uid");// 当前登录帐号的uid
						String uname = values.getString("uname");// 当前登录的用户名
						String os_uid = values.getString("os_uid");// 同号登录的os_uid
						String activetoken = values.getString("activetoken");
						
						// 登录成功后，保存用户信息到手机
						baiduClient.init(act);
						// Unlike baiduLogin, the token is saved on every completion, with no test
						// of "check".
						baiduClient.accessTokenManager.storeToken(
								values,uname, Long.parseLong(uid), os_uid, act);

						if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(activetoken) || TextUtils.isEmpty(accesstoken)
								|| TextUtils.isEmpty(accesstoken)) {
							LogUtil.errord("本地鉴权成功  读取本地鉴权文件失败");
							callback.onCallBack(2183, "", -1, "");
							return;
						}
						/**
						 * 记录应用的token
						 */
						MyApplication.getInstance().mAccessToken = accesstoken;
						LogUtil.errord("本地鉴权成功 uname:" + uname );
						a.bw(uid + "");

						//应用登录统计
						StatSender sender = new StatSender();
						sender.sendUserStat(act, "2",uid + "");

						// This path always reports uid, even when an os_uid was returned and
						// stored.
						callback.onCallBack(34950, uname, Long.valueOf(uid), activetoken);
					} else {
						LogUtil.errord("本地鉴权成功  读取本地鉴权文件失败");
						callback.onCallBack(2183, "", -1, "");
					}
				}

				@Override
				public void onBaiduException(BaiduException e) {	
					callback.onCallBack(2183, "", 0, "");
				}

				@Override
				public void onError(BaiduDialogError e) {
					callback.onCallBack(2183, "", 0, "");
				}

				@Override
				public void onCancel() {
					callback.onCallBack(2183, "", 0, "");
				}

			});
		} else {
			MyApplication.getInstance().mAccessToken = tokenInfo.accessToken;
			// The cached path passes an empty active token and sends no login statistics.
			callback.onCallBack(34950, tokenInfo.uname, tokenInfo.uid, "");
		}
	}
		
		
	/**
		 * 用户切换的登录情况下
		 * 
		 * @param act
		 * @param callback
		 */
		public void login4Switch(final Activity act, final IAccountCallback callback) {

			a_2.c(act, "login_statistics",Res.getString(act, "ebpay_login_second_login_switch"));

			LogUtil.errord("开始切换的登录---------");

			LogUtil.errord("远程登录...");

			/**
			 * 创建 百度平台的 实例化对象
			 */
			baiduClient = new Baidu("", act);

			// 开始登录统计
			EventReporter.getInstance(act).recordEvent(
					2604,
					(DeviceInfo.getStatPrefix(act)) + "_"
							+ (DeviceInfo.getStatSuffix(act)));

			// Event 2604 is recorded before the login starts; the call passes the "1" argument,
			// the app key text and the third-party and setDuokuAppid-related flags held on
			// MyApplication.
			BaiduPay.getInstance().login(act, new AccountListener() {

				// 登录成功：保存token与用户信息，上报统计并回调应用
				@Override
				public void onComplete(Bundle values) {

					// Written before validation and again below after the checks pass, so a failed
					// login still replaces the shared token.
					MyApplication.getInstance().mAccessToken = values.getString("access_token");
					// Completion records event 2605 with the same prefix_suffix label used for
					// 2604.
					EventReporter.getInstance(act).recordEvent(
							2605,
							DeviceInfo.getStatPrefix(act) + "_"
									+ DeviceInfo.getStatSuffix(act));
					String accesstoken = values.getString("access_token");
					String uid = values.getString("uid");
					String os_uid = values.getString("os_uid");
					String uname = values.getString("uname");
					String activetoken = values.getString("activetoken");

					baiduClient.init(act);
					baiduClient.accessTokenManager
							.storeToken(values, uname, Long.parseLong(uid), os_uid,act);
					if (TextUtils.isEmpty(uname)
							|| TextUtils.isEmpty(activetoken)
							|| TextUtils.isEmpty(accesstoken)
							|| TextUtils.isEmpty(accesstoken)) {
						LogUtil.errord("本地鉴权成功  读取本地鉴权文件失败");
						callback.onCallBack(
								2183, "", -1,
								"");
						return;
					}
					MyApplication.getInstance().mAccessToken = accesstoken;
					LogUtil.errord("本地鉴权成功 uname:" + uname);
					a.bw(uid
							+ "");

					StatSender sender = new StatSender();
					sender.sendUserStat(act, "2", uid + "");
				
					// As in baiduLogin, a non-empty os_uid is reported in place of uid.
					if (!TextUtils.isEmpty(os_uid)) {
						callback.onCallBack(
								34950,
								uname,
								Long.valueOf(os_uid),
								activetoken);
					} else {
						callback.onCallBack(
								34950,
								uname,
								Long.valueOf(uid),
								activetoken);
					}

				
				}

				// 登陆失败
				@Override
				public void onFail() {
					// Failure passes uid 0 and no statistics are sent.
					callback.onCallBack(2183, "", 0, "");
				}

				/**
				 * 上报登录过程中的统计事件
				 */
				@Override
				public void onStatistics(int eventId) {
					// Intermediate events from the login flow are recorded under their own ids
					// with the same device label.
					EventReporter.getInstance(act).recordEvent(
							eventId,
							DeviceInfo.getStatPrefix(act) + "_"
									+ DeviceInfo.getStatSuffix(act));
				}

			}, "1",
					"YOUR_BAIDUPAY_APP_KEY",
					MyApplication.getInstance().mIsThird,
					MyApplication.getInstance().mIsDuoku);

		}

	/**
	 * Holder that bundles one login's context, callback and session values into a single object.
	 */
	public static class Param {
		public Context _context;
		public long _UID;
		public IAccountCallback _callback;
		public boolean _result;
		public String _userName;
		public String _accessToken;
		public Bundle _values;
		public String _sessionKey;
		public String _sessionSecret;
		/**
		 * _UID, _result and _userName are not set here and keep their defaults (0, false, null)
		 * until assigned.
		 */
		public Param(Context context, IAccountCallback callback,
				String accessToken, String sessionKey, String sessionSecret,
				Bundle values) {
			_context = context;
			_callback = callback;
			_accessToken = accessToken;
			_values = values;
			_sessionKey = sessionKey;
			_sessionSecret = sessionSecret;
		}
	}
}
