/*
 * Serializable wrapper whose content field holds the FindPassResult from a response.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

public class FindPassResponse extends BaseResponse implements Serializable{

	private static final long serialVersionUID = -435838417454393708L;

	/**
	 * 服务返回的内容
	 */
	public FindPassResult content;

}
