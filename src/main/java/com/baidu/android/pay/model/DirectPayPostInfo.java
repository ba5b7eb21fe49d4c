/*
 * Plain holder of the direct-payment form. Every field is a public String with no checks, so a
 * field that is not filled stays null and each one must be set before submitting.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

/**
 * 直接支付的表单信息，原样提交给 cashdesk android_pay。
 */
public class DirectPayPostInfo implements Serializable {

	private static final long serialVersionUID = 5287339512046981352L;

	public String reqip;
	public String post_noise_value;
	public String sign;
	public String buyer_login_name;
	public String buyer_user_id;
	public String pay_type;
	public String service;
	public String ret_url;
	public String amount;
	public String count;
	public String trans_need_to_pay;
	public String every_amount_tpl;
	public String every_order_no;
	public String first_sp_id_tpl;
	public String first_seller_login_name;
	public String first_seller_user_id;
	public String recv_type;
}
