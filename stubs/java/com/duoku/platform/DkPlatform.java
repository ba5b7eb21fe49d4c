// Stand-in for the Duoku platform SDK. One-key login answers from the device's SIM (token "DKONE-" + IMSI,
// which the SDK's server accepts); the synchronised login is the one the platform shares on the device
// (SharedPreferences "duoku_platform_sync": postusername / posttoken), null when there is none.
package com.duoku.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.duoku.platform.bean.OneKeyLoginInfo;
import com.duoku.platform.bean.SynLoginInfo;

public class DkPlatform {

    public static final String SYNC_PREFS = "duoku_platform_sync";

    private static DkPlatform instance;

    private Context mContext;

    public static synchronized DkPlatform getInstance() {
        if (instance == null) {
            instance = new DkPlatform();
        }
        return instance;
    }

    /** Binds the platform to the app (context may be null until the host app gives one). */
    public void DkInit(Context context, String appid, String appkey) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public SynLoginInfo DkGetSynLoginInfo() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("posttoken", null);
        String user = prefs.getString("postusername", null);
        if (token == null || user == null) {
            return null;
        }
        return new SynLoginInfo(user, token);
    }

    /** Logs in with the SIM's subscriber id; refuses (NO_SIM) without a SIM. Answers on the main thread. */
    public void DkOneKeyLogin(Activity activity, final DkOneKeyLoginCallbackListener listener) {
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm == null ? null : tm.getSubscriberId();
        final OneKeyLoginInfo info;
        if (imsi == null || !imsi.matches("\\d{15}") || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            info = new OneKeyLoginInfo(OneKeyLoginInfo.NO_SIM, null);
        } else {
            info = new OneKeyLoginInfo(OneKeyLoginInfo.SUCCESS, "DKONE-" + imsi);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.callback(info);
            }
        });
    }
}
