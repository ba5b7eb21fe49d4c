// Stand-in for the Baidu mobile statistics SDK (its obfuscated event call): records each event in the log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class a_2 {

    /** Records event eventId with its label. */
    public static void c(Context context, String eventId, String label) {
        Log.i("mobstat", eventId + "\t" + label);
    }
}
