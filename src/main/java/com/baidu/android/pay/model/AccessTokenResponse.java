package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * Answer of a login or token check; the tokens and user are in content.
 */
public class AccessTokenResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 8201773913858164563L;

	public AccessTokenResult content;
}
