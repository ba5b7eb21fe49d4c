/*
 * One payment choice row: type, name, optional assist text and icon. The setters return the same
 * object, so a row can be built in one chain.
 */
package com.baidu.android.pay.model;

/**
 * 收银台显示的一种支付方式
 */
public class PayMode {

	// 1 余额, 4 快捷, 5 手机充值卡, 6 游戏点卡, 7 短信
	public int mType;
	public String mName;
	public String mAssis;
	/**
	 * Enabled unless set otherwise, so the two-argument constructor always makes an enabled mode.
	 */
	public boolean mEnable = true;
	public int mIconResId;
	public String mNum;
	public boolean mShowAssis;

	public PayMode(int type, String name) {
		mType = type;
		mName = name;
	}

	public PayMode(int type, String name, String assis, boolean enable, int iconResId) {
		this(type, name);
		mAssis = assis;
		mEnable = enable;
		mIconResId = iconResId;
	}

	public PayMode setNum(String num) {
		mNum = num;
		return this;
	}

	public PayMode setShowAssis(boolean showAssis) {
		mShowAssis = showAssis;
		return this;
	}

	public PayMode setIconResId(int iconResId) {
		mIconResId = iconResId;
		return this;
	}

	public PayMode setEnable(boolean enable) {
		mEnable = enable;
		return this;
	}
}
