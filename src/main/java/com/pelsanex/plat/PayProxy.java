/*
 * Runs the SDK's startup, login and cashier flow for a host pay activity. init records the screen
 * shape and application context and starts the statistics; loginUIEx stores the app's login
 * parameters in MyApplication and relays the account result. startpay binds the cashier activity
 * and its Handler, logs in, then requests cashier data, whose answer comes back through onHandler.
 * From the cashier, a chosen pay mode either posts a balance payment or opens a pay screen, while
 * login failure and the cancel and error dialogs end the pay through finishPay. mPayAct and
 * mPayHandler are shared by all pay methods, so startpay must run first; onCloseHub and onDestroy
 * clear them.
 */
package com.pelsanex.plat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pay.api.ApiRequest;
import com.baidu.android.pay.model.DirectPayContent;
import com.baidu.android.pay.model.NoBankPayResponse;
import com.baidu.android.pay.model.PayMode;
import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.network.DoPayRequest;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.game.BindCreditAcitvity;
import com.baidu.android.pay.ui.game.NoCardPayActivity;
import com.baidu.android.pay.ui.game.PayResultActivity;
import com.baidu.android.pay.util.AnalyzeUtils;
import com.baidu.android.pay.util.GlobalUtil;
import com.baidu.android.pay.util.JsonUtil;
import com.baidu.android.pay.util.LogUtil;
import com.baidu.android.pay.util.PayUtil;
import com.pelsanex.mpay.ifmgr.IAccountCallback;
import com.pelsanex.mpay.ifmgr.ILoginCallbackEx;
import com.pelsanex.mpay.ifmgr.IPayManager;
import com.pelsanex.mpay.ifmgr.IPayResultCallback;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.mpay.ifmgr.UserCenterManager;
import com.pelsanex.openid.AccountManager;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.ResourceLoader;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout.ConfirmDialogLayout;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout.DialogWithCancelLayout;
import com.pelsanex.pay.mobile.iapppaysecservice.res2jar.layout.TipDialogLayout;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.ScreenInfo;
import com.pelsanex.statistics.AppForegroundTimer;
import com.pelsanex.statistics.EventReporter;
import com.pelsanex.statistics.StatSender;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's main class, loaded by name (SDKApi.MAIN_CLASS) and called as the IPayManager.
 */
public class PayProxy implements IPayManager
{
	@Override
	public void init(Activity act, String activityTag, int actSdkType)
	{
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		// Wide means wider than tall in pixels at init time; onConfigurationChanged later sets
		// this from the orientation instead.
		ScreenInfo.isWideScreen = dm.widthPixels > dm.heightPixels;
		// The application context is stored rather than the activity, so the singleton does not
		// hold this screen.
		MyApplication.getInstance().mAppcontext = act.getApplicationContext();

		// 统计: 事件上报开关和未发送的事件, 应用启动, 前台时间
		EventReporter.initEnabled(act);
		EventReporter.getInstance(act).flushEvents();
		// This is queued on StatSender's single thread ahead of later user and transaction
		// statistics, so those messages can carry the appuseseq that this one gets back.
		new StatSender().sendAppStat("1", act, MyApplication.getInstance().mAppID, "");
		AppForegroundTimer.getInstance().startTimer(act);
	}

	@Override
	public void setDuokuAppid(Activity act, String appid, String appkey)
	{
		// These are only stored; nothing in this class reads mDKappid or mDKappkey again.
		MyApplication.getInstance().mDKappid = appid;
		MyApplication.getInstance().mDKappkey = appkey;
	}

	@Override
	public void loginUIEx(Activity act, String appid, String time, String sign, final ILoginCallbackEx callback, boolean isThird, boolean isDuoku)
	{
		// mAppID set here is what sendTransStat later reports as appid.
		final MyApplication app = MyApplication.getInstance();
		app.mAppID = appid;
		app.mTimestamp = time;
		app.mSign = sign;
		app.mIsThird = isThird;
		app.mIsDuoku = isDuoku;

		AccountManager.getInstance().login4App(act, appid, time, sign, new IAccountCallback() {
			@Override
			public void onCallBack(int retcode, String username, long uid, String activetoken)
			{
				// 34950 is the only retcode that passes an access token on and fires
				// mSuccessCallback.onLoginSuccess.
				if (retcode == 34950)
				{
					// The access token is read from app.mAccessToken when the callback runs, not
					// taken from the callback arguments, and uid is passed on as a decimal string.
					callback.onCallBack(34950, username, String.valueOf(uid), app.mAccessToken, activetoken);
					if (app.mSuccessCallback != null)
					{
						app.mSuccessCallback.onLoginSuccess(username, String.valueOf(uid));
					}
				}
				else
				{
					// Every other retcode is reported as 2183 with a null access token, and
					// mSuccessCallback is not called.
					callback.onCallBack(2183, username, String.valueOf(uid), null, activetoken);
				}
			}
		});
	}

