package com.pelsanex.pay.mobile.iapppaysecservice.utils;

public final class ScreenInfo {

	/** Set by PayProxy.init from the host activity's display. */
	public static boolean isWideScreen;

	private ScreenInfo() {
	}
}
