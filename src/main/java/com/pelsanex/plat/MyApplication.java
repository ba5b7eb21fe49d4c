/*
 * Keeps one process-wide object of shared payment and session state, whose mostly public fields
 * other classes read and write directly. AppInfo and TransInfo read mIp and the mDK fields from it
 * when they build JSON, so a value appears in a report only if it was set here beforehand.
 * getDkPlatform creates and initializes its platform object lazily from mAppcontext, mDKappid and
 * mDKappkey.
 */
package com.pelsanex.plat;

import android.content.Context;

import com.pelsanex.mpay.ifmgr.IAccountCallback;
import com.pelsanex.mpay.ifmgr.LoginSuccessCallback;
import com.pelsanex.pay.mobile.message.respones.GetChargeListMsgResponse;
import com.pelsanex.pay.mobile.message.respones.PricingMessageResponse;
import com.duoku.platform.DkPlatform;

public class MyApplication {
	/*** 百富宝账号信息 */
	public IAccountCallback mIAccountCallback;
	public String exOrderNo;
	public LoginSuccessCallback mSuccessCallback;
	public String RANDOM_KEY = "";
	public boolean isFail2Begsession = true;
	public String acid = "";
	public boolean IFACTIVE = false;
	public String TOKEN_ID = "";
	private String channel;
	/** Context */
	public Context mAppcontext;
	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * object.
	 */
	private static volatile MyApplication instance;
	/**IP 地址*/
	public String mIp;
	/** 用户帐号 */
	public String mUserName;
	public String mUID;
	public String mAccessToken;
	public DkPlatform mDf;
	public String mDKuid;
	public String mDKudid;
	public String mDKappid;
	public String mDKappkey;
	public String mDKchannelid;
	public boolean mIsDKuser;
	public boolean istriggerInstallAliPay ;
	public boolean istriggerInstallTenPay ;
	public int mBalance;
	public String mSign;
	public boolean mIsThird;
	public boolean mIsDuoku;
	public int Quantity;
	public int mFinalPrice;
	public String WaresId;
	public int ChargePoint;
	public String mRechargeYuan;
	public int price;

	public int mFeeType;

	public int mPayType;
	public String mCardid;

	public String notifyUrl;
	public String cpPrivateInfo;
	public GetChargeListMsgResponse mGetChargeListMsgResponse;
	public PricingMessageResponse mPricingMessageResponse;
	public String mTimestamp;
	public String signValue;
	/** 交易流水号 */
	public String mTransID;
	public String mAppID;
	/** 是否同步模式 */
	public int syncflag;
	public String mServiceInfo;

	/**
	 * Tests instance without the lock, then again inside it, so threads racing on first use still
	 * create just one object.
	 */
	public static MyApplication getInstance() {
		if (instance == null) {
			synchronized (MyApplication.class) {
				if (instance == null) {
					instance = new MyApplication();
				}
			}
		}
		return instance;
	}

	private MyApplication() {

	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public Context getContext() {
		return mAppcontext;
	}

	public void setmBalance(int mBalance) {
		this.mBalance = mBalance;
	}

	public String getBfbYEUnit() {
		return "元";
	}

	public String getUnit() {
		return "钻";
	}

	/**
	 * Initializes only on the first call; later calls return the cached mDf even if mAppcontext,
	 * mDKappid or mDKappkey changed since, so set those first.
	 */
	public DkPlatform getDkPlatform() {
		if (mDf == null) {
			mDf = DkPlatform.getInstance();
			mDf.DkInit(mAppcontext, mDKappid, mDKappkey);
		}
		return mDf;
	}
}
