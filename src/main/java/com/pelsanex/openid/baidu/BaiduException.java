/*
 * Adds nothing to Exception; only its type marks authorization failures.
 */
package com.pelsanex.openid.baidu;

/**
 * 百度帐号授权过程中的异常
 */
public class BaiduException extends Exception {
    private static final long serialVersionUID = 1L;
}
