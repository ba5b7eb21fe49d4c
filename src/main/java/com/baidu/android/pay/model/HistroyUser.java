package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * An account that logged in on this device, with the time of its last login.
 */
public class HistroyUser implements Serializable {

	private static final long serialVersionUID = -6218526190349227721L;

	public String user;

	public long timesap;
}
