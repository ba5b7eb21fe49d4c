/*
 * Resolves resource ids at run time by name and type, through getIdentifier in the application's
 * package.
 */
package com.baidu.android.pay.res;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the application's package, so the SDK code needs no R class.
 */
public final class Res {

    private Res() {
    }

    private static int get(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name, so every helper here returns 0
        // for a wrong name rather than failing.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int string(Context context, String name) {
        return get(context, name, "string");
    }

    public static int drawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int dimen(Context context, String name) {
        return get(context, name, "dimen");
    }

    public static String getString(Context context, String name) {
        // A name with no string resource gives id 0, and getString then throws
        // Resources.NotFoundException.
        return context.getString(string(context, name));
    }
}
