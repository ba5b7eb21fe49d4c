// Stand-in for the Baidu account SDK (sapi2): its configuration as BDAccountManager.getSapiContext() gives it.
package com.baidu.sapi2;

public class SapiContext {

    /** Number the fast-registration SMS goes to (the stand-in's own gateway number). */
    static final String FAST_REG_SMS_NUMBER = "1069000588";

    public String getFastRegSMSNumber() {
        return FAST_REG_SMS_NUMBER;
    }
}
