/*
 * Answer to a no-card payment in the server's envelope; ret and msg come from BaseResponse, and
 * content holds the payment details.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * 无卡支付的应答；短信支付时 content 带短信号码和内容，token 用于查询支付结果。
 */
public class NoBankPayResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -2925786135548412006L;

	public Content content;

	public static class Content implements Serializable {
		private static final long serialVersionUID = 3157620439102857711L;

		public String checkno;

		// 短信号码
		public String num;

		// 短信内容
		public String content;

		public String token;
	}
}
