/*
 * Holds a payment mode offered as a list of operators, each with face values and fees, and picks
 * defaults from the request price. Once display is filled, init fills in what the getters later
 * read. For pType 7 it preselects the operator that matches the device subscriber ID. It then lets
 * each Operator fill a missing name, choose the smallest face value that covers price plus fee,
 * and decode its Base64 length rules. Afterwards callers read selectedOPos and each operator's
 * selectedValue, and both can be overwritten through public access.
 */
package com.baidu.android.pay.model;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.pay.data.DataConfig;
import com.baidu.android.pay.util.codec.Base64;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class NoBankMode implements Serializable {
	private static final long serialVersionUID = -2051109091668501932L;

	/**
	 * Returned by getSystemOperator when no subscriber ID is available; OPERATOR_UNKONW marks an
	 * ID that matches none of the checked prefixes.
	 */
	public static final int OPERATOR_NONE = -1;

	public static final int OPERATOR_UNKONW = -2;

	/**
	 * Operator type codes compared against each Operator.ctype.
	 */
	public static final int OPERATOR_MOBILE = 6001;
	public static final int OPERATOR_UNICOM = 6002;
	public static final int OPERATOR_TELECOM = 6003;

	// 状态
	public int status;

	// 运营商列表
	public Operator[] display;

	// 直接支付返回的post表单信息
	public DirectPayPostInfo post_info;

	// 总付款金额
	public String total_amount;

	// 初始运行商选择
	public int selectedOPos = 0;

	/**
	 * Only pType 7 triggers the subscriber-based default selection; every pType then runs
	 * Operator.init with the same price, so display must be non-null here.
	 */
	public void init(Context context, String price, int pType) {
		switch (pType) {
		case 7:
			// 按系统运营商设置默认选择
			setDefaultSmsSelect(context);
			break;
		default:
			break;
		}
		for (Operator operator : display) {
			operator.init(price);
		}
	}

	private void setDefaultSmsSelect(Context context) {
		int phoneOperator = getSystemOperator(context);
		// Negative results (no ID or an unrecognised prefix) fall back to the mobile operator
		// code.
		if (phoneOperator < 0) {
			phoneOperator = OPERATOR_MOBILE;
		}
		int pos = 0;
		// Picks the first operator whose ctype matches; if none matches, selectedOPos keeps its
		// current value, initially 0.
		for (Operator operator : display) {
			if (operator.ctype == phoneOperator) {
				selectedOPos = pos;
				break;
			}
			pos++;
		}
	}

	public static int getSystemOperator(Context context) {
		int ret = OPERATOR_NONE;
		TelephonyManager telManager = (TelephonyManager) context
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		// Only the leading five characters are compared; a null or empty subscriber ID leaves
		// OPERATOR_NONE.
		if (!TextUtils.isEmpty(imsi)) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				ret = OPERATOR_MOBILE;
			} else if (imsi.startsWith("46001")) {
				ret = OPERATOR_UNICOM;
			} else if (imsi.startsWith("46003")) {
				ret = OPERATOR_TELECOM;
			} else {
				ret = OPERATOR_UNKONW;
			}
		}
		return ret;
	}
	
	public Operator getSelectedOperator() {
		// Positions at or past the end yield null instead of throwing, which
		// getSelectedOperatorName turns into an empty string.
		return selectedOPos < display.length ? display[selectedOPos] : null;
	}

	public String getSelectedOperatorName() {
		Operator tmp = getSelectedOperator();
		String name = "";
		if (tmp != null) {
			name = tmp.getcName();
		}
		return name == null ? "" : name;
	}

	public String[] getOperatorArryNames() {
		String[] tmp = new String[display.length];
		for (int i = 0; i < display.length; i++) {
			// Operators without a name get a fixed placeholder label, so the result matches
			// display in length and order.
			if (TextUtils.isEmpty(display[i].cname)) {
				tmp[i] = "未知账号";
			} else {
				tmp[i] = display[i].cname;
			}
		}
		return tmp;
	}

	/**
	 * Largest net value (face value minus fee) across all operators, never below 0.
	 */
	public long getMaxFaceValue() {
		long max = 0;
		for (Operator operator : display) {
			long tmp = operator.getMaxFaceValue();
			if (tmp > max) {
				max = tmp;
			}
		}
		return max;
	}

	public static class Operator implements Serializable {
		private static final long serialVersionUID = -4281245084200881684L;

		public int ctype;

		public String cinfo;

		public String cname;

		// 校验规则
		public String cnorule;

		public String cpwdrule;

		public String nolen;

		public String pwdlen;

		/**
		 * Base64-decoded copies of nolen and pwdlen, filled by init and returned by getNolen and
		 * getPwdlen.
		 */
		private String tmp_nolen;

		private String tmp_pwdlen;

		// 选中面额值
		private long selectedValue = 0;

		public FaceValue[] amount;

		public void init(String price) {
			// When amount is null nothing happens, including name filling and rule decoding.
			if (amount != null) {
				if (TextUtils.isEmpty(cname)) {
					cname = DataConfig.getInstance().getOperatorNameByType(ctype);
				}
				long value = -1;
				// 记录最小值，用以设置默认选择值
				long lastFaceValue = Long.MAX_VALUE;
				for (FaceValue item : amount) {
					BigDecimal bigA = new BigDecimal(item.a);
					BigDecimal bigPrice;
					// A null or empty price counts as zero, so every item with a >= c qualifies.
					if (!TextUtils.isEmpty(price)) {
						bigPrice = new BigDecimal(price);
					} else {
						bigPrice = BigDecimal.ZERO;
					}
					// compareTo != -1 means a >= c + price; e.g. price "900" with items (a=1000,
					// c=50) and (a=2000, c=0): both qualify and 1000 is kept as the smaller face
					// value.
					if (bigA.compareTo(new BigDecimal(item.c).add(bigPrice)) != -1) { 
						if (item.a < lastFaceValue) {
							lastFaceValue = item.a;
							value = item.a;
						}
					}
				}

				// Only an unset value of 0 is replaced, so an earlier selection survives repeated
				// init calls; when no item qualifies the value becomes -1.
				if (selectedValue == 0) {
					selectedValue = value;
				}

				// Each rule is decoded only while its tmp_ field is still empty; any exception is
				// ignored and leaves the remaining field unset.
				try {
					if (TextUtils.isEmpty(tmp_nolen) && !TextUtils.isEmpty(nolen)) {
						byte[] tmpBytes = Base64.decode(nolen);
						if (tmpBytes != null) {
							tmp_nolen = new String(tmpBytes);
						}
					}
					if (TextUtils.isEmpty(tmp_pwdlen) && !TextUtils.isEmpty(pwdlen)) {
						byte[] tmpBytes = Base64.decode(pwdlen);
						if (tmpBytes != null) {
							tmp_pwdlen = new String(tmpBytes);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		public String getcName() {
			return cname;
		}

		public String getNolen() {
			return tmp_nolen;
		}

		public String getPwdlen() {
			return tmp_pwdlen;
		}

		public int getcType() {
			return ctype;
		}

		public long getSelectedValue() {
			return selectedValue;
		}

		public void setSelectedValue(long value) {
			selectedValue = value;
		}

		/**
		 * Lists, in array order, every face value a with a >= c + price, the same test init uses
		 * to pick its default.
		 */
		public long[] getFaceArrayValues(String price) {
			ArrayList<Long> tmpAry = new ArrayList<Long>();
			for (FaceValue element : amount) {
				BigDecimal bigA = new BigDecimal(element.a);
				BigDecimal bigC; 
				bigC = new BigDecimal(element.c);
				BigDecimal bigPrice;
				if (TextUtils.isEmpty(price)) {
					bigPrice = BigDecimal.ZERO;
				} else {
					bigPrice = new BigDecimal(price);
				}
				
				if (bigA.compareTo(bigPrice.add(bigC)) != -1) {
					tmpAry.add(element.a);
				}
			}
			long[] tmp = new long[tmpAry.size()];
			for (int i = 0; i < tmpAry.size(); i++) {
				tmp[i] = tmpAry.get(i);
			}
			return tmp;
		}

		/**
		 * Returns the first item whose a equals selectedValue, or null when no item matches.
		 */
		public FaceValue getSelectedFaceValue() {
			for (FaceValue item : amount) {
				if (selectedValue == item.a) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Net of fees, so items whose fee reaches their face value contribute nothing.
		 */
		public long getMaxFaceValue() {
			long max = 0;
			for (FaceValue item : amount) {
				if (item.a - item.c > max) {
					max = item.a - item.c;
				}
			}
			return max;
		}
	}

	public static class FaceValue implements Serializable {
		private static final long serialVersionUID = -766895678738244491L;

		//额面值
		public long a;
		
		public long b;
		
		// 手续费
		public long c;
	}
}
