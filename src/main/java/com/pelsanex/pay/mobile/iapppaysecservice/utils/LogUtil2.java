package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import com.baidu.android.pay.util.LogUtil;

public final class LogUtil2 {

	private LogUtil2() {
	}

	public static void e(String msg) {
		LogUtil.errord(msg);
	}
}
