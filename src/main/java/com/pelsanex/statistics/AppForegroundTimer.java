/*
 * Runs one background thread that keeps writing the current time under end_time in the app_flag
 * preferences for as long as this package is both top and base activity of a running task.
 * startTimer starts a thread only when none exists or the running flag says the last one stopped,
 * so repeat calls while it runs do nothing. isAppRunning is checked before every write, and the
 * loop stops at the first false.
 */
package com.pelsanex.statistics;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.TimeUtil;

import java.util.List;

public class AppForegroundTimer {

	public Thread thread = null;
	private static AppForegroundTimer instance;
	/**
	 * Volatile because the timer thread writes it and startTimer reads it on the caller's thread.
	 */
	private volatile boolean running = false;

	public static synchronized AppForegroundTimer getInstance() {
		if (instance == null){
			instance = new AppForegroundTimer();
		}
		return instance;
	}

	public void startTimer(final Context context) {
		if (thread == null || !running) {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
			thread = new Thread() {
				public void run() {

					SharedPreferences prefs = context
							.getSharedPreferences("app_flag",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor flagEditor = prefs
							.edit();

					// Record the latest foreground time every 10 seconds while the app is on top
					while (isAppRunning(context)) {
						try {
							running = true;
							flagEditor.putString("end_time", TimeUtil.getCurrentTime());
							flagEditor.commit();
							
							
							// The loop ends when isAppRunning returns false, or when startTimer
							// drops this thread (interrupt).
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							break;
						} catch (Exception e) {
							LogUtil.errord(e.toString());
						}
						
					}
					running = false;
				}
			};
			thread.start();
		}
	}

	/**
	 * Looks at up to 100 running tasks; an empty list or no match gives false.
	 */
	private boolean isAppRunning(Context context) {
		boolean isAppRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> list = activityManager.getRunningTasks(100);
		for (RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(
					context.getPackageName())
					&& info.baseActivity.getPackageName().equals(
							context.getPackageName())) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}
}
