/*
 * Maps the carrier type codes of the no-card payment modes to display names, taken from the
 * application's string resources by name.
 */
package com.baidu.android.pay.data;

import android.content.Context;

import com.baidu.android.pay.model.NoBankMode;
import com.baidu.android.pay.res.Res;
import com.pelsanex.plat.MyApplication;

/**
 * 固定配置：运营商名称
 */
public class DataConfig {

	private static DataConfig instance;

	private DataConfig() {
	}

	public static synchronized DataConfig getInstance() {
		if (instance == null) {
			instance = new DataConfig();
		}
		return instance;
	}

	/**
	 * 运营商类型6001/6002/6003对应的名称，其他类型返回null。
	 */
	public String getOperatorNameByType(int ctype) {
		// Uses the application context kept by MyApplication, so no caller context is needed;
		// Res.getString throws if a named string is missing.
		Context ctx = MyApplication.getInstance().mAppcontext;
		switch (ctype) {
		case NoBankMode.OPERATOR_MOBILE:
			return Res.getString(ctx, "ebpay_operator_mobile");
		case NoBankMode.OPERATOR_UNICOM:
			return Res.getString(ctx, "ebpay_operator_unicom");
		case NoBankMode.OPERATOR_TELECOM:
			return Res.getString(ctx, "ebpay_operator_telecom");
		default:
			return null;
		}
	}
}
