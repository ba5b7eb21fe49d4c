// Stand-in for the Baidu account SDK (sapi2): its requests. Answers come from the stand-in's own accounts
// (BDAccountManager), off the calling thread, and are delivered on the main thread as the SDK does.
// Login codes: 0 ok (LoginResponse with mBduss), 2 unknown user, 4 wrong password, 257 captcha needed,
// 6 wrong captcha (both with a new mVcodeStr). Captcha: 0 with PNG bytes, 1 unknown key.
// Fast registration: 1 bad SMS text, 2 still waiting for the SMS, 5 number already registered, 0 ok.
package com.baidu.sapi2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.baidu.sapi2.callback.LoginCallBack;
import com.baidu.sapi2.model.LoginResponse;
import com.baidu.sapi2.social.config.SocialType;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SapiHelper {

    /** Wrong passwords in a row after which a user must also answer a captcha. */
    private static final int FAILS_BEFORE_CAPTCHA = 3;

    private static SapiHelper instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final SecureRandom mRandom = new SecureRandom();

    /** Bumped by cancelRequest: answers of older requests are dropped. */
    private volatile int mGeneration;

    private final Map<String, Integer> mFails = new HashMap<String, Integer>();

    /** captcha key -> its code */
    private final Map<String, String> mCaptchas = new HashMap<String, String>();

    /** fast-registration SMS texts already announced by a poll (the SMS is on its way) */
    private final Set<String> mPendingSms = new HashSet<String>();

    /** phone -> SMS code sent for dynamic login */
    private final Map<String, String> mSmsCodes = new HashMap<String, String>();

    public static synchronized SapiHelper getInstance() {
        if (instance == null) {
            instance = new SapiHelper();
        }
        return instance;
    }

    public void cancelRequest() {
        mGeneration++;
    }

    public void login(LoginCallBack cb, final int loginType, final String user, final String pass,
            final String vcodeStr, final String vcode, boolean isShare, Object extra) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                return doLogin(user, pass, vcodeStr, vcode);
            }
        });
    }

    public void getVerifyImg(SapiCallBack cb, final String vcodeStr) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                String code;
                synchronized (SapiHelper.this) {
                    code = mCaptchas.get(vcodeStr);
                }
                if (code == null) {
                    return new Object[] { 1, null };
                }
                return new Object[] { 0, captchaPng(code) };
            }
        });
    }

    /** Polls the registration made by the SMS text the device sent to getFastRegSMSNumber(). */
    public void getFastReg(SapiCallBack cb, final String smsText) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                if (smsText == null || !smsText.matches("[0-9a-f-]{36}-\\d+,.+")) {
                    return new Object[] { 1, null };
                }
                synchronized (SapiHelper.this) {
                    if (mPendingSms.add(smsText)) {
                        return new Object[] { 2, null };
                    }
                    mPendingSms.remove(smsText);
                }
                String phone = devicePhone();
                if (phone == null) {
                    return new Object[] { 1, null };
                }
                BDAccountManager am = BDAccountManager.getInstance();
                if (am.find("phone." + phone) != null) {
                    return new Object[] { 5, null };
                }
                int uid = am.create("phone." + phone, "");
                return new Object[] { 0, session(String.valueOf(uid), phone) };
            }
        }, 500);
    }

    /** User-name registration: 0 ok (logged in), 1 bad name or password shorter than 6, 5 name taken. */
    public void register(SapiCallBack cb, final String user, final String pass) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                if (!Utils.isValid(user) || !user.matches("[A-Za-z0-9_]{2,20}") || pass == null || pass.length() < 6) {
                    return new Object[] { 1, null };
                }
                BDAccountManager am = BDAccountManager.getInstance();
                synchronized (am) {
                    if (am.find("user." + user) != null) {
                        return new Object[] { 5, null };
                    }
                    int uid = am.create("user." + user, pass);
                    return new Object[] { 0, session(String.valueOf(uid), user) };
                }
            }
        });
    }

    /**
     * Sends a 6-digit login code to the phone: 0 sent, 1 not a phone number. The stand-in has no SMS
     * gateway, so the "SMS" arrives as a toast on this device.
     */
    public void getDynamicPwd(SapiCallBack cb, final String phone) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                if (!Utils.isValidPhone(phone)) {
                    return new Object[] { 1, null };
                }
                final String code = String.valueOf(100000 + mRandom.nextInt(900000));
                synchronized (SapiHelper.this) {
                    mSmsCodes.put(phone, code);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BDAccountManager.getInstance().getContext(), "【短信 " + SapiContext.FAST_REG_SMS_NUMBER
                                + "】验证码 " + code, Toast.LENGTH_LONG).show();
                    }
                });
                return new Object[] { 0, null };
            }
        });
    }

    /** Login by phone and SMS code (the phone's account is made on first use): 0 ok, 6 wrong code. */
    public void dynamicLogin(SapiCallBack cb, final String phone, final String code) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                synchronized (SapiHelper.this) {
                    if (code == null || !code.equals(mSmsCodes.get(phone))) {
                        return new Object[] { 6, null };
                    }
                    mSmsCodes.remove(phone);
                }
                return new Object[] { 0, phoneSession(phone) };
            }
        });
    }

    /**
     * Login with a QQ / Sina account: the first login binds the site account and its password to a new
     * Baidu account named name_site; later ones check the password. 0 ok, 1 empty input, 4 wrong password.
     */
    public void socialLogin(SapiCallBack cb, final SocialType type, final String name, final String pass) {
        run(cb, new Answer() {
            @Override
            public Object[] get() {
                if (type == null || !Utils.isValid(name) || !Utils.isValid(pass)) {
                    return new Object[] { 1, null };
                }
                String key = "social." + type.getSite() + "." + name;
                BDAccountManager am = BDAccountManager.getInstance();
                synchronized (am) {
                    String[] acc = am.find(key);
                    if (acc == null) {
                        acc = new String[] { String.valueOf(am.create(key, pass)), pass };
                    } else if (!acc[1].equals(pass)) {
                        return new Object[] { 4, null };
                    }
                    return new Object[] { 0, session(acc[0], name + "_" + type.getSite()) };
                }
            }
        });
    }

    private Object[] doLogin(String user, String pass, String vcodeStr, String vcode) {
        BDAccountManager am = BDAccountManager.getInstance();
        String[] acc = am.find("user." + user);
        if (acc == null) {
            return new Object[] { 2, null };
        }
        synchronized (this) {
            Integer fails = mFails.get(user);
            if (fails != null && fails >= FAILS_BEFORE_CAPTCHA) {
                if (vcodeStr == null) {
                    return new Object[] { 257, captchaAsk() };
                }
                String expected = mCaptchas.remove(vcodeStr);
                if (expected == null || vcode == null || !expected.equalsIgnoreCase(vcode.trim())) {
                    return new Object[] { 6, captchaAsk() };
                }
            }
            if (!acc[1].equals(pass)) {
                mFails.put(user, fails == null ? 1 : fails + 1);
                return new Object[] { 4, null };
            }
            mFails.remove(user);
        }
        return new Object[] { 0, session(acc[0], user) };
    }

    private LoginResponse phoneSession(String phone) {
        BDAccountManager am = BDAccountManager.getInstance();
        synchronized (am) {
            String[] acc = am.find("phone." + phone);
            String uid = acc != null ? acc[0] : String.valueOf(am.create("phone." + phone, ""));
            return session(uid, phone);
        }
    }

    private LoginResponse session(String uid, String uname) {
        LoginResponse r = new LoginResponse();
        r.mBduss = BDAccountManager.getInstance().startSession(uid, uname);
        return r;
    }

    private synchronized LoginResponse captchaAsk() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(letters.charAt(mRandom.nextInt(letters.length())));
        }
        String key = Long.toHexString(mRandom.nextLong());
        mCaptchas.put(key, code.toString());
        LoginResponse r = new LoginResponse();
        r.mVcodeStr = key;
        return r;
    }

    private static byte[] captchaPng(String code) {
        Bitmap bmp = Bitmap.createBitmap(100, 36, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        canvas.drawText(code, 10, 27, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Number of this device's SIM as the SMS gateway would see it (line number, else from the IMSI). */
    private static String devicePhone() {
        Context ctx = BDAccountManager.getInstance().getContext();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String line = tm.getLine1Number();
        if (Utils.isValidPhone(line)) {
            return line;
        }
        String imsi = tm.getSubscriberId();
        return imsi == null || imsi.length() < 8 ? null : "m" + imsi.substring(imsi.length() - 8);
    }

    private interface Answer {
        Object[] get();
    }

    private void run(SapiCallBack cb, Answer answer) {
        run(cb, answer, 0);
    }

    /** Answers on a worker thread (after delayMs) and calls back on the main thread. */
    private void run(final SapiCallBack cb, final Answer answer, final long delayMs) {
        final int generation = mGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                final Object[] result = answer.get();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == mGeneration) {
                            cb.onEvent((Integer) result[0], result[1]);
                        }
                    }
                });
            }
        }).start();
    }
}
