/*
 * Static entry point between the host app and a payment manager that is created by reflection from
 * the fixed class name MAIN_CLASS. init must run first: it saves the application context, records
 * the screen type and creates the IPayManager that loginUIEx, startPay and closeHub depend on.
 * State lives in public static fields (manager, last pay parameters, result callback, entry type),
 * so a single instance of each is shared across all callers. A flag keeps a second loginUIEx from
 * running until the first login's callback fires.
 */
package com.pelsanex.mpay.ifmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.NetworkUtil;
import com.baidu.mobstat.a_2;
import com.pelsanex.plat.MyApplication;
import com.pelsanex.statistics.StatSender;

public class SDKApi
{	
		// 应用和SDK主壳工程人之间交互的静态方法接口
		private static UserCenterManager mUserCenterManager;
		public static final int PORTRAIT = 1;
		public static final int LANDSCAPE = 0;
		
		//增加一种入口
		public static final int ENTRY_USERCENTER = 0x00;
		public static final int ENTRY_PAYHUB = 0x01;
		
		/**
		 * Starts at ENTRY_USERCENTER; startPay switches it to ENTRY_PAYHUB, and no method in this
		 * class sets it back.
		 */
		public static int mEntryType = ENTRY_USERCENTER;
		
		/**购买成功*/
		public static final int PAY_SUCCESS = 1001;
		/**购买失败*/
		public static final int PAY_FAIL = 1002;
		/**取消支付*/
		public static final int PAY_CANCEL = 1003;
		/**未明确支付结果*/
		public static final int PAY_HANDLING = 1004;
		
		//入口类固定写死
		public static final String MAIN_CLASS = "com.pelsanex.plat.PayProxy";
		
		//主工程的管理类静态对象
		public static IPayManager m_IPayManager = null;
		
		//应用传过来的参数对象
		public static String mParamUrl;
		
		//应用传过来的回调
		public static IPayResultCallback m_iAppCallbackListener;
		
		//应用使用sdk的主界面类型(竖屏还是横屏)
		public static int mActSdkType;
		
