package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.pay.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Device identity for tokens and statistics. Values the device does not give (no permission, no
 * SIM) come back as "".
 */
public class DeviceInfo {

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			LogUtil.errord(e.toString());
			return "";
		}
	}

	public static String getImei(Context context) {
		try {
			String imei = telephony(context).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			LogUtil.errord(e.toString());
			return "";
		}
	}

	public static String getImsi(Context context) {
		try {
			String imsi = telephony(context).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			LogUtil.errord(e.toString());
			return "";
		}
	}

	/** The IMEI, or the Android ID where the IMEI can't be read. */
	public static String getTerminalId(Context context) {
		String id = getImei(context);
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static byte[] gzip(String data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data.getBytes("UTF-8"));
		gz.close();
		return out.toByteArray();
	}

	/** First part of an event detail: the host application's package. */
	public static String getStatPrefix(Activity act) {
		return act.getPackageName();
	}

	/** Second part of an event detail: the screen the event came from. */
	public static String getStatSuffix(Activity act) {
		return act.getClass().getSimpleName();
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
