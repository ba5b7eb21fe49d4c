/*
 * Drives a card-free payment in one of three modes, chosen by mCurrentPayMode values 5, 6 and 7,
 * each backed by a NoBankMode taken from the pay content. Calls are expected in this order:
 * isDataValid captures the content, setTotalAmount and initData prepare the chosen mode,
 * chooseOperators feeds the operator dialog, isFormValid checks the selection and card input, and
 * realDoPay registers request 40980 with the cache manager. The reply comes back through
 * onCacheSuccess or onCacheFailed, which report progress and errors to the UI as Handler messages.
 * In mode 7 a good reply also sends a text message. The card fields, mode, and last selected face
 * value and fee are shared state that buildParams reads later.
 */
package com.baidu.android.pay.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.baidu.android.pay.api.ApiRequest;
import com.baidu.android.pay.cache.RequestInfo;
import com.baidu.android.pay.cache.exception.CacheException;
import com.baidu.android.pay.model.DirectPayContent;
import com.baidu.android.pay.model.DirectPayPostInfo;
import com.baidu.android.pay.model.NoBankMode;
import com.baidu.android.pay.model.NoBankPayResponse;
import com.baidu.android.pay.util.CheckUtils;
import com.baidu.android.pay.util.JsonUtil;
import com.baidu.android.pay.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 渠道无卡支付
 */
@SuppressLint("NewApi")
public class NoCardPayAgent extends AbstractPayAgent {
    /**
     * Each of these is assigned from mContent.pay only by initData, and only for the current mode,
     * so it stays null until then. chooseOperators, isFormValid and buildParams dereference it
     * directly.
     */
    public NoBankMode pcard;// 手机充值卡
    public NoBankMode yxcard;// 点卡
    public NoBankMode nobanksms;// 手机短信

    public long[] dialogfaceValues = null;
    /**
     * Copied from the selected face value entry by isFormValid once the amount check passes, then
     * read by buildParams for card_amount and coupon_amount.
     */
    public long lastedSelectedFaceValue;
    public long lastedSelectedFee;
    /**
     * -1 matches no switch case, so initData and chooseOperators do nothing and isFormValid
     * returns false because no operator is found.
     */
    public int mCurrentPayMode = -1;
    /**
     * Filled by chooseOperators for whatever handles the dialog message posted there.
     */
    public String[] dialogStrings = null;
    public int dialogSelPos = 0;
    /**
     * Stored by isFormValid before any check, so buildParams sends the last values passed in,
     * including in mode 7 where they are never validated.
     */
    public String mCardNo;
    public String mCardPass;
    /**
     * Parsed with new BigDecimal in isFormValid and buildParams, so it must be a decimal string
     * set before those calls; null throws NullPointerException and non-numeric text throws
     * NumberFormatException.
     */
    private String mTotalAmount;// 产品的金额

    public NoCardPayAgent(Context context, int callingPid, Handler handler) {
        super(context, callingPid, handler);
    }

    /**
     * Keeps an mContent that is already set and adopts the argument only when none is held. When
     * user, account or pay is missing it finishes the payment with PAY_RESULT_FAIL before
     * returning false.
     */
    public boolean isDataValid(DirectPayContent content) {
        if (mContent == null) {
            mContent = content;
        }

        if (mContent != null && mContent.user != null && mContent.user.account != null && mContent.pay != null) {
            return true;
        }

        finishPay(PAY_RESULT_FAIL, generatePayResult(PAY_RESULT_FAIL, null));
        return false;
    }

    //设置订单的金额
    public void setTotalAmount(String totalAmount) {
        mTotalAmount = totalAmount;
    }

    //初始化支付
    public void initData() {
        // Only the NoBankMode for the current mode is copied from the content and initialised with
        // the context, total amount and mode. A null entry in the content stays null.
        LogUtil.logd("initData mCurrentPayMode=" + mCurrentPayMode);
        switch (mCurrentPayMode) {
            case 5:
                pcard = mContent.pay.pcard;
                if (pcard != null) {
                    pcard.init(mContext, mTotalAmount, mCurrentPayMode);
                }
                break;
            case 6:
                yxcard = mContent.pay.yxcard;
                if (yxcard != null) {
                    yxcard.init(mContext, mTotalAmount, mCurrentPayMode);
                }
                break;
            case 7:
                nobanksms = mContent.pay.nobanksms;
                if (nobanksms != null) {
                    nobanksms.init(mContext, mTotalAmount, mCurrentPayMode);
                }
                break;
        }
    }

