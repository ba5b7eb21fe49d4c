/*
 * Tests the SDK's login flow from a plain activity. loginUIEx signs an appid and timestamp map
 * with AccountManager.getSignature and records each answer as "code uname uid" in results. With no
 * saved token the SDK starts SampleLoginActivity, which the test builds and fills in; with one it
 * shows a LoginLoadingDialog while the server checks the token, then answers or falls back to the
 * screen. Tests plant or inspect saved sessions through AccessTokenManager, the login_flag_file
 * preferences and SampleLoginAgent, and setUp initialises SDKApi before any login.
 */
package com.pelsanex.plat;

import static com.pelsanex.testutil.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.agent.SampleLoginAgent;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.SampleLoginActivity;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.mpay.ifmgr.UserCenterManager;
import com.pelsanex.openid.AccountManager;
import com.pelsanex.openid.baidu.AccessTokenManager;
import com.pelsanex.pay.mobile.iapppaysecservice.ui.LoginLoadingDialog;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;
import com.pelsanex.testutil.TestUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A game's activity logs in through SDKApi: on the screen, from the saved token, and out in the user centre. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * Plays the game's activity; the SDK's started intents and dialogs are read from it.
     */
    private Activity act;
    /** "retcode uname uid" of each game callback */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestUtil.waitForServer();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SDKApi.init(act, SDKApi.PORTRAIT, "main");
    }

    private void loginUIEx() throws Exception {
        loginUIEx(false);
    }

    /**
     * The same timestamp string goes into the signed map and into the call, so the signature
     * covers exactly what is sent.
     */
    private void loginUIEx(boolean isDuoku) throws Exception {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("appid", "10086");
        p.put("timestamp", String.valueOf(System.currentTimeMillis()));
        SDKApi.loginUIEx(act, "10086", p.get("timestamp"), AccountManager.getSignature(p, "test_app_key"),
                (code, uname, uid, token, activetoken) -> results.add(code + " " + uname + " " + uid), false, isDuoku);
    }

    /** The login screen is the next activity started; log in there as tester. */
    private void loginOnScreen() {
        // The click starts the login; its answer arrives asynchronously and is awaited with
        // waitForResults.
        Activity screen = startedLoginScreen();
        ((EditText) screen.findViewById(Res.id(screen, "account"))).setText("tester");
        ((EditText) screen.findViewById(Res.id(screen, "pass"))).setText("secret1");
        screen.findViewById(Res.id(screen, "login")).performClick();
    }

    private Activity startedLoginScreen() {
        // Consumes the next started intent; if none was started the null intent throws before the
        // class check.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(SampleLoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SampleLoginActivity.class, next).setup().get();
    }

    /** Runs the main looper, its clock included (the loading dialog stays about 3 s), until n callbacks came. */
    private void waitForResults(int n) {
        // Each poll advances the main looper's clock by 500 ms, so the roughly 3 s loading dialog
        // closes after about six polls; the wait gives up after 20 s.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return results.size() >= n;
        }, 20000);
    }

    private boolean hasSavedToken() {
        // A saved token means getTokenInfo returns non-null for this activity.
        return new AccessTokenManager().getTokenInfo(act) != null;
    }

    /**
     * Full cycle: a screen login saves a token and notifies the login-success callback; a second
     * login uses the saved token with no screen; logout in the user centre clears the saved state,
     * so the next login opens the screen again.
     */
    @Test
    public void screenLoginThenSavedTokenLoginThenLogout() throws Exception {
        final List<String> notified = new ArrayList<String>();
        SDKApi.setLoginSuccessCallBack((uname, uid) -> notified.add(uname + " " + uid));
        // a device with a writable SD card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted, writable external storage lets the check below show that the token file is
        // absent there by the SDK's choice.
        Environment.getExternalStorageDirectory().mkdirs();
        loginUIEx();
        loginOnScreen();
        waitForResults(1);
        assertEquals("34950 tester 10001", results.get(0));
        assertEquals("[tester 10001]", notified.toString());
        assertTrue(com.iapppay.a.uids.contains("10001"));
        assertTrue(hasSavedToken());
        // the token is kept where only the app reads it
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".ebpay/token").exists());

        // second login: no screen, the loading dialog shows the saved user and the server accepts the token
        loginUIEx();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoginLoadingDialog);
        TextView uname = loading.findViewById(Res.id(act, "ebpay_loading_uname"));
        assertTrue(uname.getText().toString().contains("tester"));
        waitForResults(2);
        assertEquals("34950 tester 10001", results.get(1));
        assertFalse(loading.isShowing());
        // No login screen was started for the second login.
        assertNull(shadowOf(act).getNextStartedActivity());

        // user centre shows the account; logout clears token, session and login flag
        final boolean[] loggedOut = new boolean[1];
        SDKApi.userCenter(act, () -> loggedOut[0] = true);
        Dialog uc = ShadowDialog.getLatestDialog();
        assertTrue(uc instanceof UserCenterManager);
        assertTrue(((TextView) uc.findViewById(Res.id(act, "ebpay_uc_account"))).getText().toString().contains("tester"));
        uc.findViewById(Res.id(act, "ebpay_uc_logout")).performClick();
        assertTrue(loggedOut[0]);
        assertFalse(uc.isShowing());
        assertFalse(hasSavedToken());
        assertNull(MyApplication.getInstance().mAccessToken);
        // The default -1 is returned only when is_baidu_login has been removed from
        // login_flag_file.
        assertEquals(-1, new PreferenceHelper(act, "login_flag_file").getInt("is_baidu_login", -1));

        // so the next login needs the screen again; leaving it is a failure
        loginUIEx();
        startedLoginScreen();
        // onFail stands for leaving the screen; the answer's first field must be 2183.
        BaiduPay.getInstance().getAccountListener().onFail();
        assertEquals("2183", results.get(2).split(" ")[0]);
    }

    /**
     * With m_IPayManager cleared, loginUIEx answers 2183 at once, before any waiting; after init a
     * new login must reach the screen, so the failed call left no login under way.
     */
    @Test
    public void loginBeforeInitFailsAndLeavesTheNextLoginFree() throws Exception {
        SDKApi.m_IPayManager = null;
        loginUIEx();
        assertEquals("2183", results.get(0).split(" ")[0]);
        SDKApi.init(act, SDKApi.PORTRAIT, "main");
        loginUIEx();
        startedLoginScreen();
        BaiduPay.getInstance().getAccountListener().onFail();
    }

    /**
     * Both values are tried in one test; onFail ends each login so the next loginUIEx call is
     * taken.
     */
    @Test
    public void isDuokuOpensTheDuokuTab() throws Exception {
        for (boolean isDuoku : new boolean[] {true, false}) {
            loginUIEx(isDuoku);
            Activity screen = startedLoginScreen();
            assertEquals(isDuoku ? View.GONE : View.VISIBLE,
                    screen.findViewById(Res.id(screen, "baidu_login_area")).getVisibility());
            assertEquals(isDuoku ? View.VISIBLE : View.GONE,
                    screen.findViewById(Res.id(screen, "duoku_login_area")).getVisibility());
            // leaving the screen ends this login, so loginUIEx may be called again
            BaiduPay.getInstance().getAccountListener().onFail();
        }
    }

    /** Stores a token the server never issued, as if it had expired there. */
    private void saveUnknownToken() {
        // An access token the server never issued, with the login flag set to 1 so the next
        // loginUIEx tries it.
        Bundle b = new Bundle();
        b.putString("access_token", "expired0token");
        b.putString("expires_in", "3600");
        new AccessTokenManager().storeToken(b, "tester", 10001, null, act);
        new PreferenceHelper(act, "login_flag_file").put("is_baidu_login", 1);
    }

    /** A server session of uname, from a Baidu login, saved with storedName as the token's name. */
    private void saveSession(String uname, String storedName) {
        final List<Bundle> got = new ArrayList<Bundle>();
        // The handler on the main looper keeps only the bundle of a MSG_ACCESS_TOKEN_SUCESS
        // message.
        new SampleLoginAgent(act, 0, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS) {
                    got.add(msg.getData());
                }
            }
        }).loginSucced("BDUSS:10009:" + uname);
        // After up to 15 s the server's token bundle is saved under storedName, which can differ
        // from the server's user name.
        waitFor(() -> !got.isEmpty(), 15000);
        new AccessTokenManager().storeToken(got.get(0), storedName, 10009, null, act);
        new PreferenceHelper(act, "login_flag_file").put("is_baidu_login", 1);
    }

    /**
     * With an empty stored name no loading dialog shows yet the saved token still logs in; a name
     * with a space and ampersand must come back intact from the check's query.
     */
    @Test
    public void savedTokenLogsInWithNoStoredNameOrOneToEncode() throws Exception {
        // no name stored, so no loading dialog: the check still answers
        saveSession("tester", "");
        loginUIEx();
        waitForResults(1);
        assertEquals("34950 tester 10009", results.get(0));
        // the name goes in the check's query
        saveSession("te st&x=1", "te st&x=1");
        loginUIEx();
        waitForResults(2);
        assertEquals("34950 te st&x=1 10009", results.get(1));
    }

    /**
     * The subscriber id changes between saving and checking the token; checkToken must answer
     * false exactly once, on the main thread, and close its loading dialog.
     */
    @Test
    public void tokenOfAnotherSimAnswersOnceOnTheMainThread() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSubscriberId("460001234567890");
        saveUnknownToken();
        phone.setSubscriberId("460009876543210");
        final List<String> answers = new ArrayList<String>();
        new AccessTokenManager().checkToken(act,
                (valid, bundle) -> answers.add(valid + " " + (Looper.myLooper() == Looper.getMainLooper())));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoginLoadingDialog);
        waitFor(() -> !loading.isShowing(), 20000);
        assertEquals("[false true]", answers.toString());
    }

    /**
     * The server rejects the planted token: the dialog closes, the saved token is removed, the
     * screen opens, and a screen login saves a new token.
     */
    @Test
    public void tokenRejectedByServerFallsBackToScreen() throws Exception {
        saveUnknownToken();
        loginUIEx();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginLoadingDialog);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null, 20000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(hasSavedToken());
        loginOnScreen();
        waitForResults(1);
        assertEquals("34950 tester 10001", results.get(0));
        assertTrue(hasSavedToken());
    }

    /**
     * The switch button sets the static LoginLoadingDialog.mSwitch and closes the dialog; the
     * check still under way must then neither answer nor start another screen.
     */
    @Test
    public void switchAccountOnLoadingDialogGoesToScreenAndAnswersOnce() throws Exception {
        saveUnknownToken();
        loginUIEx();
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.findViewById(Res.id(act, "ebpay_loading_switch")).performClick();
        assertTrue(LoginLoadingDialog.mSwitch);
        assertFalse(loading.isShowing());
        loginOnScreen();
        waitForResults(1);
        assertEquals("34950 tester 10001", results.get(0));
        // the token check still ends (rejected here) but must neither answer again nor open another screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, results.size());
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
