/*
 * Extends HistroyUser with a long timestamp plus token and user strings.
 */
package com.baidu.android.pay.model;

public class DuokuHistroyUser extends HistroyUser {

	private static final long serialVersionUID = -2051109091668501932L;

	public long timesap;
	public String token;
	public String user;
}