	@Override
	public void userCenter(Activity act)
	{
		new UserCenterManager(act).show();
	}

	// ---------------- 支付 ----------------
	private static final int DIALOG_PROGRESS = 0x7001;
	/**
	 * These are dialog ids for GlobalUtil.safeShowDialog, built in onCreateDialog on the cashier
	 * activity.
	 */
	private static final int DIALOG_CANCEL = 0x7002;
	private static final int DIALOG_ERROR = 0x7003;
	private static final int DIALOG_SMS_TIP = 0x7004;
	/**
	 * Request ids are passed to DoPayRequest.request and read back from msg.arg1 in onHandler, to
	 * tell the cashier answer from the balance-pay answer.
	 */
	private static final int REQ_CASHIER = 40985;
	private static final int REQ_BALANCE_PAY = 40986;
	/** 支付界面的 requestCode */
	private static final int REQUEST_PAY = 1;

	/** 收银台(PayManagerActivity)和它的Handler */
	private Activity mPayAct;
	/**
	 * Every DoPayRequest in this class answers to this Handler, which startpay receives from the
	 * host.
	 */
	private Handler mPayHandler;
	/**
	 * Text for DIALOG_ERROR, set by showError before the dialog is built; it is also returned as
	 * resultInfo when the user confirms the error.
	 */
	private String mErrorMsg;
	/** 本次选的支付方式, 交易统计用 */
	private static int sPayType;

	/**
	 * 结束一次支付: 回调应用(只回调一次), 记交易统计, 关闭支付界面。
	 */
	public static void finishPay(Activity act, int resultCode, String signValue, String resultInfo)
	{
		IPayResultCallback callback = SDKApi.m_iAppCallbackListener;
		// The listener is cleared before it is called, so a second finishPay in the same pay finds
		// null, sends no statistic, and only closes the screens.
		SDKApi.m_iAppCallbackListener = null;
		if (callback != null)
		{
			DirectPayContent content = PayUtil.getInstance().getPayContent();
			String transId = "";
			int money = 0;
			// Without a stored order, for example when login failed, the statistic goes out with
			// an empty trans id and amount 0.
			if (content != null && content.order != null)
			{
				transId = content.order.order_no;
				// For example, total_amount "12.34" becomes 1234. A null or unparsable amount
				// throws a RuntimeException here, which is logged and leaves money at 0.
				try
				{
					// 元 -> 分
					money = new BigDecimal(content.order.total_amount).movePointRight(2).intValue();
				}
				catch (RuntimeException e)
				{
					LogUtil.errord("bad amount: " + content.order.total_amount);
				}
			}
			// The statistic is queued before the app's callback and carries the pay type chosen in
			// this pay, or 0 if none was chosen.
			new StatSender().sendTransStat(act, transId, String.valueOf(resultCode), sPayType, money);
			callback.onPayResult(resultCode, signValue, resultInfo);
		}
		// The activity is finished and the hub closed even when no callback was pending.
		act.finish();
		SDKApi.closeHub();
	}

