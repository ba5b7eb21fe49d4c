// Stand-in for the Baidu account SDK (sapi2): answer of BDAccountManager.getAuthTokenAsync.
package com.baidu.sapi2;

public interface ITokenCallback {

    void onResult(String token);
}