    // 点击选择运营商
    public void chooseOperators() {
        // Resetting before the switch means an unmatched mode leaves the dialog fields at null and
        // -1 and posts no message.
        dialogSelPos = -1;
        dialogStrings = null;

        switch (mCurrentPayMode)

        {
            case 5:
                dialogStrings = pcard.getOperatorArryNames();
                dialogSelPos = pcard.selectedOPos;
                // Each mode has its own what code (24577, 24578, 24576), posted here with arg1
                // 24579. The same codes are posted later with arg1 0 when the request is built, 1
                // on success and 2 on failure.
                mHandler.sendMessage(mHandler.obtainMessage(24577, 24579, 0));
                break;
            case 6:
                dialogStrings = yxcard.getOperatorArryNames();
                dialogSelPos = yxcard.selectedOPos;
                mHandler.sendMessage(mHandler.obtainMessage(24578, 24579, 0));
                break;
            case 7:
                dialogStrings = nobanksms.getOperatorArryNames();
                dialogSelPos = nobanksms.selectedOPos;
                mHandler.sendMessage(mHandler.obtainMessage(24576, 24579, 0));
                break;
        }
    }

    //需卡号等信息校验
    public boolean isFormValid(String cardNo, String cardPass) {
        mCardNo = cardNo;
        mCardPass = cardPass;


        NoBankMode.Operator tmpOperator = null;
        switch (mCurrentPayMode)

        {
            case 5:
                tmpOperator = pcard.getSelectedOperator();
                break;
            case 6:
                tmpOperator = yxcard.getSelectedOperator();
                break;
            case 7:
                tmpOperator = nobanksms.getSelectedOperator();
                break;
        }


        // 选择运营商
        if (tmpOperator == null) {
            // A missing operator fails silently, with no message to the UI.
            return false;
        }

        // 点击选择面值
        NoBankMode.FaceValue tmpFace = tmpOperator.getSelectedFaceValue();
        if (tmpFace == null) {
            // A missing face value posts what 4 with arg1 81. The later checks post 84, 85 and 86
            // for their own failures.
            mHandler.sendMessage(mHandler.obtainMessage(4, 81, 0));
            return false;
        }

        long tmpFaceValue = tmpFace.a;
        long tmpfee = tmpFace.c;

        BigDecimal bigtmpFaceValue = new BigDecimal(tmpFaceValue);
        BigDecimal bigTotalAmount = new BigDecimal(mTotalAmount);
        BigDecimal bigtmpfee = new BigDecimal(tmpfee);

        // The face value must cover the order amount plus the fee, and compareTo returns -1 when
        // it falls short. With total "10" and fee 1, a face value of 10 gives 10 < 11, so message
        // 84 is posted and false returned; a face value of 20 passes.
        if (bigtmpFaceValue.compareTo(bigTotalAmount.add(bigtmpfee)) == -1) {
            mHandler.sendMessage(mHandler.obtainMessage(4, 84, 0));
            return false;
        }

        // These are saved only after the amount check succeeds, so a failed check keeps the
        // previous selection.
        lastedSelectedFaceValue = tmpFace.a;
        lastedSelectedFee = tmpFace.c;

        // Mode 7 has no card number or password to check, so it succeeds right after the amount
        // check.
        if (mCurrentPayMode == 7) {
            return true;
        }

        // nolen and pwdlen are regular expressions supplied by the operator. matches() requires
        // the whole input to match, and an empty or null pattern skips that check.
        String nolen = tmpOperator.getNolen();
        if (!TextUtils.isEmpty(nolen)) {
            LogUtil.logd("nolen=" + nolen + "#" + "card_number=" + cardNo);
            Pattern pattern = Pattern.compile(nolen);
            boolean matched = pattern.matcher(cardNo).matches();
            if (!matched) {
                mHandler.sendMessage(mHandler.obtainMessage(4, 85, 0));
                return false;
            }
        }
        String pwdlen = tmpOperator.getPwdlen();
        if (!TextUtils.isEmpty(pwdlen)) {
            LogUtil.logd("pwdlen=" + pwdlen);
            Pattern pattern = Pattern.compile(pwdlen);
            boolean matched = pattern.matcher(cardPass).matches();
            if (!matched) {
                mHandler.sendMessage(mHandler.obtainMessage(4, 86, 0));
                return false;
            }
        }

        return true;
    }

    //进行支付
    public void realDoPay() {
        //开始进行支付
        mCacheManager.register(40980, ApiRequest.getCashDeskRequest(buildParams()),
                this);
    }