	/** 显示收银台: 订单和可用的支付方式 */
	private void showCashier(final Activity act, String answer)
	{
		DirectPayContent content = null;
		try
		{
			// Only the "content" object of the answer is mapped; a JSON error leaves content null
			// and falls into the error dialog below.
			content = JsonUtil.fromJson(new JSONObject(answer).getJSONObject("content").toString(), DirectPayContent.class);
		}
		catch (JSONException e)
		{
			LogUtil.errord("bad cashier answer: " + e);
		}
		// A cashier without an order or pay section cannot be shown, so it ends as PAY_FAIL once
		// the error dialog is confirmed.
		if (content == null || content.order == null || content.pay == null)
		{
			showError(act, null);
			return;
		}
		// Stored so that payByBalance and finishPay can read the order later.
		PayUtil.getInstance().setPayContent(content);
		((TextView) act.findViewById(Res.id(act, "ebpay_cashier_goods"))).setText(content.order.goods_name);
		((TextView) act.findViewById(Res.id(act, "ebpay_cashier_amount"))).setText(
				act.getString(Res.string(act, "ebpay_cashier_amount_format"), content.order.total_amount));
		// A missing balance section gives resolvePayModes a null balance.
		String balance = content.pay.balance == null ? null : content.pay.balance.amount;
		LinearLayout list = (LinearLayout) act.findViewById(Res.id(act, "ebpay_pay_mode_list"));
		// Cleared first so that a repeated cashier answer does not add the buttons twice.
		list.removeAllViews();
		for (final PayMode mode : AnalyzeUtils.resolvePayModes(act, balance, content.pay))
		{
			Button btn = new Button(act);
			String text = mode.mName;
			// The second line is added only when the mode asks for it and has text.
			if (mode.mShowAssis && !TextUtils.isEmpty(mode.mAssis))
			{
				text += "\n" + mode.mAssis;
			}
			btn.setText(text);
			btn.setCompoundDrawablesWithIntrinsicBounds(mode.mIconResId, 0, 0, 0);
			// Disabled modes are still listed but cannot be chosen.
			btn.setEnabled(mode.mEnable);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					choosePayMode(act, mode.mType);
				}
			});
			list.addView(btn);
		}
	}

	/**
	 * Records the type for the transaction statistic, then routes it. Type 1 pays from the balance
	 * in place, type 4 opens BindCreditAcitvity, type 7 may show the SMS tip first, and every
	 * other type opens NoCardPayActivity.
	 */
	private void choosePayMode(Activity act, int type)
	{
		sPayType = type;
		switch (type)
		{
		case 1:
			payByBalance(act);
			break;
		case 4:
			startPayScreen(act, BindCreditAcitvity.class, type);
			break;
		// Type 7 skips the tip only when sms_tip_off in the "pay_tip" file is 1. Only the
		// DIALOG_SMS_TIP checkbox writes that value, and that dialog then opens the same screen.
		case 7:
			// 短信支付先提示扣话费, 可以不再提示
			if (new PreferenceHelper(act, "pay_tip").getInt("sms_tip_off", 0) == 1)
			{
				startPayScreen(act, NoCardPayActivity.class, type);
			}
			else
			{
				GlobalUtil.safeShowDialog(act, DIALOG_SMS_TIP);
			}
			break;
		default:
			startPayScreen(act, NoCardPayActivity.class, type);
			break;
		}
	}

	private void startPayScreen(Activity act, Class<?> screen, int payMode)
	{
		Intent intent = new Intent(act, screen);
		intent.putExtra("extra_pay_mode", payMode);
		// All pay screens share REQUEST_PAY, so onCloseHub can close whichever one is open with a
		// single finishActivity call.
		act.startActivityForResult(intent, REQUEST_PAY);
	}

	/** 余额支付 */
	private void payByBalance(Activity act)
	{
		// Reads the order that showCashier stored.
		DirectPayContent.Order order = PayUtil.getInstance().getPayContent().order;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sp_no", order.sp_no));
		params.add(new BasicNameValuePair("total_amount", order.total_amount));
		params.add(new BasicNameValuePair("pay_type", "1"));
		// The progress dialog stays up until onHandler gets the REQ_BALANCE_PAY answer.
		GlobalUtil.safeShowDialog(act, DIALOG_PROGRESS);
		new DoPayRequest(act).request(REQ_BALANCE_PAY, ApiRequest.doPay(params, "order_no=" + order.order_no), mPayHandler);
	}

	/** 错误提示, 确定后支付失败 */
	private void showError(Activity act, String msg)
	{
		// A null or empty message falls back to the generic pay error text.
		mErrorMsg = TextUtils.isEmpty(msg) ? Res.getString(act, "ebpay_error_pay") : msg;
		// Removing the cached dialog makes onCreateDialog build it again with the new mErrorMsg; a
		// reused dialog would keep the old text.
		act.removeDialog(DIALOG_ERROR);
		GlobalUtil.safeShowDialog(act, DIALOG_ERROR);
	}

	/** 对话框: 无标题, 内容是 res2jar 的布局 */
	private static Dialog newDialog(Activity act, View view, String textId, String text)
	{
		// Fills t_title and the text view named by textId inside the given view; the caller adds
		// the button handlers.
		Dialog dlg = new Dialog(act);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(view);
		ResourceLoader loader = ResourceLoader.getInstance(act);
		((TextView) view.findViewById(loader.getId("t_title"))).setText(loader.getString("ebpay_pay_dialog_title"));
		((TextView) view.findViewById(loader.getId(textId))).setText(text);
		return dlg;
	}

	@Override
	public void startpay(Activity act, boolean isCustom, String paramUrl, Handler activityCallbackHandler, IPayResultCallback callback)
	{
		// These fields tie the later callbacks (onHandler, onCreateDialog, onKeyDown) to this pay.
		mPayAct = act;
		mPayHandler = activityCallbackHandler;
		// Reset so that a pay closed before any choice is reported with pay type 0.
		sPayType = 0;
		// 上一次支付的订单不能算到这次的交易统计里
		PayUtil.getInstance().setPayContent(null);
		// The cashier layout is set before login so that showCashier finds its views when the
		// answer arrives.
		act.setContentView(Res.layout(act, "ebpay_layout_cashier"));
		// The progress dialog covers both the login and the cashier request; a login failure or
		// onHandler dismisses it.
		GlobalUtil.safeShowDialog(act, DIALOG_PROGRESS);
		// 先登录, 再取订单的收银台数据
		AccountManager.getInstance().login4PreEnterHub(act, new IAccountCallback() {
			@Override
			public void onCallBack(int retcode, String username, long uid, String activetoken)
			{
				if (retcode != 34950)
				{
					// A failed login ends the pay at once as PAY_FAIL, without a cashier request.
					GlobalUtil.safeDismissDialog(act, DIALOG_PROGRESS);
					finishPay(act, SDKApi.PAY_FAIL, null, null);
					return;
				}
				// The answer reaches mPayHandler with arg1 set to REQ_CASHIER.
				new DoPayRequest(act).request(REQ_CASHIER, ApiRequest.getDirectPayRequest(paramUrl), mPayHandler);
			}
		});
	}

	@Override
	public void onCloseHub()
	{
		// Closes any open pay screen and the cashier, then clears mPayAct so that later handler
		// messages and back keys are ignored.
		if (mPayAct != null)
		{
			GlobalUtil.safeDismissDialog(mPayAct, DIALOG_PROGRESS);
			mPayAct.finishActivity(REQUEST_PAY);
			mPayAct.finish();
			mPayAct = null;
		}
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		// Dialogs are built on the bound cashier activity, so this must be called while mPayAct is
		// set.
		final Activity act = mPayAct;
		ResourceLoader loader = ResourceLoader.getInstance(act);
		final Dialog dlg;
		View view;
		switch (id)
		{
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(act);
			progress.setMessage(Res.getString(act, "ebpay_pay_loading"));
			// It is not cancelable, so the back key cannot hide it while a request runs.
			progress.setCancelable(false);
			return progress;
		case DIALOG_CANCEL:
			view = DialogWithCancelLayout.getView(act);
			// Cancel only closes the question; sure ends the pay as PAY_CANCEL.
			dlg = newDialog(act, view, "dlg_tv", Res.getString(act, "ebpay_pay_cancel_ask"));
			view.findViewById(loader.getId("dlg_cancel")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});
			view.findViewById(loader.getId("dlg_sure")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
					finishPay(act, SDKApi.PAY_CANCEL, null, null);
				}
			});
			return dlg;
		case DIALOG_ERROR:
			view = ConfirmDialogLayout.getView(act);
			dlg = newDialog(act, view, "dlg_tv", mErrorMsg);
			// The error dialog can only be left through its button, which ends the pay as PAY_FAIL
			// with the message as resultInfo.
			dlg.setCancelable(false);
			view.findViewById(loader.getId("dlg_sure")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
					finishPay(act, SDKApi.PAY_FAIL, null, mErrorMsg);
				}
			});
			return dlg;
		case DIALOG_SMS_TIP:
			view = TipDialogLayout.getView(act);
			dlg = newDialog(act, view, "tv_msg", Res.getString(act, "ebpay_pay_sms_tip"));
			// The checkbox state is read only when the sure button is pressed.
			final CheckBox noTip = (CheckBox) view.findViewById(loader.getId("rb_tip"));
			view.findViewById(loader.getId("btn_sure")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (noTip.isChecked())
					{
						new PreferenceHelper(act, "pay_tip").put("sms_tip_off", 1);
					}
					dlg.dismiss();
					// Type 7 is fixed here because choosePayMode shows this dialog only for that
					// type.
					startPayScreen(act, NoCardPayActivity.class, 7);
				}
			});
			return dlg;
		}
		// An unknown id gives null.
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 收银台按返回: 问是否取消支付
		if (keyCode == KeyEvent.KEYCODE_BACK && mPayAct != null)
		{
			// The back key is consumed while a cashier is bound; otherwise the method returns
			// false so the host handles it.
			GlobalUtil.safeShowDialog(mPayAct, DIALOG_CANCEL);
			return true;
		}
		return false;
	}

	@Override
	public void onHandler(Message msg)
	{
		// Answers that arrive after the cashier was closed are dropped.
		Activity act = mPayAct;
		if (act == null)
		{
			return;
		}
		// Every answer, success or error, ends the progress shown for its request.
		GlobalUtil.safeDismissDialog(act, DIALOG_PROGRESS);
		if (msg.what == BaseRequest.REQUEST_OK)
		{
			if (msg.arg1 == REQ_CASHIER)
			{
				showCashier(act, (String) msg.obj);
			}
			else if (msg.arg1 == REQ_BALANCE_PAY)
			{
				NoBankPayResponse result = null;
				try
				{
					// A JSON error still opens the result screen, with a null result.
					result = JsonUtil.fromJson((String) msg.obj, NoBankPayResponse.class);
				}
				catch (JSONException e)
				{
					LogUtil.errord("bad pay answer: " + e);
				}
				Intent intent = new Intent(act, PayResultActivity.class);
				intent.putExtra("extra_pay_result", result);
				intent.putExtra("extra_pay_type", 1);
				// Shares REQUEST_PAY with the other pay screens, so returning from it leaves the
				// cashier up.
				act.startActivityForResult(intent, REQUEST_PAY);
			}
			return;
		}
		// BaseRequest.ERROR_CODE_*: obj 是服务端的错误信息
		String text = msg.obj instanceof String ? (String) msg.obj : null;
		// A network error replaces any server text with the no-network message.
		if (msg.what == BaseRequest.ERROR_CODE_NETORK)
		{
			text = Res.getString(act, "ebpay_no_network");
		}
		if (msg.arg1 == REQ_BALANCE_PAY)
		{
			// 余额支付失败, 留在收银台换别的方式
			Toast.makeText(act, TextUtils.isEmpty(text) ? Res.getString(act, "ebpay_error_pay") : text, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Any other request's error, including the cashier request, shows the error dialog,
			// whose button ends the pay as PAY_FAIL.
			showError(act, text);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 支付界面返回(按了返回或已转到支付结果): 收银台还在, 可以换支付方式
		LogUtil.logd("pay screen " + requestCode + " closed with " + resultCode + ", pay type " + sPayType);
	}

	@Override
	public void onStart()
	{
		LogUtil.logd("PayManagerActivity onStart");
	}

	@Override
	public void onRestart()
	{
		LogUtil.logd("PayManagerActivity onRestart");
	}

	@Override
	public void onResume()
	{
		LogUtil.logd("PayManagerActivity onResume");
	}

	@Override
	public void onPause()
	{
		LogUtil.logd("PayManagerActivity onPause");
	}

	@Override
	public void onStop()
	{
		LogUtil.logd("PayManagerActivity onStop");
	}

	@Override
	public void onDestroy()
	{
		// Clearing these makes onHandler and onKeyDown ignore later input, as after onCloseHub.
		mPayAct = null;
		mPayHandler = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// From here on, orientation decides wide screen, unlike the pixel comparison in init.
		ScreenInfo.isWideScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only logs; nothing is written to outState.
		LogUtil.logd("PayManagerActivity onSaveInstanceState, order " + PayUtil.getInstance().getSpNo());
	}
}
