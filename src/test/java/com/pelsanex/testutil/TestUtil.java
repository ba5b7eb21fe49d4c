/*
 * Polls until asynchronous work is done: waitFor drains the paused main looper and then checks a
 * caller's condition, while waitForServer retries a local TCP connection until a server accepts
 * it. Both fail the test through JUnit's fail once their deadline has passed.
 */
package com.pelsanex.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Waits in Robolectric's paused main looper for work done on real background threads. */
public final class TestUtil {

    private TestUtil() {
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The looper is idled before every check so that callbacks posted by background threads
        // run here. The condition is checked once more after the deadline before fail, so even
        // millis 0 gets one check.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + millis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The stand-in servers start with the Maven run; wait until the api port answers. */
    public static void waitForServer() {
        String base = System.getProperty("pelsanex.server", "http://127.0.0.1:18431");
        // The port is the text after the last colon, so the base must end in ":port" with no path;
        // the default gives 18431.
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    fail("stub server not up on " + base);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
        }
    }
}
