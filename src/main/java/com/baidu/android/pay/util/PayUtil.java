package com.baidu.android.pay.util;

import com.baidu.android.pay.model.DirectPayContent;

/**
 * Holds the order being paid: the cashier sets it before opening a pay screen, the pay screens read it.
 */
public final class PayUtil {

    private static PayUtil sInstance;

    private DirectPayContent mPayContent;

    private PayUtil() {
    }

    public static synchronized PayUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PayUtil();
        }
        return sInstance;
    }

    public void setPayContent(DirectPayContent content) {
        mPayContent = content;
    }

    public DirectPayContent getPayContent() {
        return mPayContent;
    }

    /** The order's sp number, or null while no order is set. */
    public String getSpNo() {
        if (mPayContent == null || mPayContent.order == null) {
            return null;
        }
        return mPayContent.order.sp_no;
    }
}
