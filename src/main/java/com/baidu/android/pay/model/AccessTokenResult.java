/*
 * Serializable response model holding access, session and refresh token strings, an expiry value
 * and user identifiers as public string fields, on top of BaseResponse.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

public class AccessTokenResult extends BaseResponse implements Serializable{

	private static final long serialVersionUID = -435838417454393708L;

	public String activetoken;
	
	public String duoku_token;  
	
	public String access_token;

	public String session_key;
	
	public String session_secret;	
	
	/**
	 *  会话失效时间
	 */
	public String expires_in;	
	
	/**
	 *  用于刷新token的refresh_token
	 */
	public String refresh_token;
	
	/**
	 * uname
	 */
	public String uname;
	
	
	/**
	 * uid bd
	 */
	public String udi_bd;
	
	/**
	 * uid dk
	 */
	public String udi_dk;
}
