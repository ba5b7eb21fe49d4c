/*
 * Tests the credit-card binding screen in pay mode 4 against the HTTP server at SERVER. setUp logs
 * in through the server to get an access token, fetches the cashier content for a fresh order, and
 * adds the holder's name and ID. It stores that content in PayUtil before building
 * BindCreditAcitvity, so the screen opens with those fields filled. Tests type into fields by
 * resource name, ask for an SMS code and read it back from the server's /stub/last_sms endpoint,
 * then check validation toasts, when the pay button is enabled, the result screen started and the
 * callback code.
 */
package com.baidu.android.pay.ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pay.SafePay;
import com.baidu.android.pay.model.DirectPayContent;
import com.baidu.android.pay.model.NoBankPayResponse;
import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.SupportedCreditsActivity;
import com.baidu.android.pay.util.CheckUtils;
import com.baidu.android.pay.util.JsonUtil;
import com.baidu.android.pay.util.PayUtil;
import com.pelsanex.mpay.ifmgr.IPayResultCallback;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.mpay.tools.PayRequest;
import com.pelsanex.plat.MyApplication;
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
import org.robolectric.shadows.ShadowToast;

/** Credit card binding and payment from the cashier's order, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindCreditTest {

    /**
     * Base URL for every request; the pelsanex.server system property overrides the local default.
     */
    private static final String SERVER = System.getProperty("pelsanex.server", "http://127.0.0.1:18431");
    /**
     * Both values pass CheckUtils, as checkRules shows, so they do not trip the screen's
     * validation.
     */
    private static final String CARD = "6225880012345675";
    private static final String ID = "11010519491231002X";

    /**
     * Rebuilt in every setUp, so each test starts on a new screen for a new order.
     */
    private BindCreditAcitvity act;
    /**
     * A new phone number for each setUp, so /stub/last_sms returns the code sent by this test.
     */
    private String phone;

    @Before
    public void setUp() throws Exception {
        TestUtil.waitForServer();
        SafePay safe = SafePay.getInstance();
        // The bduss value is encrypted with SafePay and URL-encoded alongside SafePay's key; the
        // token is read from content.access_token in the answer.
        JSONObject login = get("/android/0/login_bd/0?bduss=" + enc(safe.encrypt("BDUSS:10001:tester"))
                + "&key=" + enc(safe.getpw()));
        String token = login.getJSONObject("content").getString("access_token");
        // The token goes into the MyApplication singleton before the screen is built.
        MyApplication.getInstance().mAccessToken = token;
        // the cashier data of a game order, set as the cashier sets it before it opens the screen
        PayRequest req = new PayRequest();
        req.addParam("appid", "10086");
        req.addParam("waresid", 1);
        // nanoTime gives each run a different order number.
        req.addParam("exorderno", "BC" + System.nanoTime());
        req.addParam("price", 1);
        req.addParam("quantity", 1);
        // genSignedUrlParamString signs the order parameters with the app key, and the token is
        // appended after the signed part.
        JSONObject direct = get("/api/0/pay/0/android_direct/0?" + req.genSignedUrlParamString("test_app_key")
                + "&access_token=" + token);
        DirectPayContent content = JsonUtil.fromJson(direct.getJSONObject("content").toString(),
                DirectPayContent.class);
        // The holder's identity is set on the fetched content; these are the values
        // bindsTheCardAndPaysIntoTheGamesCallback expects in ebpay_true_name_id and id_card.
        content.user.true_name = "Zhang San";
        content.user.certificate_type = 1;
        content.user.certificate_code = ID;
        PayUtil.getInstance().setPayContent(content);
        // "138" plus the last eight digits of nanoTime, zero-padded: for nanoTime 123456789012 the
        // remainder is 56789012, giving "13856789012", an 11-digit number of the form
        // isMobileAvailable accepts.
        phone = String.format("138%08d", System.nanoTime() % 100000000L);
        // Pay mode 4 comes back as extra_pay_type 4 on the result intent.
        act = Robolectric.buildActivity(BindCreditAcitvity.class, new Intent().putExtra("extra_pay_mode", 4))
                .setup().get();
    }

    @Test
    public void bindsTheCardAndPaysIntoTheGamesCallback() throws Exception {
        assertEquals("Zhang San", text("ebpay_true_name_id"));
        assertEquals(ID, text("id_card"));
        field("ebpay_card_no_id").setText(CARD);
        // The field shows the card number in groups of four digits.
        assertEquals("6225 8800 1234 5675", text("ebpay_card_no_id"));
        fill("1230", "123");
        field("ebpay_message_vcode_id").setText(requestSmsCode());
        TextView pay = (TextView) view("ebpay_pay_btn");
        // Every field is valid, but paying stays disabled until the protocol box is checked.
        assertFalse(pay.isEnabled());
        ((CheckBox) view("ebpay_protocol")).setChecked(true);
        assertTrue(pay.isEnabled());

        pay.performClick();
        // Payment runs in the background, so the test waits for the next activity without
        // consuming it, then takes it.
        TestUtil.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("extra_pay_type", -1));
        NoBankPayResponse result = (NoBankPayResponse) next.getSerializableExtra("extra_pay_result");
        assertFalse(result.content.token.isEmpty());
        assertTrue(act.isFinishing());

        // the order stays unpaid: the result screen tells the game the payment is pending
        final List<Integer> codes = new ArrayList<Integer>();
        // The static callback is replaced so that PayResultActivity reports its result into codes.
        SDKApi.m_iAppCallbackListener = new IPayResultCallback() {
            @Override
            public void onPayResult(int resultCode, String signValue, String resultInfo) {
                codes.add(resultCode);
            }
        };
        Robolectric.buildActivity(PayResultActivity.class, next).setup();
        // Each poll advances the main looper by 500 ms so delayed work in PayResultActivity runs;
        // the first code reported must be PAY_HANDLING.
        TestUtil.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !codes.isEmpty();
        }, 30000);
        assertEquals(Integer.valueOf(SDKApi.PAY_HANDLING), codes.get(0));
    }

    @Test
    public void wrongCardCvv2IdOrSmsCodeAreRefused() throws Exception {
        // Twelve digits fail isBandCardAvailable, and the empty expiry keeps the button disabled
        // although every other field is filled.
        field("ebpay_card_no_id").setText("622588001234");
        fill("", "123");
        ((CheckBox) view("ebpay_protocol")).setChecked(true);
        field("ebpay_message_vcode_id").setText("123456");
        assertFalse(view("ebpay_pay_btn").isEnabled());
        // the expiry date filled last enables the button too
        field("valid_data").setText("1230");
        assertTrue(view("ebpay_pay_btn").isEnabled());
        view("ebpay_pay_btn").performClick();
        // Card length is the check that fails here, so its message is the toast shown.
        assertEquals(string("ebpay_error_card_len"), ShadowToast.getTextOfLatestToast());

        field("ebpay_card_no_id").setText(CARD);
        field("ebpay_cvv2_id").setText("12");
        view("ebpay_pay_btn").performClick();
        assertEquals(string("ebpay_error_cvv"), ShadowToast.getTextOfLatestToast());

        field("ebpay_cvv2_id").setText("123");
        // Differs from ID only in its last character, which fails the check digit (see
        // checkRules).
        field("id_card").setText("110105194912310021");
        view("ebpay_pay_btn").performClick();
        assertEquals(string("ebpay_error_id"), ShadowToast.getTextOfLatestToast());

        // a code other than the one sent: the server refuses it and the code field is cleared
        field("id_card").setText(ID);
        String code = requestSmsCode();
        // Sent code plus one, wrapped to six digits, can never equal the sent code: "999999"
        // becomes 1000000 % 1000000 = 0, shown as "000000".
        field("ebpay_message_vcode_id").setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        assertTrue(view("ebpay_pay_btn").isEnabled());
        view("ebpay_pay_btn").performClick();
        // A refused code clears the code field, so the test waits for it to empty; with the code
        // gone the button is disabled again and no activity starts.
        TestUtil.waitFor(() -> text("ebpay_message_vcode_id").isEmpty(), 15000);
        assertEquals("wrong SMS code", ShadowToast.getTextOfLatestToast());
        assertFalse(view("ebpay_pay_btn").isEnabled());
        assertTrue(shadowOf(act).peekNextStartedActivity() == null);
    }

    @Test
    public void supportedBanksAreListedFromTheServer() {
        // show_all_credit starts SupportedCreditsActivity; the bank list fills in the background,
        // so the test waits for a non-empty adapter.
        view("show_all_credit").performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        Activity banks = Robolectric.buildActivity(SupportedCreditsActivity.class, next).setup().get();
        ListView list = banks.findViewById(Res.id(banks, "ebpay_credit_list"));
        TestUtil.waitFor(() -> list.getAdapter().getCount() > 0, 15000);
        assertEquals("China Merchants Bank", list.getAdapter().getItem(0));
    }

    @Test
    public void checkRules() {
        // setUp still runs before this test, so it too needs the server, even though it calls only
        // CheckUtils.
        assertTrue(CheckUtils.isIDcardAvailable(ID));
        assertTrue(CheckUtils.isIDcardAvailable("11010519491231002x"));
        assertFalse(CheckUtils.isIDcardAvailable("110105194912310021")); // check digit
        assertTrue(CheckUtils.isIDcardAvailable("310101198802290013")); // 29 Feb of a leap year
        assertFalse(CheckUtils.isIDcardAvailable("310101198702290010")); // no 29 Feb in 1987
        assertTrue(CheckUtils.isIDcardAvailable("110105491231002")); // old 15-digit form
        assertFalse(CheckUtils.isIDcardAvailable("110105491331002")); // month 13
        assertFalse(CheckUtils.isIDcardAvailable("1101054912310021"));
        assertTrue(CheckUtils.isBandCardEndAvailable("007"));
        assertFalse(CheckUtils.isBandCardEndAvailable("12"));
        assertFalse(CheckUtils.isBandCardEndAvailable("1234"));
        assertTrue(CheckUtils.isMobileAvailable("13812345678"));
        assertFalse(CheckUtils.isMobileAvailable("12812345678"));
        assertFalse(CheckUtils.isMobileAvailable("1381234567"));
        assertTrue(CheckUtils.isBandCardAvailable(CARD));
        assertFalse(CheckUtils.isBandCardAvailable("622588001234"));
    }

    /** Fills expiry, CVV2 and phone (card number, name and ID are set apart). */
    private void fill(String expiry, String cvv2) {
        // Phone comes from setUp; the card number is left as it is.
        field("valid_data").setText(expiry);
        field("ebpay_cvv2_id").setText(cvv2);
        field("ebpay_mobile_phone_id").setText(phone);
    }

    /** Taps "get code": the button waits out its countdown, and the server sends a code to the phone. */
    private String requestSmsCode() throws Exception {
        TextView getCode = (TextView) view("ebpay_get_vcode_id");
        getCode.performClick();
        // The button is disabled right after the click while its countdown runs.
        assertFalse(getCode.isEnabled());
        final String[] code = new String[1];
        // A lambda cannot assign a local variable, so the code is kept in a one-element array; the
        // poll ends when lastSms returns a code.
        TestUtil.waitFor(() -> (code[0] = lastSms()) != null, 15000);
        return code[0];
    }

    private String lastSms() {
        try {
            JSONObject answer = get("/stub/last_sms?phone=" + phone);
            // ret other than 0 means no code yet, and null keeps waitFor polling; checked
            // exceptions are wrapped because the lambda cannot throw them.
            return answer.getInt("ret") == 0 ? answer.getJSONObject("content").getString("code") : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject get(String path) throws Exception {
        // Reads the whole body as UTF-8 and parses it as one JSON object; try-with-resources
        // closes the stream even if parsing fails.
        try (InputStream in = new URL(SERVER + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) throws Exception {
        // The encrypted value and key go into a query string, so characters such as '+', '/' and
        // '=' must be escaped.
        return URLEncoder.encode(s, "UTF-8");
    }

    private android.view.View view(String id) {
        return act.findViewById(Res.id(act, id));
    }

    private EditText field(String id) {
        return (EditText) view(id);
    }

    private String text(String id) {
        return field(id).getText().toString();
    }

    private String string(String name) {
        // Resource text looked up by name, so toast checks follow the current strings.
        return Res.getString(act, name);
    }
}
