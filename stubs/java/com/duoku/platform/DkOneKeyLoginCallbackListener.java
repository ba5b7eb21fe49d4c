// Stand-in for the Duoku platform SDK: answer of DkPlatform.DkOneKeyLogin.
package com.duoku.platform;

import com.duoku.platform.bean.OneKeyLoginInfo;

public interface DkOneKeyLoginCallbackListener {

    void callback(OneKeyLoginInfo info);
}
