/*
 * Times the status polling: after the first request a second follows within 3.5 seconds, and a
 * refresh tap sends one well before the next timed poll.
 */
package com.quamedor.xspa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class PollingTest extends AppTestBase {

    @Test
    public void statusIsAskedEveryThreeSecondsAndOnRefresh() throws Exception {
        account("poll@spa.test", "pw", "4001");
        MainActivity main = logIn("poll@spa.test", "pw");
        startMqttService();
        waitUntil("the first status request", () -> sentTo("4001", 0).size() > 0);
        int first = sentTo("4001", 0).size();
        long start = System.currentTimeMillis();
        waitUntil("the next poll", () -> sentTo("4001", 0).size() > first);
        long polled = System.currentTimeMillis();
        // 3500 leaves half a second over the three-second period for the wait itself.
        assertTrue(polled - start < 3500);

        // the next poll is three seconds away: a request now is the refresh's
        int polls = sentTo("4001", 0).size();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitUntil("the refresh", () -> sentTo("4001", 0).size() > polls);
        // Under 2000, since just after a poll the next timed one is about three seconds off.
        assertTrue(System.currentTimeMillis() - polled < 2000);
    }
}
