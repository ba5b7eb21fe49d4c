// Stand-in for the Baidu account SDK (sapi2): its account manager. It keeps the stand-in's own Baidu
// accounts in the app's SharedPreferences (seeded with tester / secret1, uid 10001) and the current session.
package com.baidu.sapi2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class BDAccountManager {

    private static final String PREFS = "sapi_stub_accounts";

    private static final int FIRST_UID = 10001;

    private static BDAccountManager instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Context mContext;

    private String mBduss;

    public static synchronized BDAccountManager getInstance() {
        if (instance == null) {
            instance = new BDAccountManager();
        }
        return instance;
    }

    /** Binds the SDK to the app; the first call on a device creates the seed account. */
    public synchronized void initial(Context context) {
        mContext = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        if (!prefs.contains("next_uid")) {
            prefs.edit().putString("user.tester", FIRST_UID + "\tsecret1").putInt("next_uid", FIRST_UID + 1).commit();
        }
    }

    public SapiContext getSapiContext() {
        return new SapiContext();
    }

    /** Ends the current session. */
    public synchronized void logout(boolean clearAll) {
        mBduss = null;
    }

    /** Answers the current session's bduss (null when none) on the main thread. */
    public void getAuthTokenAsync(final ITokenCallback callback, Context context) {
        final String token;
        synchronized (this) {
            token = mBduss;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(token);
            }
        });
    }

    Context getContext() {
        return mContext;
    }

    private SharedPreferences prefs() {
        if (mContext == null) {
            throw new IllegalStateException("BDAccountManager.initial(Context) not called");
        }
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** {uid, password} of an account, or null. */
    synchronized String[] find(String key) {
        String v = prefs().getString(key, null);
        return v == null ? null : v.split("\t", 2);
    }

    /** Creates an account under key and answers its uid. */
    synchronized int create(String key, String password) {
        SharedPreferences prefs = prefs();
        int uid = prefs.getInt("next_uid", FIRST_UID);
        prefs.edit().putString(key, uid + "\t" + password).putInt("next_uid", uid + 1).commit();
        return uid;
    }

    /** Opens a session for the account and answers its bduss (the format the SDK's server maps back). */
    synchronized String startSession(String uid, String uname) {
        mBduss = "BDUSS:" + uid + ":" + uname;
        return mBduss;
    }
}