		/**
		 * 对外输出字符串的接口, 这样方便修改
		 */
		public static void e2cp(String zh_cn_msg) {
		
			// Both overloads log at error level under the tag "baidupay" with a "+++++++" prefix.
			Log.e("baidupay","+++++++"+zh_cn_msg);
		}
		public static void setLoginSuccessCallBack(LoginSuccessCallback callback){
			// Stored on the application singleton with no null check, so passing null clears any
			// earlier callback.
			MyApplication.getInstance().mSuccessCallback = callback;
		}
		/**
		 * 对外输出字符串的接口, en_cn_msg 不输出
		 */
		public static void e2cp(String zh_cn_msg, String en_cn_msg) {
			// The second argument is accepted but never logged.
			Log.e("baidupay","+++++++"+zh_cn_msg);
		}
		/**
		 * 应用启动时必须第一时间调用的接口
		 */
		public static void init(Activity act, int actSdkType, String activityTag)
		{
			Context appContext = act.getApplicationContext();
			MyApplication.getInstance().mAppcontext = appContext;//保存上下文背景
			try{
				// Any exception from this start event is swallowed so init always goes on to load
				// the manager.
				a_2.c(act, "app_start", Res.getString(act, "aipay_enter_app"));			
			}catch(Exception e){
				
			}
			mActSdkType = actSdkType;
			
			// The manager is created once per process; later init calls reuse it but still forward
			// init to it.
			if (m_IPayManager == null)
			{
				e2cp("开始静态加载");
				try
				{
					m_IPayManager = (IPayManager)appContext.getClassLoader().loadClass(MAIN_CLASS).newInstance();
				}
				catch (Exception e)
				{
					// On a load failure the field stays null, so init is skipped here, startPay
					// reports PAY_FAIL and loginUIEx answers 2183.
					e2cp("静态模式调用代码抛出异常!!!" + e.toString());
				}
			}			
			if(m_IPayManager != null)
			{
				m_IPayManager.init(act,activityTag, actSdkType);
				e2cp("开始调用应用init接口!!");
			}
		}
		public static void setDuokuAppid(Activity act, String appid, String appkey){
			if (m_IPayManager == null)
			{
				e2cp("开始静态加载");
				try
				{
					// Uses the activity's class loader, so this method can create the manager even
					// when init has not run yet.
					m_IPayManager = (IPayManager)act.getClassLoader().loadClass(MAIN_CLASS).newInstance();
				}
				catch (Exception e)
				{
					e2cp("静态模式调用代码抛出异常!!!" + e.toString());
				}
			}	
			if(m_IPayManager != null)
			{
				m_IPayManager.setDuokuAppid(act,appid, appkey);
				e2cp("开始设置多酷appid!!");
			}
		}
		/**
		 * 登录回调返回前为false，防止重复调用
		 */
		private static boolean isHandleOK = true;
		/**
		 * 新接口,增加了验证相关参数
		 * @param act
		 * @param appid 应用id
		 * @param time   时间戳
		 * @param sign  签名
		 * @param callback 应用回调
		 * @param isThird 是否是第三方应用
		 * @param isDuoku 是否走多酷渠道
		 */
		public static void loginUIEx(Activity act, String appid, String time, String sign, final ILoginCallbackEx callback, boolean isThird, boolean isDuoku)
		{
			if (callback == null)
			{
				e2cp("loginUI 回调地址不能为空");
				return;
			}
			// If the wrapped callback below never fires, the flag stays false and every later
			// login attempt is rejected here.
			if (!isHandleOK) 
			{						
				e2cp("重复调用!!");
				return;
			}
			if (m_IPayManager == null)
			{
				e2cp("loginUI 请先调用init");
				// Returns before the flag is cleared, so this failure does not block a later
				// retry.
				callback.onCallBack(2183, "", "", null, "");
				return;
			}
			isHandleOK = false;
			m_IPayManager.loginUIEx(act, appid, time, sign, new ILoginCallbackEx() {
				
				@Override
				public void onCallBack(int retcode, String username, String uid, String accessToken,
						String activetoken) {
					callback.onCallBack(retcode, username, uid, accessToken, activetoken);
					// The flag is reset only after the app's callback returns, so a loginUIEx call
					// made from inside that callback is rejected as a repeat.
					isHandleOK = true;
										
				}
			}, isThird,isDuoku);
			
		}
		/**
		 * 启动支付的简单调用接口(代码块的启动)
		 */
		public static void startPay(Activity act,  String paramUrl, final IPayResultCallback iAppCallbackListener)
		{
			
			//回调函数不能为空
			if (iAppCallbackListener == null)
			{
				e2cp("startPay 回调地址不能为空");
				return;
			}
						
			//获得购买参数不能为空
			if (paramUrl == null)
			{
				e2cp("startPay paramUrl 参数不能为空");
				return;
			}
			
			// The parameters travel through static fields, not the Intent, which carries no
			// extras; a second startPay overwrites the first one's values.
			mParamUrl = paramUrl;
			m_iAppCallbackListener = iAppCallbackListener;
			
			//启动支付界面
			if (m_IPayManager != null)
			{
				mEntryType = ENTRY_PAYHUB;
				Intent intent = new Intent(act, PayManagerActivity.class);
				act.startActivity(intent);
			}
			else
			{
				// Without a manager the result is reported at once with PAY_FAIL and null data,
				// and no activity starts.
				iAppCallbackListener.onPayResult(PAY_FAIL, null, null);
			}
		}
		
		/**
		 * 关闭用户中心
		 */
		public static void closeUserCenter(){
			
			// Cancels only a dialog that is currently showing; a null or hidden one is left alone.
			if(mUserCenterManager != null && mUserCenterManager.isShowing()){
				mUserCenterManager.cancel();
			}		
		}
		
		/**
		 * 启动平台用户中心的入口接口
		 */
		public static void userCenter(Activity act, final UserCenterManager.OnLogoutLinstener ls)
		{			
			// With no network a toast is shown and the logout listener is never set or called.
			boolean hasNetwork = NetworkUtil.isNetworkAvailable(act);
			
			if (!hasNetwork)
			{
				Toast.makeText(act, Res.string(act, "ebpay_no_network"), Toast.LENGTH_LONG).show();
				return;
			}
			// Each call builds a new manager and replaces the stored one; an earlier one still
			// showing is not dismissed here.
			mUserCenterManager = new UserCenterManager(act);
			mUserCenterManager.setOnLogoutListener(ls);
			// Any Throwable from showing the dialog is swallowed, so the caller gets no error.
			try {
				mUserCenterManager.show();
			} catch (Throwable tr) {
			}
		}
		
		/**
		 * 游戏退出前需要调用的接口, 容错处理:关闭支付教研界面、关闭进度条
		 */
		public static void closeHub()
		{			
			if (m_IPayManager != null)
				m_IPayManager.onCloseHub();
		}
		
		/**
		 * 游戏退出前需要调用的接口, 上报退出统计后关闭支付界面
		 */
		public static void appExit(Activity act, String appID)
		{			
			StatSender sender = new StatSender();
			// The exit statistic "3" is sent before the pay hub is closed.
			sender.sendAppStat("3", act, appID,"");
			closeHub();
		}
}
