/*
 * Builds a fresh state list on each call. The pressed state is added first because
 * StateListDrawable takes the first matching entry, and the empty state set matches every state.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.res2jar.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 对话框按钮背景：按下时灰色，平时白色。
 */
public class ButtonDrawable {

	public static Drawable create(Context ctx) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.parseColor("#DDDDDD")));
		drawable.addState(new int[] {}, new ColorDrawable(Color.WHITE));
		return drawable;
	}
}
