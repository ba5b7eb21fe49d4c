/*
 * Looks up resources by name through Res against the application context. getInstance builds a new
 * loader on every call, so nothing is cached between calls. getDrawable resolves the id first and
 * then loads the drawable.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.res2jar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.android.pay.res.Res;

/**
 * 按名字取资源，与 Res 相同的查找。
 */
public class ResourceLoader {

	private Context mContext;

	private ResourceLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * 每次按传入的上下文取，不缓存（上下文可能换了）。
	 */
	public static ResourceLoader getInstance(Context context) {
		return new ResourceLoader(context);
	}

	public int getId(String name) {
		return Res.id(mContext, name);
	}

	public String getString(String name) {
		return Res.getString(mContext, name);
	}

	public Drawable getDrawable(String name) {
		return mContext.getResources().getDrawable(Res.drawable(mContext, name));
	}
}
