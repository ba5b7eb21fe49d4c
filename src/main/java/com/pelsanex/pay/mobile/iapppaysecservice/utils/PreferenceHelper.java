/*
 * Wraps one private SharedPreferences file, chosen by name at construction. Int and string reads
 * return the given default for a missing key, and int writes are synchronous.
 */
package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small settings files (SharedPreferences by file name).
 */
public class PreferenceHelper {

	private final SharedPreferences mPrefs;

	public PreferenceHelper(Context context, String file) {
		mPrefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int def) {
		return mPrefs.getInt(key, def);
	}

	public String getString(String key, String def) {
		return mPrefs.getString(key, def);
	}

	public void put(String key, int value) {
		// commit() stores the value before put returns, so a new helper on the same file reads it
		// back at once.
		mPrefs.edit().putInt(key, value).commit();
	}
}
