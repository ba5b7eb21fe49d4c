package com.pelsanex.pay.mobile.iapppaysecservice.utils;

import android.content.Context;

/**
 * The SDK's stored settings (e.g. event_info_switch, max_event_send_times), kept in the
 * preferences file "sdk_config".
 */
public class ConfigHelper extends PreferenceHelper {

	public ConfigHelper(Context context) {
		super(context, "sdk_config");
	}
}
