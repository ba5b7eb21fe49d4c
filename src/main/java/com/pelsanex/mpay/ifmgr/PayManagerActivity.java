/*
 * Hosts the pay UI while SDKApi.m_IPayManager does the work: every lifecycle step, configuration
 * change, saved state, managed dialog, key press and activity result is passed on to it. onCreate
 * starts the payment with SDKApi.mParamUrl, this activity's main-thread handler and the
 * application's callback listener, so those static fields must be set before the activity
 * launches. Messages posted to the handler go to onHandler. The manager hears of pause, stop and
 * destroy before the activity's own teardown, and of start, restart and resume after its setup.
 */
package com.pelsanex.mpay.ifmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

/**
 * 支付界面的载体：生命周期、对话框、按键、返回结果和消息都交给 SDKApi.m_IPayManager。
 */
public class PayManagerActivity extends Activity {

	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			SDKApi.m_IPayManager.onHandler(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKApi.m_IPayManager.startpay(this, false, SDKApi.mParamUrl, handler,
				SDKApi.m_iAppCallbackListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SDKApi.m_IPayManager.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SDKApi.m_IPayManager.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SDKApi.m_IPayManager.onResume();
	}

	@Override
	protected void onPause() {
		SDKApi.m_IPayManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		SDKApi.m_IPayManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SDKApi.m_IPayManager.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SDKApi.m_IPayManager.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SDKApi.m_IPayManager.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return SDKApi.m_IPayManager.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A true from the manager consumes the key, such as Back, so the activity's default
		// handling does not run.
		if (SDKApi.m_IPayManager.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SDKApi.m_IPayManager.onActivityResult(requestCode, resultCode, data);
	}
}
