/*
 * Builds the list of payment modes shown for a payment order: each non-null section of a
 * DirectPayPay (balance, easypay, pcard, yxcard, nobanksms) adds one PayMode, in that fixed order,
 * with its title, assist text and icon looked up through Res by resource name. The same list is
 * also kept in a static field so getPayModes can hand it out later. getPayModes therefore returns
 * null until resolvePayModes has run with a non-null pay, and after that returns the list from the
 * latest such call.
 */
package com.baidu.android.pay.util;

import android.content.Context;

import com.baidu.android.pay.model.BondCard;
import com.baidu.android.pay.model.DirectPayPay;
import com.baidu.android.pay.model.PayMode;
import com.baidu.android.pay.res.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：支付方式分析类
 */
public final class AnalyzeUtils {

    /**
     * Written only by resolvePayModes, and only when pay is non-null, so a call with null pay
     * keeps the previous list.
     */
    private static ArrayList<PayMode> mPayModes;

    private AnalyzeUtils() {
    }

    public static List<PayMode> getPayModes() {
        // Returns the cached list itself, so changes a caller makes to it are seen by every later
        // caller.
        return mPayModes;
    }

    /**
     * 根据支付信息生成可用的支付方式列表；pay为null时返回null。
     */
    public static List<PayMode> resolvePayModes(Context context, String canAmount,
            DirectPayPay pay) {
        // A null pay yields null rather than an empty list; callers must check for it.
        List<PayMode> payModes = null;
        if (pay == null) {
            return payModes;
        }
        payModes = new ArrayList<PayMode>();
        if (pay.balance != null) {
            // Mode code 1 is the balance entry; setNum receives canAmount unchanged, so for this
            // mode the "num" slot holds an amount string rather than a count.
            PayMode surplusPayMode = new PayMode(
                    1,
                    context.getString(Res.string(context,
                            "ebpay_pay_mode_surplus")),
                    context.getString(Res.string(context,
                            "ebpay_mode_surplus_assis")), true,
                    Res.drawable(context, "ebpay_pay_mode_surplus"))
                    .setNum(canAmount).setShowAssis(true);

            payModes.add(surplusPayMode);
        }

        if (pay.easypay != null) {
            // Mode code 4 is the bound-card entry, built with the two-argument constructor and
            // completed through chained setters plus setEnable.
            PayMode boundCreditPayMode = new PayMode(
                    4,
                    context.getString(Res.string(context,
                            "ebpay_pay_mode_fast")))
                    .setIconResId(
                            Res.drawable(context,
                                    "ebpay_pay_mode_credit")).setShowAssis(
                            true);
            boundCreditPayMode.setEnable(true);
            List<BondCard> cards = new ArrayList<BondCard>();
            // bind_card_arr must be non-null whenever easypay is present, because the loop
            // dereferences it directly.
            for (BondCard temp : pay.easypay.bind_card_arr) {
                cards.add(temp);
            }
            int num = 0;
            // 统计类型为1或2的绑定卡数量
            if (cards != null && !cards.isEmpty()) {
                // Only cards with card_type 1 or 2 are counted; for types [1, 2, 3] num is 2, and
                // for an empty array num is 0.
                for (BondCard card : cards) {
                    if (card.card_type == 1) {
                        num++;
                    } else if (card.card_type == 2) {
                        num++;
                    }
                }
            }
            boundCreditPayMode.mNum = String.valueOf(num);
            // The assist text depends on the count: with num 2 it is the credit-card text, with
            // num 0 it is the no-bound-card text.
            boundCreditPayMode.mAssis = num > 0 ? context.getString(Res
                    .string(
                            context, "ebpay_pay_mode_credit_assis")) : context
                    .getString(Res.string(context, "ebpay_no_bond_card"));
            payModes.add(boundCreditPayMode);
        }

        if (pay.pcard != null) {
            // 点卡支付可用
            PayMode pCardPayMode = new PayMode(
                    5,
                    context.getString(Res.string(context,
                            "ebpay_pay_mode_pcard")),
                    "",
                    true,
                    Res.drawable(context, "ebpay_pay_mode_phone"))
                    .setShowAssis(false)
                    .setNum(
                            String.valueOf((pay.pcard == null || pay.pcard.display == null) ? 0
                                    : pay.pcard.display.length));
            payModes.add(pCardPayMode);
        }
        if (pay.yxcard != null) {
            // 游戏点卡支付可用
            PayMode yxCardPayMode = new PayMode(
                    6,
                    context.getString(Res
                            .string(context, "ebpay_pay_mode_gcard")),
                    "",
                    true,
                    Res.drawable(context,
                            "ebpay_pay_mode_game"))
                    .setShowAssis(false)
                    .setNum(
                            String.valueOf((pay.yxcard == null || pay.yxcard.display == null) ? 0
                                    : pay.yxcard.display.length));
            payModes.add(yxCardPayMode);
        }
        if (pay.nobanksms != null) {
            // 无卡支付可用
            PayMode nobankSmsPayMode = new PayMode(
                    7,
                    context.getString(Res
                            .string(context, "ebpay_pay_mode_sms")),
                    "",
                    true,
                    Res.drawable(context, "ebpay_pay_mode_sms"))
                    .setShowAssis(false)
                    .setNum(
                            String.valueOf((pay.nobanksms == null || pay.nobanksms.display == null) ? 0
                                    : pay.nobanksms.display.length));
            payModes.add(nobankSmsPayMode);
        }
        // The cast always succeeds because payModes was created as an ArrayList above; the cache
        // is overwritten on every non-null call.
        mPayModes = (ArrayList<PayMode>) payModes;
        return payModes;

    }
}
