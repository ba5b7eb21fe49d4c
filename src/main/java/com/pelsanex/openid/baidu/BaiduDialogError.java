/*
 * Has no fields or message; its type alone marks the error.
 */
package com.pelsanex.openid.baidu;

/**
 * 授权界面的错误
 */
public class BaiduDialogError extends Throwable {
    private static final long serialVersionUID = 1L;
}
