package com.pelsanex.mpay.ifmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * 应用内接入SDK功能接口
 *
 */
public interface IPayManager
{
	
	/**
	 * @param appid 应用id
	 * @param time   时间戳
	 * @param sign  签名
	 * @param callback 应用回调
	 * @param isThird 是否是第三方应用
	 * @param isDuoku 是否走多酷渠道
	 */
	void loginUIEx(Activity act, String appid, String time, String sign, final ILoginCallbackEx callback, boolean isThird, boolean isDuoku);
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onCreate}
	 */
	void init(Activity act, String activityTag, int actSdkType);
	
	/**
	 * 用于设置多酷appid和appkey，其他渠道不需要起作用
	 * @param act
	 * @param appid
	 * @param appkey
	 */
	void setDuokuAppid(Activity act, String appid, String appkey);
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onStart}
	 */
	void onStart();
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onRestart}
	 */
	void onRestart();
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onResume}
	 */
	void onResume();
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onPause}
	 */
	void onPause();
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onStop}
	 */
	void onStop();
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onDestroy}
	 */
	void onDestroy();
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onConfigurationChanged}
	 */
	void onConfigurationChanged(Configuration newConfig);

	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onSaveInstanceState}
	 */
	void onSaveInstanceState(Bundle outState);
	
	/**
	 * 生命周期委托方法
	 * see {@link Activity#onCreateDialog}
	 */
	Dialog onCreateDialog(int id);

	/**
	 * 生命周期委托方法
	 * see {@link Activity#onKeyDown}
	 */
	boolean onKeyDown(int keyCode, KeyEvent event);
	
	/**
	 * 处理Activity的回调消息
	 */
	void onHandler(Message msg);
	
	/**
	 * 关闭支付界面和进度条
	 */
	void onCloseHub();
	
	/**
	 * 提供购买接口
	 * @param act 新启动的Activity上下文载体
	 * @param isCustom true 自定义界面， false推荐界面
	 * @param paramUrl 承载的购买信息
	 * @param activityCallbackHandler 回调句柄
	 * @param callback 应用回调
	 */
	void startpay(Activity act, boolean isCustom, String paramUrl, Handler activityCallbackHandler, IPayResultCallback callback);
	
	/**
	 * 提供用户中心接口调用的接口
	 * @param act 用户中心需要的activity上下文环境
	 */
	void userCenter(Activity act);
	
	/**
	 * Activity的回调方法，委托给当前的Activity
	 * see{@link Activity#onActivityResult}
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
	
	
	
}
