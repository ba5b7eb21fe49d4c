package com.baidu.android.pay.util;

import android.text.TextUtils;

import com.baidu.android.pay.cache.exception.CacheException;

import java.util.regex.Pattern;

/**
 * Format checks of the pay forms, and which server errors end the payment.
 */
public final class CheckUtils {

    // Server refusals of the order itself (its sign is wrong / there is no such order): nothing on the pay
    // screen can mend them, so the payment is left.
    private static final int SERVICE_ERROR_BAD_SIGN = 5101;
    private static final int SERVICE_ERROR_NO_ORDER = 5102;

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CHARS = "10X98765432";

    private CheckUtils() {
    }

    /** 11-digit mainland mobile number. */
    public static boolean isMobileAvailable(String phone) {
        return phone != null && Pattern.matches("1[3-9]\\d{9}", phone);
    }

    /** Bank card number: 13 to 19 digits. */
    public static boolean isBandCardAvailable(String cardNo) {
        return cardNo != null && Pattern.matches("\\d{13,19}", cardNo);
    }

    /** CVV2: the 3 digits on the back of a credit card. */
    public static boolean isBandCardEndAvailable(String cvv2) {
        return cvv2 != null && Pattern.matches("\\d{3}", cvv2);
    }

    /** Card holder: 2 to 20 letters (Chinese or Latin), inner spaces or middle dots allowed. */
    public static boolean isUserNameAvailable(String name) {
        return name != null
                && Pattern.matches("[\\u4e00-\\u9fa5A-Za-z][\\u4e00-\\u9fa5A-Za-z \\u00b7]{0,18}[\\u4e00-\\u9fa5A-Za-z]", name);
    }

    /** Resident ID: 18 characters with a valid birth date and ISO 7064 MOD 11-2 check character, or the old 15-digit form. */
    public static boolean isIDcardAvailable(String id) {
        if (id == null) {
            return false;
        }
        if (Pattern.matches("\\d{15}", id)) {
            return isDate("19" + id.substring(6, 12));
        }
        if (!Pattern.matches("\\d{17}[\\dXx]", id) || !isDate(id.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CHARS.charAt(sum % 11);
    }

    private static boolean isDate(String yyyyMMdd) {
        int year = Integer.parseInt(yyyyMMdd.substring(0, 4));
        int month = Integer.parseInt(yyyyMMdd.substring(4, 6));
        int day = Integer.parseInt(yyyyMMdd.substring(6, 8));
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        return day <= (month == 2 && leap ? 29 : days[month - 1]);
    }

    /** SMS verification code: 6 digits. */
    public static boolean isVodeAvailable(String code) {
        return !TextUtils.isEmpty(code) && Pattern.matches("\\d{6}", code);
    }

    /** Whether the server refused the order itself, so the payment has to be left. */
    public static boolean isShowExitDialog(CacheException ce) {
        int code = ce.getErrorCode();
        return code == SERVICE_ERROR_BAD_SIGN || code == SERVICE_ERROR_NO_ORDER;
    }
}
