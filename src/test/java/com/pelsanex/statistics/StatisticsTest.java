/*
 * Checks the statistics reporters against a stub stats server. EventReporter and
 * BaiduEventReporter keep recorded events in the event_flag_35 preferences and flush them as one
 * batch to /useractive; StatSender, SDKApi.init and SDKApi.appExit post to /appstat;
 * PayProxy.finishPay posts to /transstat. The stub keeps every body it receives, read back through
 * /stub/received, and can hold or fail its answers via /stub/stats_hold and /stub/stats_down.
 * setUp clears the reporters' static instance fields by reflection so each test gets one bound to
 * the current application.
 */
package com.pelsanex.statistics;

import static com.pelsanex.testutil.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.android.pay.model.DirectPayContent;
import com.baidu.android.pay.util.PayUtil;
import com.pelsanex.mpay.ifmgr.SDKApi;
import com.pelsanex.plat.PayProxy;
import com.pelsanex.testutil.TestUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Base URL of the stub stats server; get() appends every path to it.
     */
    private static final String STATS = "http://stats.example:5182";

    private Application app;
    private SharedPreferences events;

    @Before
    public void setUp() throws Exception {
        TestUtil.waitForServer();
        app = RuntimeEnvironment.getApplication();
        // Holds one entry per recorded event, valued "id_detail", plus an event_send_times counter
        // once a send has happened.
        events = app.getSharedPreferences("event_flag_35", 0);
        // the reporters are process singletons holding the context of their first caller: start afresh per test
        for (Class<?> c : new Class<?>[] {EventReporter.class, BaiduEventReporter.class}) {
            // Each class must declare a static field named instance, or getDeclaredField throws
            // and setUp fails.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void recordedEventsGoAsOneBatchOnNextFlushAndAreCleared() throws Exception {
        EventReporter.initEnabled(app);
        EventReporter reporter = EventReporter.getInstance(app);
        String tag = "t" + System.nanoTime();
        reporter.recordEvent(2604, tag);
        Thread.sleep(3);
        reporter.recordEvent(2605, tag);
        // Two entries, one per recorded event, before any flush.
        assertEquals(2, events.getAll().size());

        // the next start of the SDK sends them, with the app-start statistic
        int starts = received("/appstat").length();
        SDKApi.init(Robolectric.buildActivity(Activity.class).setup().get(), SDKApi.PORTRAIT, "main");
        // Done when only the counter remains, at "1", and the app-start statistic has arrived.
        waitFor(() -> events.getAll().size() == 1 && "1".equals(events.getString("event_send_times", null))
                && received("/appstat").length() > starts, 10000);

        JSONObject batch = null;
        JSONArray got = received("/useractive");
        for (int i = 0; i < got.length(); i++) {
            if (got.getJSONObject(i).toString().contains(tag)) {
                // batch must still be null when a tagged body is found, so a second body carrying
                // the tag fails as "one batch".
                assertEquals("one batch", null, batch);
                batch = got.getJSONObject(i);
            }
        }
        assertEquals(4, batch.getInt("msgtype"));
        assertEquals(2, batch.getInt("eventnum"));
        JSONArray list = batch.getJSONArray("eventlist");
        int ids = 0;
        for (int i = 0; i < list.length(); i++) {
            assertEquals(tag, list.getJSONObject(i).getString("eventdetail"));
            ids += list.getJSONObject(i).getInt("eventid");
        }
        // The ids sum to 5209 only when the batch holds 2604 and 2605 once each.
        assertEquals(2604 + 2605, ids);
    }

    /**
     * The same in-flight rule is checked for both reporters, each with its own tag.
     */
    @Test
    public void eventRecordedWhileASendIsUnderWayStaysForTheNextFlush() throws Exception {
        EventReporter.initEnabled(app);
        EventReporter reporter = EventReporter.getInstance(app);
        BaiduEventReporter baidu = BaiduEventReporter.getInstance(app);
        String tag = "h" + System.nanoTime();
        recordWhileSending(tag + "a", reporter::recordEvent, reporter::flushEvents);
        recordWhileSending(tag + "b", baidu::recordEvent, baidu::flushEvents);
    }

    /** Records an event while the server holds the answer to the flush of an earlier one. */
    private void recordWhileSending(String tag, BiConsumer<Integer, String> record, Runnable flush) throws Exception {
        // Server answers are held so that 2605 is recorded after the flush's body was received but
        // before the send completes.
        record.accept(2604, tag);
        get("/stub/stats_hold?on=1");
        try {
            flush.run();
            waitFor(() -> received("/useractive").toString().contains(tag), 10000);
            record.accept(2605, tag);
        } finally {
            get("/stub/stats_hold?on=0");
        }
        // Clearing after the send must remove only what was sent: 2604 goes, 2605 stays.
        waitFor(() -> !events.getAll().containsValue("2604_" + tag), 10000);
        assertTrue(events.getAll().containsValue("2605_" + tag));
    }

    @Test
    public void failedSendsKeepEventsAndCountUntilMaxThenReportingStops() throws Exception {
        // With a maximum of 2, the two failed flushes below bring the stored count to the limit.
        app.getSharedPreferences("sdk_config", 0).edit().putString("max_event_send_times", "2").commit();
        EventReporter.initEnabled(app);
        EventReporter reporter = EventReporter.getInstance(app);
        String tag = "d" + System.nanoTime();
        reporter.recordEvent(2606, tag);
        get("/stub/stats_down?on=1");
        try {
            reporter.flushEvents();
            // Each failed send keeps the event and raises event_send_times by one.
            waitFor(() -> "1".equals(events.getString("event_send_times", null)), 10000);
            reporter.flushEvents();
            waitFor(() -> "2".equals(events.getString("event_send_times", null)), 10000);
        } finally {
            get("/stub/stats_down?on=0");
        }
        assertTrue(events.getAll().containsValue("2606_" + tag));

        // next start: the stored count has reached the maximum, so nothing is recorded or sent any more
        EventReporter.initEnabled(app);
        reporter.recordEvent(2607, "off");
        reporter.flushEvents();
        Thread.sleep(500);
        // Still two entries (event 2606 and the counter), so 2607 was never stored; the 500 ms
        // sleep gives any send time to happen.
        assertEquals(2, events.getAll().size());
        assertTrue(events.getAll().containsValue("2606_" + tag));
        assertFalse(received("/useractive").toString().contains(tag));
    }

    @Test
    public void appExitPostsTypeThreeWithTheRunTheStartOpened() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        int n = received("/appstat").length();
        // A start statistic, type "1", followed by appExit's type "3"; the two bodies must arrive
        // next to each other at n and n+1.
        new StatSender().sendAppStat("1", act, "10086", "");
        SDKApi.appExit(act, "10086");
        waitFor(() -> received("/appstat").length() >= n + 2, 10000);

        JSONArray got = received("/appstat");
        JSONObject start = got.getJSONObject(n);
        JSONObject exit = got.getJSONObject(n + 1);
        assertEquals("1", start.getString("type"));
        assertEquals("3", exit.getString("type"));
        // the server's answer to the start (appuseseq, begtime) goes with the exit
        assertTrue(exit.getString("appuseseq").length() > 0);
        // begtime of the exit equals optime of the start, and appuseseq is non-empty.
        assertEquals(start.getString("optime"), exit.getString("begtime"));
    }

    /**
     * A finished payment of total_amount "1.50" must post one transstat with the order number as
     * transid, PAY_SUCCESS as result and money 150.
     */
    @Test
    public void finishedPaymentPostsOneTransInfo() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        DirectPayContent content = new DirectPayContent();
        content.order = new DirectPayContent.Order();
        content.order.order_no = "T" + System.nanoTime();
        content.order.total_amount = "1.50";
        PayUtil.getInstance().setPayContent(content);
        // An empty listener gives finishPay a game callback to call.
        SDKApi.m_iAppCallbackListener = (code, sign, info) -> { };
        PayProxy.finishPay(act, SDKApi.PAY_SUCCESS, null, null);

        waitFor(() -> received("/transstat").toString().contains(content.order.order_no), 10000);
        JSONArray got = received("/transstat");
        // The last recorded transstat is taken as the one this payment posted.
        JSONObject trans = got.getJSONObject(got.length() - 1);
        assertEquals(content.order.order_no, trans.getString("transid"));
        assertEquals(String.valueOf(SDKApi.PAY_SUCCESS), trans.getString("result"));
        assertEquals(150, trans.getInt("money"));
    }

    /**
     * Wraps checked exceptions in RuntimeException so the method can be called inside waitFor
     * lambdas.
     */
    private static JSONArray received(String path) {
        try {
            return new JSONArray(get("/stub/received?path=" + path));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole response body as UTF-8; errors propagate and fail the test.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL(STATS + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
