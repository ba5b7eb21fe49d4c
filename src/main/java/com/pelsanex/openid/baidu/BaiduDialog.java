/*
 * Declares only the listener through which authorization reports success with a bundle, an
 * exception, a dialog error or cancellation.
 */
package com.pelsanex.openid.baidu;

import android.os.Bundle;

/**
 * 百度帐号授权界面
 */
public class BaiduDialog {

    /**
     * 授权结果回调
     */
    public interface BaiduDialogListener {
        /** 授权成功, values 为登录信息(本地token校验通过时 check = "ok") */
        void onComplete(Bundle values);

        void onBaiduException(BaiduException e);

        void onError(BaiduDialogError e);

        void onCancel();
    }
}
