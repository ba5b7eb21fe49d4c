package com.baidu.android.pay.util;

import android.app.Activity;

public final class GlobalUtil {

    private GlobalUtil() {
    }

    /** Shows a managed dialog unless the activity is already finishing. */
    public static void safeShowDialog(Activity activity, int id) {
        if (activity != null && !activity.isFinishing()) {
            activity.showDialog(id);
        }
    }

    /** Dismisses a managed dialog; one that was never shown is ignored. */
    public static void safeDismissDialog(Activity activity, int id) {
        if (activity == null) {
            return;
        }
        try {
            activity.dismissDialog(id);
        } catch (IllegalArgumentException e) {
            // never shown
        }
    }
}
