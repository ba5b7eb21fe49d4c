// Stand-in for the Duoku platform SDK: a login another app of the platform shared on this device.
package com.duoku.platform.bean;

public class SynLoginInfo {

    private final String mPostusername;

    private final String mPosttoken;

    public SynLoginInfo(String postusername, String posttoken) {
        mPostusername = postusername;
        mPosttoken = posttoken;
    }

    public String getPostusername() {
        return mPostusername;
    }

    public String getPosttoken() {
        return mPosttoken;
    }
}
