// Stand-in for the Baidu account SDK (sapi2): its input checks.
package com.baidu.sapi2;

public class Utils {

    public static boolean isValid(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isValidPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }
}
