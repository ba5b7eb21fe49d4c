// Stand-in for the Baidu account SDK (sapi2): the third-party sites it can log in through.
package com.baidu.sapi2.social.config;

public enum SocialType {
    SINA_WEIBO(2, "sina"), QQ(15, "qq");

    private final int type;

    private final String site;

    SocialType(int type, String site) {
        this.type = type;
        this.site = site;
    }

    public int getType() {
        return type;
    }

    /** Short name of the site, used in the names of accounts made through it. */
    public String getSite() {
        return site;
    }

    /** The type with this getType() value, or null. */
    public static SocialType fromType(int type) {
        for (SocialType t : values()) {
            if (t.type == type) {
                return t;
            }
        }
        return null;
    }
}
