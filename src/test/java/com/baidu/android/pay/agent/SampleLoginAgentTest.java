/*
 * Drives SampleLoginAgent's login calls against the server that TestUtil.waitForServer waits for,
 * and checks the messages the agent posts to its handler. setUp builds a main-looper Handler that
 * copies every message into a list and gives it to the agent. waitFor polls that list for up to
 * 15000 ms for a given what, then returns the first match found by find. The tests cover a token
 * login, a later session check of a returned token, a wrong password, password recovery by
 * account, and an unreachable server.
 */
package com.baidu.android.pay.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.android.pay.network.BaseRequest;
import com.baidu.android.pay.ui.SampleLoginActivity;
import com.pelsanex.testutil.TestUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login requests through CacheManager to the server stand-in, read back as the screen's handler messages. */
@RunWith(RobolectricTestRunner.class)
public class SampleLoginAgentTest {

    private final List<Message> messages = new ArrayList<Message>();

    private SampleLoginAgent agent;

    @Before
    public void setUp() {
        TestUtil.waitForServer();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        agent = new SampleLoginAgent(RuntimeEnvironment.getApplication(), 0, handler);
    }

    private Message waitFor(final int what) {
        TestUtil.waitFor(() -> find(what) != null, 15000);
        return find(what);
    }

    /**
     * Returns the first match only, so tests clear the list before waiting again for a what they
     * already received.
     */
    private Message find(int what) {
        for (Message m : messages) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void baiduLoginArrivesAsTokenBundle() {
        agent.loginSucced("BDUSS:10001:tester");

        Bundle data = waitFor(SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS).getData();
        assertEquals("tester", data.getString("uname"));
        assertEquals("10001", data.getString("uid"));
        assertTrue(data.getString("access_token").length() > 0);
        assertTrue(Long.parseLong(data.getString("expires_in")) > 0);
        // The login must also have posted a message with what 3.
        assertNotNull(find(3));
    }

    @Test
    public void duokuTokenOfALoginIsRecognisedLater() {
        agent.loginDK("dkuser", "dkpass1");
        String token = waitFor(SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS).getData().getString("duoku_token");
        assertNotNull(token);
        // Cleared so the next waitFor cannot match the first login's success message.
        messages.clear();

        // The token from the first login is passed back unchanged, and the answer must echo it.
        agent.checkDKSession(2, token);

        Bundle data = waitFor(SampleLoginActivity.MSG_ACCESS_TOKEN_SUCESS).getData();
        assertEquals("dkuser", data.getString("uname"));
        assertEquals("20001", data.getString("os_uid"));
        assertEquals(token, data.getString("duoku_token"));
        assertEquals("1", data.getString("check_duoku_token"));
    }

    @Test
    public void serverErrorArrivesWithItsCodeAndMessage() {
        // A single failed login must post both the raw failure bundle and the mapped
        // ERROR_CODE_PASS message.
        agent.loginDK("dkuser", "not-the-password");

        Bundle data = waitFor(SampleLoginActivity.MSG_ACCESS_TOKEN_FAIL).getData();
        assertEquals(2428, data.getInt("error_code"));
        assertEquals("wrong password", data.getString("error_message"));
        // BaseRequest maps the password error for the screen as well
        Message mapped = waitFor(BaseRequest.ERROR_CODE_PASS);
        assertEquals(40995, mapped.arg1);
        assertEquals(2428, mapped.arg2);
    }

    @Test
    public void findPasswordAnswersByAccount() {
        // A known account answers with a find_pass_status; an unknown one answers with error code
        // 1001.
        agent.findDKPass("dknophone");
        assertEquals("110", waitFor(SampleLoginActivity.MSG_FIND_PASSWORD).getData().getString("find_pass_status"));
        messages.clear();

        agent.findDKPass("nobody-here");
        assertEquals(1001, waitFor(SampleLoginActivity.MSG_FIND_PASSWORD).getData().getInt("error_code"));
    }

    @Test
    public void serverDownArrivesAsNetworkError() {
        // The old value is saved so that finally can restore it, or clear it if it was unset,
        // leaving other tests on the original server.
        String base = System.getProperty("pelsanex.server");
        // Port 1 on localhost is used as an address where the connection fails.
        System.setProperty("pelsanex.server", "http://127.0.0.1:1");
        try {
            agent.loginSucced("BDUSS:10001:tester");

            // Both the network error and the token failure must come from this one call.
            assertEquals(40994, waitFor(BaseRequest.ERROR_CODE_NETORK).arg1);
            assertEquals(-8, waitFor(SampleLoginActivity.MSG_ACCESS_TOKEN_FAIL).getData().getInt("error_code"));
        } finally {
            if (base == null) {
                System.clearProperty("pelsanex.server");
            } else {
                System.setProperty("pelsanex.server", base);
            }
        }
    }
}
