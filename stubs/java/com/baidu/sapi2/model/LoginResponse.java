// Stand-in for the Baidu account SDK (sapi2): a login / registration answer.
package com.baidu.sapi2.model;

public class LoginResponse {

    /** Session of the logged-in account. */
    public String mBduss;

    /** Key of the captcha to show with the next login, when one is asked for. */
    public String mVcodeStr;
}
