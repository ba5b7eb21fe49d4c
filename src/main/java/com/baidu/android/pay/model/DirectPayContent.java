/*
 * The cashier data from the server in one tree: who pays, which payment ways are open, and the
 * order. Every nested class is Serializable, so the whole tree can be serialized.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * 收银台数据：用户、支付方式和订单，服务端 android_direct 接口的 content。
 */
public class DirectPayContent implements Serializable {

	private static final long serialVersionUID = 2694617386104361742L;

	public User user;

	public DirectPayPay pay;

	public Order order;

	public static class User implements Serializable {
		private static final long serialVersionUID = -8402911757105370413L;

		public String account;

		public String true_name;

		public int certificate_type;

		public String certificate_code;
	}

	public static class Order implements Serializable {
		private static final long serialVersionUID = 4432130863725916210L;

		/**
		 * Copied into the game's pay result by generatePayResult.
		 */
		public String order_no;

		// 金额，按服务端给出的字符串
		public String total_amount;

		public String goods_name;

		public String sp_no;
	}
}
