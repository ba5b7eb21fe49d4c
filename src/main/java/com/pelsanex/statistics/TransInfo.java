/*
 * Builds the JSON body of a transaction statistics message from its fields. msgtype and an empty
 * paykubi are always put; the MyApplication values and this object's strings are added only when
 * non-empty. Numeric fields use sentinels: authtype, money and localauth start at -1 and are sent
 * when 0 or more, while chargepoint, paytype and feetype start at 0 and are sent only above 0.
 */
package com.pelsanex.statistics;

import android.text.TextUtils;

import com.pelsanex.plat.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class TransInfo extends BaseInfo {

	private static final long serialVersionUID = 1434877269466955830L;

	public String begtime;// 开始时间
	public String transtime;// 交易时间
	public String appuseseq;// APP使用流水号
	public String result; // 结果
	public String cltversion;// 客户端版本号
	public String clttype;// 客户端类型
	/**
	 * -1 means unset here; 0 is sent.
	 */
	public int authtype = -1;// 授权类型
	public String transid;// 交易号

	public String nettype;// 网络类型
	public int chargepoint;
	/**
	 * Example: money 0 is sent as 0, while the default -1 leaves the key out.
	 */
	public int money = -1;
	public int paytype;
	public int localauth = -1;

	public String changre;
	public String transseq;
	public String appid;
	public String dkchannelid;// channelid

	public String udid;// udid
	public String userid;
	public int feetype;// 付费类型
	public String channelid;
	// 运营商信息类
	public String imsi;// IMSI

	public String ip;// IP地址

	@Override
	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", msgtype);
		json.put("paykubi", "");
		// From the MyApplication singleton; this object's udid, appid, dkchannelid, userid and ip
		// fields are not read by getJSONObject.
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

		if (!TextUtils.isEmpty(changre)) {
			json.put("changre", changre);
		}

		if (!TextUtils.isEmpty(terminalid)) {
			json.put("terminalid", terminalid);
		}

		if (!TextUtils.isEmpty(waresid)) {
			json.put("waresid", waresid);
		}
		if (!TextUtils.isEmpty(transseq)) {
			json.put("transseq", transseq);
		}
		if (!TextUtils.isEmpty(appuseseq)) {
			json.put("appuseseq", appuseseq);
		}

		if (!TextUtils.isEmpty(begtime)) {
			json.put("begtime", begtime);
		}

		if (!TextUtils.isEmpty(transtime)) {
			json.put("transtime", transtime);
		}

		if (!TextUtils.isEmpty(result)) {
			json.put("result", result);
		}

		if (!TextUtils.isEmpty(cltversion)) {
			json.put("cltversion", cltversion);
		}

		if (!TextUtils.isEmpty(clttype)) {
			json.put("clttype", clttype);
		}
		if (authtype > -1) {
			json.put("authtype", authtype);
		}
		if (!TextUtils.isEmpty(transid)) {
			json.put("transid", transid);
		}
		if (!TextUtils.isEmpty(imsi)) {
			json.put("imsi", imsi);
		}

		if (!TextUtils.isEmpty(nettype)) {
			json.put("nettype", nettype);
		}
		if (money > -1) {
			json.put("money", money);
		}
		if (!TextUtils.isEmpty(channelid)) {
			json.put("channelid", channelid);
		}

		// These three treat 0 as unset, unlike authtype, money and localauth, so a value of 0 is
		// never sent.
		if (chargepoint > 0) {
			json.put("chargepoint", chargepoint);
		}
		if (localauth > -1) {
			json.put("localauth", localauth);
		}
		if (paytype > 0) {
			json.put("paytype", paytype);
		}
		if (feetype > 0) {
			json.put("feetype", feetype);
		}

		return json;
	}

}
