/*
 * Drives the login screen end to end under Robolectric. Every test calls openLogin, which makes
 * BaiduPay.login start SampleLoginActivity from a bare host activity. It then builds that activity
 * from the captured intent, types and clicks views looked up by resource name, and polls for a
 * toast or for a result on the shared listener. The listener writes the completed and failed
 * fields, which the tests read only after TestUtil.waitFor, because the screen answers from
 * background work against the server that setUp waits for. Stopping a screen saves the account
 * history that a later openLogin shows as a prefilled account, and tearDown clears the
 * MyApplication fields one test sets.
 */
package com.baidu.android.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pay.AccountListener;
import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.util.FileStore;
import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.social.config.SocialType;
import com.duoku.platform.DkPlatform;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.PreferenceHelper;
import com.pelsanex.plat.MyApplication;
import com.pelsanex.testutil.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The login screen as a person uses it, from BaiduPay.login to the listener, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SampleLoginActivityTest {

    /**
     * Robolectric's application, used both to resolve resource names and as the context for
     * FileStore and PreferenceHelper reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Bundle passed to onComplete; it stays null until a login succeeds, which is what waitLogin
     * polls for, so tests set it back to null before a second login in the same test.
     */
    private Bundle completed;

    /**
     * Number of onFail calls; buttonsOpenTheirScreens expects exactly 1 after the cancel button.
     */
    private int failed;

    /**
     * One listener per test instance is handed to every BaiduPay.login call, so each screen opened
     * in a test reports into the same two fields; onStatistics is ignored.
     */
    private final AccountListener listener = new AccountListener() {
        @Override
        public void onComplete(Bundle values) {
            completed = values;
        }

        @Override
        public void onFail() {
            failed++;
        }

        @Override
        public void onStatistics(int eventId) {
        }
    };

    /**
     * Controller of the most recently opened login screen; stopAndWaitForHistory drives only this
     * one, not screens opened earlier in the same test.
     */
    private ActivityController<SampleLoginActivity> controller;

    @Before
    public void setUp() {
        // Blocks until the server answers, since login, registration and password lookup all go
        // over the network.
        TestUtil.waitForServer();
    }

    @After
    public void tearDown() {
        // MyApplication.getInstance() is a singleton that outlives a test, so the fields
        // platformSynchronisedLoginPrefillsTheDuokuTab sets are cleared here to keep them out of
        // later tests.
        MyApplication.getInstance().mDf = null;
        MyApplication.getInstance().mAppcontext = null;
    }

    /** BaiduPay.login as the SDK calls it; answers the login screen it opened. */
    private SampleLoginActivity openLogin(String from) {
        // Plain entry: isDuoku false, which opens on baidu_login_area unless a saved login on the
        // other tab takes over.
        return openLogin(from, false);
    }

    /**
     * Opens a login screen as the SDK would and returns it fully set up, adding an optional "from"
     * extra.
     */
    private SampleLoginActivity openLogin(String from, boolean isDuoku) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BaiduPay.getInstance().login(host, listener, "1", "test_app_key", true, isDuoku);
        // getNextStartedActivity removes the intent from the host's queue, so each login call is
        // consumed exactly once.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SampleLoginActivity.class.getName(), intent.getComponent().getClassName());
        // With null the extra is left out entirely; "fast_login" is the value that makes
        // title_back visible.
        if (from != null) {
            intent.putExtra("from", from);
        }
        // setup() runs create, start and resume, so the views exist and accept clicks before the
        // test touches them.
        controller = Robolectric.buildActivity(SampleLoginActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Resolves a string resource by name at run time, so assertions compare against the same text
     * the screen shows rather than a literal.
     */
    private String text(String name) {
        return app.getString(Res.string(app, name));
    }

    private View view(Activity a, String id) {
        return a.findViewById(Res.id(a, id));
    }

    private void type(Activity a, String id, String s) {
        ((EditText) view(a, id)).setText(s);
    }

    /**
     * Resetting first keeps waitToast from matching a toast left by an earlier click; performClick
     * returns true only when a click listener is attached.
     */
    private void click(Activity a, String id) {
        ShadowToast.reset();
        assertTrue(view(a, id).performClick());
    }

    /**
     * Polls for up to 15000 ms until the most recent toast text equals expected.
     */
    private void waitToast(final String expected) {
        TestUtil.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private void waitLogin() {
        TestUtil.waitFor(() -> completed != null, 15000);
    }

    /** Stopping the screen writes both account histories (on a background thread). */
    private void stopAndWaitForHistory(final boolean duoku) {
        // Pause must come before stop to follow the activity lifecycle; the history is written on
        // a background thread, so the test polls the store for the chosen login type until it
        // holds at least one entry.
        controller.pause().stop();
        TestUtil.waitFor(() -> duoku ? FileStore.getInstance().loadDKUser(app).size() > 0
                : FileStore.getInstance().loadUser(app).size() > 0, 5000);
    }

    @Test
    public void baiduAccountLogsInAndIsRememberedForTheNextOpening() {
        SampleLoginActivity sla = openLogin(null);
        // Without a saved login on the other tab, a false isDuoku shows the baidu tab first.
        assertEquals(View.VISIBLE, view(sla, "baidu_login_area").getVisibility());
        // Both fields empty: the first check fails with sapi_phone_null.
        click(sla, "login");
        waitToast(text("sapi_phone_null"));

        // An unknown name, a known name with a wrong password, then the right password each
        // produce their own outcome in turn.
        type(sla, "account", "nobody");
        type(sla, "pass", "secret1");
        click(sla, "login");
        waitToast(text("sapi_username_not_exists"));

        type(sla, "account", "tester");
        type(sla, "pass", "wrong1");
        click(sla, "login");
        waitToast(text("sapi_password_wrong"));

        type(sla, "pass", "secret1");
        click(sla, "login");
        waitLogin();
        assertEquals("tester", completed.getString("uname"));
        assertEquals("10001", completed.getString("uid"));
        // A successful login fills uname, uid and a non-empty access_token and closes the screen.
        assertTrue(completed.getString("access_token").length() > 0);
        assertTrue(sla.isFinishing());
        // PreferenceHelper returns -1 when the key is missing; 2 is the value a password login on
        // this tab leaves in login_flag_file.
        assertEquals(2, new PreferenceHelper(app, "login_flag_file").getInt("is_baidu_login", -1));

        // The history must be on disk before reopening, or the new screen would have nothing to
        // prefill.
        stopAndWaitForHistory(false);
        SampleLoginActivity again = openLogin(null);
        assertEquals("tester", ((EditText) view(again, "account")).getText().toString());
        // The arrow view shows only once a saved account exists.
        assertEquals(View.VISIBLE, view(again, "arrow").getVisibility());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        SampleLoginActivity sla = openLogin(null);
        // getPW starts WebViewActivity with a url extra; qq and sina start SocialLoginAcitivity
        // with the SocialType value under sapi_social_type.
        click(sla, "getPW");
        Intent web = shadowOf(sla).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertNotNull(web.getStringExtra("url"));

        click(sla, "qq");
        Intent qq = shadowOf(sla).getNextStartedActivity();
        assertEquals(SocialLoginAcitivity.class.getName(), qq.getComponent().getClassName());
        assertEquals(SocialType.QQ.getType(), qq.getIntExtra("sapi_social_type", -1));
        click(sla, "sina");
        assertEquals(SocialType.SINA_WEIBO.getType(),
                shadowOf(sla).getNextStartedActivity().getIntExtra("sapi_social_type", -1));
        // a social login that succeeded closes the login screen
        shadowOf(sla).receiveResult(qq, Activity.RESULT_OK, null);
        assertTrue(sla.isFinishing());

        // no SEND_SMS permission: phone registration goes to the SMS-code login
        sla = openLogin(null);
        click(sla, "phoneRegister");
        Intent dyn = shadowOf(sla).getNextStartedActivity();
        assertEquals(DynamicLoginActivity.class.getName(), dyn.getComponent().getClassName());
        assertEquals("baidu", dyn.getStringExtra("from"));

        sla = openLogin(null);
        click(sla, "user_name");
        assertEquals(KuaituiRegisterActivity.class.getName(),
                shadowOf(sla).getNextStartedActivity().getComponent().getClassName());

        // With from set to "fast_login" the back button shows and leads to LoginActivity.
        sla = openLogin("fast_login");
        assertEquals(View.VISIBLE, view(sla, "title_back").getVisibility());
        click(sla, "title_back");
        assertEquals(LoginActivity.class.getName(),
                shadowOf(sla).getNextStartedActivity().getComponent().getClassName());

        sla = openLogin(null);
        // Cancel reports one onFail to the listener and finishes the screen.
        click(sla, "cancel");
        assertEquals(1, failed);
        assertTrue(sla.isFinishing());
    }

    @Test
    public void registeredAccountLogsInAndRepeatedWrongPasswordsAskForACaptcha() {
        // Opening the login screen hands the listener to BaiduPay, so the registration screen
        // built directly below has a listener to report its login to.
        openLogin(null);
        Intent intent = new Intent(app, KuaituiRegisterActivity.class).putExtra("from", "baidu");
        KuaituiRegisterActivity reg = Robolectric.buildActivity(KuaituiRegisterActivity.class, intent).setup().get();
        type(reg, "form_first", "newbie");
        type(reg, "form_second", "secret22");
        click(reg, "form_submit");
        waitLogin();
        assertEquals("newbie", completed.getString("uname"));
        assertTrue(reg.isFinishing());

        SampleLoginActivity sla = openLogin(null);
        type(sla, "account", "newbie");
        // Three wrong passwords each give the plain wrong-password toast; the fourth click brings
        // up the captcha instead.
        for (int i = 0; i < 3; i++) {
            type(sla, "pass", "nope" + i);
            click(sla, "login");
            waitToast(text("sapi_password_wrong"));
        }
        click(sla, "login");
        waitToast(text("sapi_verifycode_hint"));
        assertEquals(View.VISIBLE, view(sla, "phone_verifycode_layout").getVisibility());
        // The captcha image loads in the background, so the test waits until the ImageView has a
        // drawable.
        TestUtil.waitFor(() -> ((ImageView) view(sla, "phone_verifycodeImg")).getDrawable() != null, 5000);

        // a captcha answer that does not match gets a new captcha
        type(sla, "pass", "secret22");
        // "????" cannot match the captcha, so the screen answers with the verify-code error.
        type(sla, "ph_verifycode", "????");
        click(sla, "login");
        waitToast(text("sapi_verifycode_input_error"));
    }

    @Test
    public void socialLoginCompletesWithItsOwnAccount() {
        openLogin(null);
        Intent intent = new Intent(app, SocialLoginAcitivity.class).putExtra("sapi_social_type", SocialType.QQ.getType());
        SocialLoginAcitivity social = Robolectric.buildActivity(SocialLoginAcitivity.class, intent).setup().get();
        type(social, "form_first", "qqfan");
        type(social, "form_second", "pw1234");
        click(social, "form_submit");
        waitLogin();
        // The completed name is "qqfan_qq", not the typed "qqfan": the listener receives the
        // account the social login returns.
        assertEquals("qqfan_qq", completed.getString("uname"));
        // RESULT_OK is the code that buttonsOpenTheirScreens shows closing the login screen.
        assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
    }

    @Test
    public void duokuPasswordLoginThenSavedTokenLogin() {
        SampleLoginActivity sla = openLogin(null, true);
        // isDuoku true opens duoku_login_area; an empty account, then an empty password, each give
        // their own toast before any login.
        assertEquals(View.VISIBLE, view(sla, "duoku_login_area").getVisibility());
        click(sla, "duoku_login");
        waitToast(text("sapi_user_null"));
        type(sla, "duoku_account", "dkuser");
        click(sla, "duoku_login");
        waitToast(text("sapi_pass_null"));

        type(sla, "duoku_pass", "dkpass1");
        click(sla, "duoku_login");
        waitLogin();
        assertEquals("dkuser", completed.getString("uname"));
        // The returned duoku_token is kept so the reopened screen can be checked against it.
        String token = completed.getString("duoku_token");
        assertTrue(token.length() > 0);
        stopAndWaitForHistory(true);

        // the saved Duoku login opens its tab next time, with the token behind a placeholder
        completed = null;
        // Opened with isDuoku false, yet the saved login still selects the duoku tab; the password
        // field's tag carries the saved token, and clicking duoku_login logs in with it.
        SampleLoginActivity again = openLogin(null);
        assertEquals(View.VISIBLE, view(again, "duoku_login_area").getVisibility());
        assertEquals("dkuser", ((EditText) view(again, "duoku_account")).getText().toString());
        assertEquals(token, view(again, "duoku_pass").getTag());
        click(again, "duoku_login");
        waitLogin();
        assertEquals("dkuser", completed.getString("uname"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void platformSynchronisedLoginPrefillsTheDuokuTab() {
        MyApplication.getInstance().mDf = null;
        // mAppcontext points the SDK at this application, so it reads the SYNC_PREFS written just
        // below.
        MyApplication.getInstance().mAppcontext = app;
        // commit() writes synchronously, so the name and token are stored before the screen reads
        // them in openLogin.
        app.getSharedPreferences(DkPlatform.SYNC_PREFS, Context.MODE_PRIVATE).edit()
                .putString("postusername", "dk34567890").putString("posttoken", "DKONE-460001234567890").commit();
        SampleLoginActivity sla = openLogin(null, true);
        assertEquals("dk34567890", ((EditText) view(sla, "duoku_account")).getText().toString());
        click(sla, "duoku_login");
        waitLogin();
        assertEquals("dk34567890", completed.getString("uname"));
    }

    @Test
    public void duokuFindPasswordShowsItsResult() {
        SampleLoginActivity sla = openLogin(null, true);
        type(sla, "duoku_account", "dknophone");
        // duoku_getPW switches to the forget-password area and copies the typed account into
        // forget_duoku_account.
        click(sla, "duoku_getPW");
        assertEquals(View.VISIBLE, view(sla, "v_forgetpwd_area").getVisibility());
        assertEquals("dknophone", ((EditText) view(sla, "forget_duoku_account")).getText().toString());
        // The first press of find_pass_bt looks the account up and shows the result area once the
        // answer arrives; a second press returns to the login tab.
        click(sla, "find_pass_bt");
        TestUtil.waitFor(() -> view(sla, "find_account_result_area").getVisibility() == View.VISIBLE, 15000);
        String shown = ((TextView) view(sla, "find_pass_result")).getText().toString();
        assertEquals(text("ebpay_duoku_find_pass_lable1"), shown);
        click(sla, "find_pass_bt");
        assertEquals(View.VISIBLE, view(sla, "duoku_login_area").getVisibility());

        click(sla, "duoku_getPW");
        type(sla, "forget_duoku_account", "ghost");
        click(sla, "find_pass_bt");
        // An unknown account gives a toast ending in ":account does not exist" and leaves the
        // result area hidden.
        TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(":account does not exist"));
        assertFalse(view(sla, "find_account_result_area").getVisibility() == View.VISIBLE);
    }

    @Test
    public void simRegistersBySmsAndLogsInToDuokuWithOneKey() {
        // With SEND_SMS granted and a ready SIM that has a subscriber id, phoneRegister changes
        // its label to sapi_phone_re and registers by sending an SMS.
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);

        SampleLoginActivity sla = openLogin(null);
        assertEquals(text("sapi_phone_re"), ((TextView) view(sla, "phoneRegister")).getText().toString());
        click(sla, "phoneRegister");
        assertEquals(BDAccountManager.getInstance().getSapiContext().getFastRegSMSNumber(),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        waitLogin();
        assertEquals("m34567890", completed.getString("uname"));

        completed = null;
        // On the duoku tab, duoku_phoneRegister logs in the same way with a single click.
        sla = openLogin(null, true);
        click(sla, "duoku_phoneRegister");
        waitLogin();
        assertEquals("dk34567890", completed.getString("uname"));
    }
}
