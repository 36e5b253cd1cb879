package com.quamedor.xspa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import org.junit.Test;

public class PollingTest extends AppTestBase {

    private static int statusRequests(String deviceId) {
        int count = 0;
        for (JsonObject command : commands) {
            count += deviceId.equals(command.get("deviceId").getAsString()) && command.get("type").getAsInt() == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void statusIsAskedEveryThreeSecondsAndOnRefresh() throws Exception {
        account("poll@spa.test", "pw", "4001");
        MainActivity main = logIn("poll@spa.test", "pw");
        startMqttService();
        waitUntil("the first status request", () -> statusRequests("4001") > 0);
        int first = statusRequests("4001");
        long start = System.currentTimeMillis();
        waitUntil("the next poll", () -> statusRequests("4001") > first);
        long polled = System.currentTimeMillis();
        assertTrue(polled - start < 3500);

        // the next poll is three seconds away: a request now is the refresh's
        int polls = statusRequests("4001");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitUntil("the refresh", () -> statusRequests("4001") > polls);
        assertTrue(System.currentTimeMillis() - polled < 2000);
    }
}
