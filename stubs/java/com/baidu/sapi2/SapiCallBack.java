// Stand-in for the Baidu account SDK (sapi2): callback of its requests.
package com.baidu.sapi2;

public interface SapiCallBack {

    void onEvent(int code, Object result);
}
