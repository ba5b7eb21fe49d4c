/*
 * Plain holder with public fields for a saved token, user name and uid.
 */
package com.pelsanex.openid.baidu;

/**
 * 本地保存的token信息
 */
public class TokenInfo {
    public String accessToken;
    public String uname;
    public long uid;
}
