// Stand-in for the Baidu account SDK (sapi2): callback of SapiHelper.login, bound to the screen that logs in.
package com.baidu.sapi2.callback;

import android.app.Activity;

import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.SapiCallBack;

public abstract class LoginCallBack implements SapiCallBack {

    public LoginCallBack(Activity activity) {
        BDAccountManager.getInstance().initial(activity);
    }
}
