package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import android.content.Context;

import com.baidu.android.pay.util.DisplayUtil;

public final class DensityUtil {

	private DensityUtil() {
	}

	public static int dipToPx(float dp, Context context) {
		return DisplayUtil.dip2px(context, dp);
	}
}
