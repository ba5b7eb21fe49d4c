/*
 * A card the user has already bound, as listed in EasyPay.bind_card_arr.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * 已绑定的卡
 */
public class BondCard implements Serializable {

	private static final long serialVersionUID = 7719528001833651290L;

	public int card_type;
}
