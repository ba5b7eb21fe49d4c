/*
 * Drives the payment SDK end to end under Robolectric against a running stub server. Each test
 * builds a signed order with PayRequest, calls SDKApi.startPay from a plain host activity, and
 * then builds every activity the SDK starts (the PayManagerActivity hub, the NoCardPayActivity pay
 * screen, PayResultActivity) from the intent recorded on the starter's shadow, since nothing
 * launches them by itself. Game callbacks collect in the shared results list, which awaitResult
 * polls while it advances the main looper. setUp must run before any test: it waits for the
 * server, initialises SDKApi and stores a logged-in token fetched from the server. Tests change
 * server state through /stub endpoints such as mark_paid.
 */
package com.pelsanex.mpay.ifmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.game.NoCardPayActivity;
import com.baidu.android.pay.ui.game.PayResultActivity;
import com.baidu.android.pay.util.AnalyzeUtils;
import com.baidu.android.pay.util.PayUtil;
import com.pelsanex.mpay.tools.PayRequest;
import com.pelsanex.openid.baidu.Baidu;
import com.pelsanex.testutil.TestUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A game pays through SDKApi.startPay: cashier, phone card, SMS, back, bad sign. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The system property overrides the local default, and get() prefixes every request path with
     * this base.
     */
    private static final String SERVER = System.getProperty("pelsanex.server", "http://127.0.0.1:18431");

    /**
     * Stands in for the game; startPay's intent to the hub is read back from this activity's
     * shadow.
     */
    private Activity host;
    /** {code, sign, info} of each game callback */
    private final List<Object[]> results = new ArrayList<Object[]>();
    /**
     * Adds one array per call and never clears the list itself, so awaitResult's exactly-one check
     * counts every callback since the test began unless a test clears it first.
     */
    private final IPayResultCallback callback = (code, sign, info) -> results.add(new Object[] {code, sign, info});

    /**
     * Steps run in order: server reachable, permissions granted, SDKApi initialised, then a
     * session fetched and stored so that every pay test starts already logged in.
     */
    @Before
    public void setUp() throws Exception {
        TestUtil.waitForServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        SDKApi.init(host, SDKApi.PORTRAIT, "main");
        // a logged-in session: tester's token from the server, saved where the SDK keeps it
        SafePay safe = SafePay.getInstance();
        // The login query carries a SafePay-encrypted value and SafePay's getpw() result, each
        // URL-encoded; the reply's content object supplies the token fields and the uname used
        // below.
        JSONObject content = new JSONObject(get("/android/0/login_bd/0?bduss=" + enc(safe.encrypt("BDUSS:10001:tester"))
                + "&key=" + enc(safe.getpw()))).getJSONObject("content");
        Bundle token = new Bundle();
        // getString throws if any of the four keys is missing from the reply, which fails setUp
        // before any test body runs.
        for (String k : new String[] {"access_token", "expires_in", "session_key", "session_secret"}) {
            token.putString(k, content.getString(k));
        }
        Baidu baidu = new Baidu("", host);
        baidu.init(host);
        // The uid 10001 passed here is the same number as in the encrypted login value, so the
        // saved session and the server's user agree.
        baidu.accessTokenManager.storeToken(token, content.getString("uname"), 10001, null, host);
    }

    /**
     * Encodes as UTF-8 so that reserved characters in the encrypted values cannot split or end the
     * query string.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Reads the whole response body as UTF-8; try-with-resources closes the stream, and any
     * connection or HTTP error propagates and fails the test.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL(SERVER + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Activity startPay(String key) {
        return startPay(key, null);
    }

    /** SDKApi.startPay with a paramUrl signed with key; returns the started hub. */
    private Activity startPay(String key, String cpPrivateInfo) {
        // Parameters go in a fixed order, cpprivateinfo first when given; nanoTime makes each
        // exorderno unique across runs against the same server, and price 1 is the amount the SMS
        // test later finds in the sent text.
        PayRequest req = new PayRequest();
        if (cpPrivateInfo != null) {
            req.addParam("cpprivateinfo", cpPrivateInfo);
        }
        req.addParam("appid", "10086");
        req.addParam("waresid", 1);
        req.addParam("exorderno", "G" + System.nanoTime());
        req.addParam("price", 1);
        // Signing with a key other than test_app_key is how badlySignedOrderFails produces an
        // order whose sign the SDK rejects.
        SDKApi.startPay(host, req.genSignedUrlParamString(key), callback);
        // startPay only records an intent on the host; the hub exists only after setup() builds it
        // from that intent.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PayManagerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PayManagerActivity.class, next).setup().get();
    }

    /** The cashier's button of the pay mode named by the string resource. */
    private Button cashierButton(Activity hub, String modeName) {
        // The mode list fills asynchronously, so the lookup waits up to 10 s for at least one
        // child before scanning.
        ViewGroup list = hub.findViewById(Res.id(hub, "ebpay_pay_mode_list"));
        TestUtil.waitFor(() -> list.getChildCount() > 0, 10000);
        String name = Res.getString(hub, modeName);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = (Button) list.getChildAt(i);
            // A prefix match is used because a button's text begins with the mode's name and may
            // carry more after it; a child that is not a Button throws ClassCastException.
            if (b.getText().toString().startsWith(name)) {
                return b;
            }
        }
        // Failing here, rather than returning null, reports which mode name was missing.
        throw new AssertionError("no pay mode " + name);
    }

    /** The pay screen the hub started for a pay mode. */
    private NoCardPayActivity payScreen(Activity hub, int mode) {
        // Consumes the hub's next startActivityForResult; a missing extra reads as 0 and fails the
        // mode check (5 is phone card and 7 is SMS in these tests).
        Intent next = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(mode, next.getIntExtra("extra_pay_mode", 0));
        return Robolectric.buildActivity(NoCardPayActivity.class, next).setup().get();
    }

    /** Presses the pay button and returns the pay result screen it ends in. */
    private PayResultActivity pay(NoCardPayActivity screen) {
        // After the click the result screen is reached through resultIntent's polling, not through
        // the looper.
        screen.findViewById(Res.id(screen, "ebpay_pay_btn")).performClick();
        return Robolectric.buildActivity(PayResultActivity.class, resultIntent(screen)).setup().get();
    }

    /** Waits for the started PayResultActivity itself; older started intents (the pay screen's) are passed over. */
    private Intent resultIntent(Activity act) {
        // A one-element array lets the lambda keep the last intent it took; each poll consumes one
        // started intent, so earlier intents of other classes are discarded and polling goes on
        // for up to 10 s.
        Intent[] next = new Intent[1];
        TestUtil.waitFor(() -> (next[0] = shadowOf(act).getNextStartedActivity()) != null
                && PayResultActivity.class.getName().equals(next[0].getComponent().getClassName()), 10000);
        return next[0];
    }

    /** Runs the main looper with its clock (the result is polled every 2 s) until the game got a result. */
    private Object[] awaitResult() throws InterruptedException {
        // Each round advances the looper's clock 200 ms and sleeps 20 ms of real time so
        // background replies can post; ten rounds cover one 2 s poll, and the deadline is 20 s of
        // real time.
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // Exactly one callback is required, so a duplicate answer to the game fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * The first idle lets the click open the choice dialog; the second lets the item's handler
     * write the choice back into the chooser view.
     */
    private void pickItem(View chooser, int which) {
        chooser.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dlg).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The button is looked up by its resource name in the latest dialog, and idling afterwards
     * runs the click's posted work.
     */
    private void clickDialog(String button) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        dlg.findViewById(Res.id(dlg.getContext(), button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Phone card payment: item 1 of each chooser gives the unicom operator and a face value of 20,
     * a short card number is refused locally, and a valid one ends in PAY_HANDLING with a signed
     * info carrying result 0.
     */
    @Test
    public void phoneCardPayIsPendingUntilPaid() throws Exception {
        Activity hub = startPay("test_app_key");
        cashierButton(hub, "ebpay_pay_mode_pcard").performClick();
        NoCardPayActivity screen = payScreen(hub, 5);

        TextView operator = screen.findViewById(Res.id(screen, "ebpay_operator"));
        pickItem(operator, 1);
        assertEquals(Res.getString(screen, "ebpay_operator_unicom"), operator.getText().toString());
        TextView face = screen.findViewById(Res.id(screen, "ebpay_face_value"));
        pickItem(face, 1);
        assertEquals(screen.getString(Res.string(screen, "ebpay_face_value_format"), 20), face.getText().toString());

        EditText cardNo = screen.findViewById(Res.id(screen, "ebpay_card_no"));
        EditText cardPwd = screen.findViewById(Res.id(screen, "ebpay_card_pwd"));
        // A four-digit card number with a nineteen-digit password must be refused before any
        // request: a toast shows ebpay_error_card_no and no callback arrives.
        cardNo.setText("1234");
        cardPwd.setText("1234567890123456789");
        screen.findViewById(Res.id(screen, "ebpay_pay_btn")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Res.getString(screen, "ebpay_error_card_no"), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // Fifteen digits pass the card-number check, so this press reaches the server.
        cardNo.setText("123456789012345");
        pay(screen);
        Object[] r = awaitResult();
        assertEquals(SDKApi.PAY_HANDLING, r[0]);
        // The game can verify the answer with the same key that signed the order.
        assertTrue(PayRequest.isLegalSign((String) r[1], (String) r[2], "test_app_key"));
        assertTrue(((String) r[2]).contains("\"result\":0"));
        assertTrue(hub.isFinishing());
    }

    /**
     * SMS payment: a confirm dialog precedes the pay screen, the card number field is hidden, and
     * the text sent starts with PAY, the order number and the price 1.
     */
    @Test
    public void smsPaySendsTheServersTextAndSucceedsOncePaid() throws Exception {
        Activity hub = startPay("test_app_key");
        cashierButton(hub, "ebpay_pay_mode_sms").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // btn_sure accepts the dialog the SMS mode shows before the hub starts the pay screen.
        clickDialog("btn_sure");
        NoCardPayActivity screen = payScreen(hub, 7);
        assertEquals(View.GONE, screen.findViewById(Res.id(screen, "ebpay_card_no")).getVisibility());

        // The order number is read before paying, from the content PayUtil holds for the current
        // payment.
        String order = PayUtil.getInstance().getPayContent().order.order_no;
        PayResultActivity result = pay(screen);
        SmsManager sms = SmsManager.getDefault();
        String text = shadowOf(sms).getLastSentTextMessageParams().getText();
        assertTrue(text, text.startsWith("PAY " + order + " 1 "));

        // Earlier callbacks are dropped so awaitResult sees only the answer after the server marks
        // the order paid.
        results.clear();
        get("/stub/mark_paid?order_no=" + order);
        // The listener is set again before a fresh result screen is built from the same intent, so
        // its new query's answer reaches callback.
        SDKApi.m_iAppCallbackListener = callback;
        Robolectric.buildActivity(PayResultActivity.class, result.getIntent()).setup();
        Object[] r = awaitResult();
        assertEquals(SDKApi.PAY_SUCCESS, r[0]);
        assertTrue(PayRequest.isLegalSign((String) r[1], (String) r[2], "test_app_key"));
        assertTrue(((String) r[2]).contains("\"result\":1"));
    }

    /**
     * Balance payment opens no pay screen: the hub starts the result screen directly with
     * extra_pay_type 1, and the answer is PAY_HANDLING.
     */
    @Test
    public void balancePayEndsInThePendingResult() throws Exception {
        Activity hub = startPay("test_app_key");
        cashierButton(hub, "ebpay_pay_mode_surplus").performClick();
        Intent next = resultIntent(hub);
        assertEquals(1, next.getIntExtra("extra_pay_type", 0));
        Robolectric.buildActivity(PayResultActivity.class, next).setup();
        Object[] r = awaitResult();
        assertEquals(SDKApi.PAY_HANDLING, r[0]);
        assertTrue(PayRequest.isLegalSign((String) r[1], (String) r[2], "test_app_key"));
    }

    /**
     * The order is marked paid, the result screen is left with that answer queued, and the
     * callback is PAY_HANDLING; the late answer must then give no second callback and must not
     * finish the next payment's hub.
     */
    @Test
    public void resultScreenLeftWithItsQueryUnderWayGivesTheNextPaymentNothing() throws Exception {
        Activity hub = startPay("test_app_key");
        cashierButton(hub, "ebpay_pay_mode_surplus").performClick();
        Intent next = resultIntent(hub);
        get("/stub/mark_paid?order_no=" + PayUtil.getInstance().getPayContent().order.order_no);
        // only created, so the main looper does not run: the query's (paid) answer is queued, not yet handled,
        // when the person presses back
        PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, next).create().get();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s of real time until the main looper holds queued work, meaning the
        // query's answer has been posted but not handled.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        result.onBackPressed();
        assertEquals(SDKApi.PAY_HANDLING, results.get(0)[0]);

        Activity second = startPay("test_app_key");
        // Still one result: starting the second payment delivered nothing from the abandoned
        // query.
        assertEquals(1, results.size());
        cashierButton(second, "ebpay_pay_mode_surplus");
        // The second hub still shows the cashier and has not finished.
        assertFalse(second.isFinishing());
    }

    /**
     * Private info holding a space, ampersand, equals sign and plus must still yield a cashier
     * whose button count equals AnalyzeUtils.getPayModes().size().
     */
    @Test
    public void cashierOpensForPrivateInfoWithSpacesAndAmpersands() throws Exception {
        Activity hub = startPay("test_app_key", "gold 10&vip=1+x");
        cashierButton(hub, "ebpay_pay_mode_surplus");
        // the modes the cashier offers stay readable
        ViewGroup list = hub.findViewById(Res.id(hub, "ebpay_pay_mode_list"));
        assertEquals(list.getChildCount(), AnalyzeUtils.getPayModes().size());
    }

    @Test
    public void backInTheCashierCancels() throws Exception {
        Activity hub = startPay("test_app_key");
        cashierButton(hub, "ebpay_pay_mode_pcard");
        // Back in the hub asks for confirmation; dlg_sure confirms, and the game gets PAY_CANCEL.
        hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog("dlg_sure");
        assertEquals(SDKApi.PAY_CANCEL, awaitResult()[0]);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void badlySignedOrderFails() throws Exception {
        // The order is signed with a key other than test_app_key; the SDK shows a dialog with
        // dlg_sure, and confirming it gives PAY_FAIL and finishes the hub.
        Activity hub = startPay("not_the_key");
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(Res.id(hub, "dlg_sure")) != null, 10000);
        clickDialog("dlg_sure");
        assertEquals(SDKApi.PAY_FAIL, awaitResult()[0]);
        assertTrue(hub.isFinishing());
    }
}