    @Override
    public void onCacheSuccess(int reqid, RequestInfo info, Object obj) {
        // obj is cast to String, both here and when it is parsed below.
        LogUtil.logd("onCacheSuccess. response = " + (String) obj);
        // Posted before reqid is examined, so it goes out for every successful request, including
        // those passed on to the superclass.
        mHandler.sendMessage(mHandler.obtainMessage(3, 1, 0));
        if (reqid == 40980) {
            // A JSON error only prints the stack trace and leaves result null. Modes 5 and 6 still
            // go on to startPayResultActivity with that null result.
            NoBankPayResponse result = null;
            try {
                result = JsonUtil.fromJson((String) obj, NoBankPayResponse.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set only when sending the SMS throws; it stops the result screen from opening.
            boolean exception = false;
            switch (mCurrentPayMode) {
                case 5:
                    mHandler.sendMessage(mHandler.obtainMessage(24577,
                            1, 0));
                    break;
                case 6:
                    mHandler.sendMessage(mHandler.obtainMessage(24578,
                            1, 0));
                    break;
                case 7:
                    mHandler.sendMessage(mHandler.obtainMessage(24576,
                            1, 0));
                    //result 可能为null
                    boolean isOk = result != null && result.content != null && !TextUtils.isEmpty(result.content.checkno) &&
                            !TextUtils.isEmpty(result.content.num) && !TextUtils.isEmpty(result.content.content);
                    // The SMS is sent only when the reply has checkno, num and content all
                    // non-empty, although checkno itself is not used in the send. Otherwise what
                    // 88 with arg1 13 is posted and the method returns without opening the result
                    // screen.
                    if (isOk) {
                        try {
                            LogUtil.logd("手机号：" + result.content.num + "#发送内容：" + result.content.content);

                            SmsManager smsManager = SmsManager.getDefault();
                            // No sent or delivery intents are passed, so reaching the next line
                            // means only that the call did not throw.
                            smsManager.sendTextMessage(result.content.num, null, result.content.content, null, null);
                            LogUtil.logd("短信已经发出！！！");
                        } catch (SecurityException e) {
                            // A SecurityException, such as a missing SMS permission, gets its own
                            // message (what 0, arg1 172). Any other exception posts what 4 with
                            // arg1 87.
                            exception = true;
                            mHandler.sendMessage(mHandler.obtainMessage(0, 172, 0));
                            LogUtil.logd("发送短信异常=" + e.toString());

                        } catch (Exception e) {
                            exception = true;
                            mHandler.sendMessage(mHandler.obtainMessage(4,
                                    87, 0));
                            LogUtil.logd("发送短信异常=" + e.toString());
                        }
                    } else {
                        LogUtil.errord("木有数据呀，亲，让我怎么处理，还是把我杀了吧，哭。。。");
                        mHandler.sendMessage(mHandler.obtainMessage(88, 13, 0));
                        return;
                    }
                    break;
            }
            if (!exception) {
                startPayResultActivity(result, mCurrentPayMode);
            }

        } else {
            super.onCacheSuccess(reqid, info, obj);
        }
    }

    //支付后界面的跳转
    private void startPayResultActivity(NoBankPayResponse result, int payType) {
        // Requires mContext to be an Activity whose intent carries extras, since getExtras returns
        // null otherwise. The result and pay type are added to that bundle, which travels as the
        // obj of what 5 with arg1 8 and arg2 20.
        Activity activity = ((Activity) mContext);
        Bundle bundle = activity.getIntent().getExtras();
        bundle.putSerializable("extra_pay_result", result);
        bundle.putInt("extra_pay_type", payType);
        mHandler.sendMessage(mHandler.obtainMessage(5, 8, 20, bundle));
    }

    @Override
    public void onCacheFailed(int reqid, RequestInfo requestInfo, CacheException ce) {
        // Posted before the superclass runs, for every request id. Error code -8 stops after the
        // superclass handling.
        mHandler.sendMessage(mHandler.obtainMessage(3, 1, 0));
        super.onCacheFailed(reqid, requestInfo, ce);
        if (ce.getErrorCode() == -8) {
            return;
        }
        // CheckUtils.isShowExitDialog decides between two paths. The exit-dialog path posts what 0
        // with arg1 7 plus the error code and message. Otherwise only request 40980 gets the
        // mode's failure message followed by what 88 with arg1 2197; other ids get nothing beyond
        // the superclass.
        if (CheckUtils.isShowExitDialog(ce)) {
            mHandler.sendMessage(mHandler.obtainMessage(0,
                    7, ce.getErrorCode(), ce.getMessage()));
        } else {
            if (reqid == 40980) {
                switch (mCurrentPayMode) {
                    case 5:
                        mHandler.sendMessage(mHandler.obtainMessage(24577,
                                2, 0));
                        break;
                    case 6:
                        mHandler.sendMessage(mHandler.obtainMessage(24578,
                                2, 0));
                        break;
                    case 7:
                        mHandler.sendMessage(mHandler.obtainMessage(24576,
                                2, 0));
                        break;
                }
                mHandler.sendMessage(mHandler.obtainMessage(88,
                        2197, ce.getErrorCode(), ce.getMessage()));
            }
        }
    }

    /**
     * Runs while realDoPay builds its request, and it also posts the mode's arg1 0 message.
     * postInfo is read from mContent.pay, but the operator comes from the field that initData set.
     * An unmatched mode leaves tmpOperator null, so getcType throws.
     */
    private List<NameValuePair> buildParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        DirectPayPostInfo postInfo = null;
        NoBankMode.Operator tmpOperator = null;

        switch (mCurrentPayMode) {
            case 5:
                postInfo = mContent.pay.pcard.post_info;
                tmpOperator = pcard.getSelectedOperator();
                mHandler.sendMessage(mHandler.obtainMessage(24577,
                        0, 0));
                break;
            case 6:
                postInfo = mContent.pay.yxcard.post_info;
                tmpOperator = yxcard.getSelectedOperator();
                mHandler.sendMessage(mHandler.obtainMessage(24578,
                        0, 0));
                break;
            case 7:
                postInfo = mContent.pay.nobanksms.post_info;
                tmpOperator = nobanksms.getSelectedOperator();
                mHandler.sendMessage(mHandler.obtainMessage(24576,
                        0, 0));
                break;
        }

        int type = tmpOperator.getcType();

        params.add(new BasicNameValuePair("charge_card_type", "" + type));// 运营商
        params.add(new BasicNameValuePair("reqip", postInfo.reqip));
        params.add(new BasicNameValuePair("post_noise_value", postInfo.post_noise_value));
        params.add(new BasicNameValuePair("sign", postInfo.sign));
        params.add(new BasicNameValuePair("buyer_login_name", postInfo.buyer_login_name));
        params.add(new BasicNameValuePair("buyer_user_id", postInfo.buyer_user_id));
        params.add(new BasicNameValuePair("pay_type", postInfo.pay_type));
        params.add(new BasicNameValuePair("service", postInfo.service));
        params.add(new BasicNameValuePair("ret_url", postInfo.ret_url));
        params.add(new BasicNameValuePair("amount", String.valueOf(postInfo.amount)));
        params.add(new BasicNameValuePair("count", String.valueOf(postInfo.count)));
        params.add(new BasicNameValuePair("trans_need_to_pay", postInfo.trans_need_to_pay));
        params.add(new BasicNameValuePair("every_amount_tpl", String.valueOf(postInfo.every_amount_tpl)));
        params.add(new BasicNameValuePair("every_order_no", postInfo.every_order_no));
        params.add(new BasicNameValuePair("first_sp_id_tpl", postInfo.first_sp_id_tpl));
        params.add(new BasicNameValuePair("first_seller_login_name", postInfo.first_seller_login_name));
        params.add(new BasicNameValuePair("first_seller_user_id", postInfo.first_seller_user_id));
        params.add(new BasicNameValuePair("recv_type", String.valueOf(postInfo.recv_type)));
        // Always sent as an empty value.
        params.add(new BasicNameValuePair("coupon_strategy", ""));
        params.add(new BasicNameValuePair("card_number", mCardNo));// 卡号
        params.add(new BasicNameValuePair("card_pwd", mCardPass));// 密码
        // Uses the face value captured by isFormValid, so that call must have succeeded first for
        // this value to match the current selection.
        params.add(new BasicNameValuePair("card_amount", "" + lastedSelectedFaceValue));// 选择的面值
        // The order amount plus the fee, computed in BigDecimal: a total of "9.5" and a fee of 1
        // give "10.5".
        String couponAmount = new BigDecimal(mTotalAmount).add(new BigDecimal(lastedSelectedFee)).toString();
        params.add(new BasicNameValuePair("coupon_amount", couponAmount));// 订单金额加手续费

        LogUtil.logd("charge_card_type=" + type + "#"
                + "card_number=" + mCardNo + "#"
                + "card_amount=" + lastedSelectedFaceValue + "#"
                + "coupon_amount=" + couponAmount);
        return params;
    }

}
