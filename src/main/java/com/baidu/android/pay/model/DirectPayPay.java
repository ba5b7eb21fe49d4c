/*
 * Groups the payment ways the server offers for one order; the three card and SMS modes share the
 * NoBankMode type.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * 收银台可用的支付方式，没有的方式为null。
 */
public class DirectPayPay implements Serializable {

	private static final long serialVersionUID = -1327651502416245390L;

	// 余额
	public Balance balance;

	// 快捷支付（已绑定的卡）
	public EasyPay easypay;

	// 手机充值卡
	public NoBankMode pcard;

	// 游戏点卡
	public NoBankMode yxcard;

	// 手机短信
	public NoBankMode nobanksms;

	public static class Balance implements Serializable {
		private static final long serialVersionUID = 6130906325531813207L;

		// 可用余额
		public String amount;
	}

	public static class EasyPay implements Serializable {
		private static final long serialVersionUID = -3528791409925436781L;

		/**
		 * The bound cards offered for quick pay; each entry holds only a card type.
		 */
		public BondCard[] bind_card_arr;
	}
}
