/*
 * Builds AppInfo or TransInfo statistics on the caller's thread, with device, network, channel and
 * time fields, then queues each upload on one shared single-thread executor. Each queued task
 * copies the current appuseseq and begtime into its message just before posting. A message
 * therefore picks up the values answered to an app statistic queued ahead of it. Only the app
 * statistic reads its reply, parsing it into its info and storing the resulting pair in the static
 * fields. A failed post is logged and not retried.
 */
package com.pelsanex.statistics;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.DeviceInfo;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.TimeUtil;
import com.pelsanex.plat.MyApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends the app (start "1", exit "3"), user (login "2") and transaction statistics, gzipped JSON
 * like EventReporter's events. Messages go out one after another from one background thread, so the
 * appuseseq and begtime the server answers to the app statistic go with every later message.
 */
public class StatSender {

	private static final String APP_URL = "http://stats.example:5182/appstat";
	private static final String USER_URL = "http://stats.example:5182/userstat";
	private static final String TRANS_URL = "http://stats.example:5182/transstat";

	private static final int MSG_APP = 1;
	private static final int MSG_USER = 2;
	private static final int MSG_TRANS = 3;

	/**
	 * Static, so every StatSender instance shares one queue and one order.
	 */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	/** APP使用流水号与开始时间, 由服务器对应用统计的应答给出 */
	private static volatile String appuseseq;
	/**
	 * In this class only the executor's tasks read or write these two fields.
	 */
	private static volatile String begtime;

	public void sendAppStat(String type, Activity act, String appId, String extra) {
		final AppInfo info = newAppInfo(MSG_APP, type, act);
		info.appid = appId;
		sender.execute(new Runnable() {
			public void run() {
				// Copied when the task runs rather than when it is queued, so a reply to an
				// earlier app statistic is already seen.
				info.appuseseq = appuseseq;
				info.begtime = begtime;
				String reply = post(APP_URL, info);
				if (reply != null) {
					// parseJson may replace info.appuseseq and info.begtime; whatever they hold
					// afterwards becomes the shared pair.
					info.parseJson(reply);
					appuseseq = info.appuseseq;
					begtime = info.begtime;
				}
			}
		});
	}

	public void sendUserStat(Activity act, String type, String uid) {
		final AppInfo info = newAppInfo(MSG_USER, type, act);
		info.userid = uid;
		// The same uid fills both user id fields.
		info.appuserid = uid;
		sender.execute(new Runnable() {
			public void run() {
				info.appuseseq = appuseseq;
				info.begtime = begtime;
				post(USER_URL, info);
			}
		});
	}

	public void sendTransStat(Context context, String transId, String result, int payType, int money) {
		final TransInfo info = new TransInfo();
		info.msgtype = MSG_TRANS;
		// Falls back to the Android ID when no IMEI can be read, and to "" when neither is
		// available.
		info.terminalid = DeviceInfo.getTerminalId(context);
		info.waresid = MyApplication.getInstance().WaresId;
		info.appid = MyApplication.getInstance().mAppID;
		info.transid = transId;
		info.result = result;
		info.paytype = payType;
		info.money = money;
		info.transtime = TimeUtil.getCurrentTime();
		info.imsi = DeviceInfo.getImsi(context);
		info.nettype = netType(context);
		info.channelid = MyApplication.getInstance().getChannel();
		sender.execute(new Runnable() {
			public void run() {
				info.appuseseq = appuseseq;
				info.begtime = begtime;
				post(TRANS_URL, info);
			}
		});
	}

	private AppInfo newAppInfo(int msgtype, String type, Activity act) {
		AppInfo info = new AppInfo();
		info.msgtype = msgtype;
		info.type = type;
		info.optime = TimeUtil.getCurrentTime();
		info.terminalid = DeviceInfo.getTerminalId(act);
		try {
			// If the package lookup fails, version stays null.
			info.version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.errord(e.toString());
		}
		info.channelid = MyApplication.getInstance().getChannel();
		info.nettype = netType(act);
		info.imsi = DeviceInfo.getImsi(act);
		return info;
	}

	/** Returns the reply body on HTTP 200, else null. */
	private String post(String url, BaseInfo info) {
		try {
			HttpPost post = new HttpPost(url);
			String jsonString = info.getJSONObject().toString();
			LogUtil.errord("STATINFO: " + jsonString);
			// The body is the gzip of the UTF-8 JSON bytes, and the headers below declare it as
			// gzip.
			ByteArrayEntity be = new ByteArrayEntity(DeviceInfo.gzip(jsonString));
			be.setContentEncoding("UTF-8");
			post.setEntity(be);
			post.addHeader("Content-Encoding", "gzip");
			post.addHeader("Content-Type", "application/x-gzip");
			HttpResponse response = new DefaultHttpClient().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 returns null, the same as an exception does.
			if (statusCode == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			LogUtil.errord("STATINFO: fail status: " + statusCode);
		} catch (Exception e) {
			LogUtil.errord(e.toString());
		}
		return null;
	}

	private static String netType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Without an active network, nettype is null.
			return ni == null ? null : ni.getTypeName();
		} catch (Exception e) {
			LogUtil.errord(e.toString());
			return null;
		}
	}
}
