/*
 * Plays one scripted session as a game would: init, login through the login screen, payment
 * through the cashier, the user centre, then exit, printing what each callback returns. Each
 * screen the SDK starts is taken from the starting activity's intent queue and built with
 * Robolectric, and await waits until the callback in progress has set answer.
 */
package com.pelsanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pay.res.Res;
import com.baidu.android.pay.ui.SampleLoginActivity;
import com.baidu.android.pay.ui.game.PayResultActivity;
import com.pelsanex.mpay.ifmgr.PayManagerActivity;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.mpay.tools.PayRequest;
import com.pelsanex.openid.AccountManager;
import com.pelsanex.testutil.TestUtil;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example host: a game's activity under Robolectric that calls the SDK as a game does, against the
 * stand-in servers, acts as the person on the SDK's screens and prints what the SDK's callbacks return.
 * Start it with: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    static final String APP_ID = "10086";
    static final String APP_KEY = "test_app_key";

    /**
     * Set by the login and payment callbacks; it is cleared before payment so await waits for the
     * new result and not the login one.
     */
    private String answer;

    /**
     * Each poll advances the main looper by 200 ms so posted callbacks run, for up to 30000 ms.
     */
    private void await() {
        TestUtil.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return answer != null;
        }, 30000);
    }

    /**
     * Takes the next intent started by from and builds the given activity with it; type is not
     * compared with the intent's target.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        System.out.println("[host] the SDK opened " + intent.getComponent().getShortClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        TestUtil.waitForServer();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        SDKApi.init(game, SDKApi.PORTRAIT, "main");
        SDKApi.setDuokuAppid(game, "dk" + APP_ID, "dk_app_key");
        System.out.println("[host] SDKApi.init and setDuokuAppid done");

        HashMap<String, String> p = new HashMap<String, String>();
        p.put("appid", APP_ID);
        // The same timestamp goes both into the signed map and into the call, so the signature
        // covers exactly the value sent.
        p.put("timestamp", String.valueOf(System.currentTimeMillis()));
        SDKApi.loginUIEx(game, APP_ID, p.get("timestamp"), AccountManager.getSignature(p, APP_KEY),
                (code, uname, uid, token, activetoken) -> answer = "loginUIEx -> " + code + " user=" + uname + " uid=" + uid,
                false, false);
        SampleLoginActivity login = next(game, SampleLoginActivity.class);
        ((EditText) login.findViewById(Res.id(login, "account"))).setText("tester");
        ((EditText) login.findViewById(Res.id(login, "pass"))).setText("secret1");
        login.findViewById(Res.id(login, "login")).performClick();
        await();
        System.out.println("[host] " + answer);

        PayRequest req = new PayRequest();
        req.addParam("appid", APP_ID);
        req.addParam("waresid", 1);
        req.addParam("exorderno", "EX" + System.currentTimeMillis());
        req.addParam("price", 1);
        answer = null;
        SDKApi.startPay(game, req.genSignedUrlParamString(APP_KEY), (code, sign, info) -> answer = "startPay -> "
                + code + " info=" + info + " legal sign=" + PayRequest.isLegalSign(sign, info, APP_KEY));
        PayManagerActivity hub = next(game, PayManagerActivity.class);
        ViewGroup modes = hub.findViewById(Res.id(hub, "ebpay_pay_mode_list"));
        // Pay modes are added in the background; the test waits for at least one button, prints
        // each, then picks the first.
        TestUtil.waitFor(() -> modes.getChildCount() > 0, 10000);
        for (int i = 0; i < modes.getChildCount(); i++) {
            System.out.println("[host] cashier offers: " + ((Button) modes.getChildAt(i)).getText());
        }
        ((Button) modes.getChildAt(0)).performClick();
        // Waits until the cashier starts its next screen, which is then built as
        // PayResultActivity.
        TestUtil.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null, 10000);
        next(hub, PayResultActivity.class);
        await();
        System.out.println("[host] " + answer);

        SDKApi.userCenter(game, () -> System.out.println("[host] user centre: logged out"));
        // userCenter shows a dialog; the latest one is read for its account text, then closed with
        // closeUserCenter.
        Dialog centre = ShadowDialog.getLatestDialog();
        System.out.println("[host] user centre shows: "
                + ((TextView) centre.findViewById(Res.id(game, "ebpay_uc_account"))).getText());
        SDKApi.closeUserCenter();

        SDKApi.appExit(game, APP_ID);
        System.out.println("[host] SDKApi.appExit done");
    }
}
