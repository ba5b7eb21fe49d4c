/*
 * Builds the JSON body of a usage statistics message and can read a few fields back from JSON.
 * getJSONObject puts msgtype, type, optime and version unconditionally, then adds values from
 * MyApplication and from this object only when non-empty, so unset strings are left out rather
 * than sent empty. parseJson copies msgtype, appuseseq and begtime when present and non-null and
 * leaves every other field as it was.
 */
package com.pelsanex.statistics;

import android.text.TextUtils;

import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.plat.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends BaseInfo {

	private static final long serialVersionUID = 3697100279318087981L;
	public String begtime;// 开始时间
	public String optime;// 操作时间
	public String type;
	public String version;// APP版本号
	public String udid;// udid
	public String dkchannelid;// channelid

	/**
	 * Sent only when above 0, so 0 or a negative value omits the key.
	 */
	public int usetime;// 使用时长
	public String appuseseq;// APP使用流水号
	public String appversion;// APP版本号
	public String nettype;// 网络类型

	public String channelid;// 渠道号
	public String waresid;// 计费点ID
	public String appuserid; // appuserid
	public String appid;
	public String userid;

	// 运营商信息类
	public String basestationid;// 基站ID
	public String wifiid;// WiFi标识
	public String imsi;// IMSI

	public String ip;// IP地址

	@Override
	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", msgtype);
		json.put("type", type);

		json.put("optime", optime);
		json.put("version", version);
		// These five keys come from the MyApplication singleton, not from this object's udid,
		// dkchannelid or ip fields, which getJSONObject never reads.
		if (!TextUtils.isEmpty(MyApplication.getInstance().mDKudid)) {
			json.put("udid", MyApplication.getInstance().mDKudid);
		}
		if (!TextUtils.isEmpty(MyApplication.getInstance().mDKappid)) {
			json.put("dkappid", MyApplication.getInstance().mDKappid);
		}
		if (!TextUtils.isEmpty(MyApplication.getInstance().mDKchannelid)) {
			json.put("dkchannelid", MyApplication.getInstance().mDKchannelid);
		}
		if (!TextUtils.isEmpty(MyApplication.getInstance().mIp)) {
			json.put("localip", MyApplication.getInstance().mIp);
		}
		if (!TextUtils.isEmpty(MyApplication.getInstance().mDKuid)) {
			json.put("dkuserid", MyApplication.getInstance().mDKuid);
		}

		if (!TextUtils.isEmpty(terminalid)) {
			json.put("terminalid", terminalid);
		}
		if (!TextUtils.isEmpty(appuseseq)) {
			json.put("appuseseq", appuseseq);
		}
		if (!TextUtils.isEmpty(waresid)) {
			json.put("waresid", waresid);
		}
		if (!TextUtils.isEmpty(begtime)) {
			json.put("begtime", begtime);
		}
		if (usetime > 0) {
			json.put("usetime", usetime);
		}
		if (!TextUtils.isEmpty(appversion)) {
			json.put("appversion", appversion);
		}
		if (!TextUtils.isEmpty(channelid)) {
			json.put("channelid", channelid);
		}
		if (!TextUtils.isEmpty(appuserid)) {
			json.put("appuserid", appuserid);
		}
		if (!TextUtils.isEmpty(nettype)) {
			json.put("nettype", nettype);
		}
		if (!TextUtils.isEmpty(basestationid)) {
			json.put("basestationid", basestationid);
		}
		if (!TextUtils.isEmpty(wifiid)) {
			json.put("wifiid", wifiid);
		}
		if (!TextUtils.isEmpty(imsi)) {
			json.put("imsi", imsi);
		}
		return json;
	}

	/**
	 * Bad JSON is only logged: an unparsable string changes nothing, and a non-numeric msgtype
	 * makes getInt throw, so appuseseq and begtime are not read.
	 */
	public void parseJson(String data) {
		try {
			JSONObject jo = new JSONObject(data);
			if (!jo.isNull("msgtype")) {
				msgtype = jo.getInt("msgtype");
			}
			if (!jo.isNull("appuseseq")) {
				appuseseq = jo.getString("appuseseq");
			}
			if (!jo.isNull("begtime")) {
				begtime = jo.getString("begtime");
			}

		} catch (JSONException e) {
			LogUtil.errord(e.toString());
		}
	}
}
