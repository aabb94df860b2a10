/*
 * Tests event upload end to end against the stub backend. Events logged in the foreground are
 * stored and sent when the activity pauses, and server config can block events, sample them out or
 * cap their property keys. A failed upload keeps its events stored for the next attempt, and a
 * large backlog is sent without waiting for the background. Most tests go through
 * startWithListener, which starts the backend, inits the SDK, records each finished request as
 * "url status body" and waits for the first start_session. Assertions read what the backend
 * received through the SdkTestSupport query helpers.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.event.SendEventsCallback;
import com.igaworks.adbrix.internal.http.HttpResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Synchronized because the listener adds to it from SDK threads; JUnit creates a new test
     * instance per test, so the list starts empty each time.
     */
    private final List<String> finishedRequests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        resetSdk();
    }

    @After
    public void tearDown() {
        stopBackend();
    }

    private ActivityController<Activity> startWithListener(String config) throws Exception {
        // A null config keeps the backend's default init answer; otherwise the JSON is written to
        // a temp file whose path the backend reads.
        startBackend(config == null ? null : configFile(config));
        initAndWait(null);
        Adbrix.getInstance().setNetworkRequestListener(new NetworkRequestListener() {
            @Override
            public void onRequestFinished(String url, int statusCode, String body) {
                finishedRequests.add(url + " " + statusCode + " " + body);
            }
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Returning only after start_session has arrived means the session's first upload is done
        // before the test logs anything.
        await("start_session", 10000, () -> countEvents("start_session") == 1);
        return activity;
    }

    @Test
    public void loggedEventsAreUploadedWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<Activity> activity = startWithListener(null);
        Adbrix.getInstance().logEvent("purchase", new JSONObject().put("item", "sword").put("price", 10).put("vip", true));
        Adbrix.getInstance().logEvent("abx:login");
        // The empty name is logged to show it is ignored; the total of four received events below
        // is what proves it.
        Adbrix.getInstance().logEvent("");
        drainWorker();
        // Still in the foreground, so nothing has been sent yet.
        assertEquals(0, countEvents("purchase"));

        // Pausing the activity moves the app to the background, which triggers the upload.
        activity.pause();
        await("purchase", 10000, () -> countEvents("purchase") == 1 && countEvents("login") == 1);
        JSONObject purchase = lastEvent("purchase");
        assertEquals("custom", purchase.getString("group"));
        assertEquals("app-key", purchase.getString("appkey"));
        JSONObject param = purchase.getJSONObject("param");
        // Parameter values arrive as "type:value" strings; the int 10 is sent with type long.
        assertEquals("string:sword", param.getString("item"));
        assertEquals("long:10", param.getString("price"));
        assertEquals("boolean:true", param.getString("vip"));
        assertTrue(param.getString("abx:event_order_no").startsWith("long:"));
        JSONObject login = lastEvent("login");
        // "abx:login" is received with group abx and name login, so the text before the colon
        // picks the group.
        assertEquals("abx", login.getString("group"));
        assertEquals("boolean:false", login.getJSONObject("param").getString("abx:is_user_id_changed"));
        // start_session, daily_first_open, purchase and login: the empty name recorded nothing
        assertEquals(4, receivedEvents().length());
        // The listener saw the /events request answered with status 200.
        assertTrue(finishedRequests.toString(), finishedRequests.toString().contains(System.getProperty("adbrix.server.url") + "/events 200"));
    }

    @Test
    public void blockedSampledAndOverLimitPropertiesAreDropped() throws Exception {
        // Five property keys at most, custom:blocked blocked, and a sampling probability of 0 for
        // custom:sampled; names without a prefix are matched under the custom group.
        ActivityController<Activity> activity = startWithListener("{\"max_property_keys\": 5, \"blocked_events\": [\"custom:blocked\"],"
                + " \"event_sampling\": {\"type\": 0, \"eventProbabilities\": {\"custom:sampled\": 0}}}");
        Adbrix.getInstance().logEvent("blocked");
        Adbrix.getInstance().logEvent("sampled");
        Adbrix.getInstance().logEvent("kept", new JSONObject().put("bad key", "x").put("a", 1).put("b", 2).put("c", 3));
        activity.pause();
        await("kept", 10000, () -> countEvents("kept") == 1);
        // Summing the two counts checks that both events were dropped.
        assertEquals(0, countEvents("blocked") + countEvents("sampled"));
        JSONObject param = lastEvent("kept").getJSONObject("param");
        // the order numbers, the rejected key, "a" and "b" use up the five keys
        assertFalse(param.has("bad key"));
        // Integer values arrive with type long.
        assertEquals("long:1", param.getString("a"));
        assertEquals("long:2", param.getString("b"));
        // No key slots are left for "c" once the cap of five is reached.
        assertFalse(param.has("c"));
    }

    @Test
    public void loginIsExemptFromSampling() throws Exception {
        // abx:login has probability 0 here, yet the test expects it to arrive.
        ActivityController<Activity> activity = startWithListener("{\"event_sampling\": {\"type\": 0,"
                + " \"eventProbabilities\": {\"custom:sampled_out\": 0, \"abx:login\": 0, \"custom:kept\": 100}}}");
        Adbrix.getInstance().logEvent("sampled_out");
        Adbrix.getInstance().logEvent("kept");
        Adbrix.getInstance().logEvent("abx:login", new JSONObject().put("abx:user_id", "u-1"));
        activity.pause();
        await("kept", 10000, () -> countEvents("kept") == 1 && countEvents("login") == 1);
        assertEquals(0, countEvents("sampled_out"));
    }

    @Test
    public void eventsQueuedDuringAnUploadGoWithTheNextOneThoughNoRowIsStored() throws Exception {
        ActivityController<Activity> activity = startWithListener(null);
        drainWorker();
        // Zero rows right after startup: the waiting event is held in memory, not in the database.
        assertEquals(0, storedRows());
        activity.pause();
        await("daily_first_open", 10000, () -> countEvents("daily_first_open") == 1);
        // No recorded response contains "received":0, so no upload reached the backend carrying
        // zero events.
        assertFalse(finishedRequests.toString(), finishedRequests.toString().contains("\"received\":0"));
    }

    @Test
    public void moreThanThirtyStoredEventsAreSentInTheForeground() throws Exception {
        startWithListener(null);
        // Thirty stored events are not sent; the thirty-first makes the SDK send all 31 while the
        // activity is still in the foreground.
        for (int i = 0; i < 30; i++) Adbrix.getInstance().logEvent("batched");
        drainWorker();
        assertEquals(0, countEvents("batched"));
        Adbrix.getInstance().logEvent("batched");
        await("batch", 10000, () -> countEvents("batched") == 31);
    }

    @Test
    public void eventsOfAFailedUploadStayStoredAndGoWithTheNextOne() throws Exception {
        ActivityController<Activity> activity = startWithListener(null);
        Adbrix.getInstance().logEvent("offline");
        drainWorker();
        // The port is kept so the backend can restart at the same address that the SDK's URL
        // property still names.
        int port = backend.getAddress().getPort();
        stopBackend();
        activity.pause();
        // -1 is the status the listener reports for an upload that failed after its retries; the
        // longer timeout leaves room for those retries.
        await("failed upload", 15000, () -> finishedRequests.toString().contains(System.getProperty("adbrix.server.url") + "/events -1"));
        drainWorker();
        // the failed batch: the event and the daily_first_open that waited in memory during the first upload
        assertEquals(2, storedRows());

        // Restarting on the old port lets the stored events go out with the next upload.
        startBackend(port, null);
        activity.resume().pause();
        await("offline", 10000, () -> countEvents("offline") == 1 && countEvents("daily_first_open") == 1);
    }

    @Test
    public void aFailedUploadStoresEachPendingBatchOnce() throws Exception {
        startWithListener(null);
        drainWorker();
        // The handler is reached by reflection so SendEventsCallback can be driven with a 500
        // response without any network.
        EventHandler handler = (EventHandler) sdkField("eventHandler");
        final JSONObject body = new JSONObject().put("evts", new JSONArray().put(new JSONObject().put("event_name", "sent").put("log_id", "l1")));
        Request request = new Request() {
            @Override
            public String getPath() {
                return "events";
            }
        };
        request.getBody().json = body;
        // The pending queue is cleared so that it holds only the two known events.
        handler.pendingQueue.clear();
        handler.pendingQueue.add(new JSONArray()
                .put(new JSONObject().put("event_name", "pending").put("log_id", "l2"))
                .put(new JSONObject().put("event_name", "pending").put("log_id", "l3")));
        int before = storedRows();
        new SendEventsCallback(handler, 1, 100).onResponse(request, new HttpResponse(500, null, "", null));
        // One sent event plus two pending events make three new rows, and the emptied queue shows
        // each batch was stored once.
        assertEquals(before + 3, storedRows());
        assertTrue(handler.pendingQueue.isEmpty());
    }
}
