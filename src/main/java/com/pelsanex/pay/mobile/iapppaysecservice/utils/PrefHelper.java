package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import android.content.Context;

/**
 * AccessTokenManager's name for {@link PreferenceHelper}.
 */
public class PrefHelper extends PreferenceHelper {

	public PrefHelper(Context context, String file) {
		super(context, file);
	}
}
