package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * The server's answer envelope: ret 0 and msg "OK" on success, else the error code and its text.
 */
public class BaseResponse implements Serializable {

	private static final long serialVersionUID = 3367291207356912170L;

	public int ret;

	public String msg;
}
