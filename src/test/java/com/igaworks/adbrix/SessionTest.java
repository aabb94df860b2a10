/*
 * Tests session tracking through Robolectric activities: start_session with the open types
 * first_open, basic_open and deeplink_open, end_session on timeout or at the next cold start, and
 * deep-link parameters with their de-duplication. Each test starts from a reset SDK with init
 * complete. sessionWith runs one whole session: activity setup, pause and stop, then
 * runSessionTimeout ends it, with drainWorker between steps so each lifecycle call is handled
 * before the next. newProcess clears only the in-memory session flag, as a new process would.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.util.DateUtils;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void setUp() throws Exception {
        resetSdk();
        startBackend(null);
        initAndWait(null);
    }

    @After
    public void tearDown() {
        stopBackend();
    }

    private static Intent deepLink(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static String openType(JSONObject event) throws Exception {
        // Parameter values arrive as typed strings, such as "string:first_open".
        return event.getJSONObject("param").getString("abx:open_type");
    }

    /** Opens an activity, lets its session start, then pauses it and lets the session time out. */
    private static void sessionWith(Intent intent) throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class, intent).setup();
        drainWorker();
        activity.pause().stop();
        drainWorker();
        runSessionTimeout();
        drainWorker();
    }

    @Test
    public void activitiesStartAndEndSessionsAndReportDeepLinks() throws Exception {
        sessionWith(null);
        await("first_open", 10000, () -> countEvents("start_session") == 1);
        // The first session after init opens as first_open.
        assertEquals("string:first_open", openType(lastEvent("start_session")));

        // a later cold start sends basic_open, with the previous session's end_session and the day's
        // daily_first_open
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        await("basic_open", 10000, () -> countEvents("start_session") == 2 && countEvents("end_session") == 1);
        assertEquals("string:basic_open", openType(lastEvent("start_session")));
        // runSessionTimeout put the session start more than 61 s before, so the reported length is
        // at least 60000 ms.
        assertTrue(lastEvent("end_session").getLong("session_length") >= 60000L);

        // a deep link while the session runs: its fragment marker is escaped as itself
        Robolectric.buildActivity(Activity.class, deepLink("myapp://promo?abx_tid=t1&abx_tracker_id=tr1#top")).setup();
        await("deeplink_open", 10000, () -> countEvents("deeplink_open") == 1);
        JSONObject param = lastEvent("deeplink_open").getJSONObject("param");
        // In the payload the # is sent as %23, while abx_tracker_id keeps the fragment as part of
        // its value.
        assertEquals("string:myapp://promo?abx_tid=t1&abx_tracker_id=tr1%23top", param.getString("abx:deeplink_payload"));
        assertEquals("string:t1", param.getString("abx:deeplink_adkey"));
        assertEquals("string:tr1#top", param.getString("abx:abx_tracker_id"));
        // Several sessions on the same day give a single daily_first_open.
        assertEquals(1, countEvents("daily_first_open"));
    }

    /** What a new process loses: the session it kept in memory. */
    private static void newProcess() throws Exception {
        // Only the flag is cleared; the stored preferences stay, as they would across processes.
        java.lang.reflect.Field started = SessionManager.class.getDeclaredField("isSessionStarted");
        started.setAccessible(true);
        started.setBoolean(sdkField("sessionManager"), false);
    }

    @Test
    public void eachSessionKilledWithoutATimeoutIsEndedByTheNextColdStart() throws Exception {
        // Three cold starts with no timeout between them: the second and third each end the
        // session before, which gives two end_session events.
        for (int process = 0; process < 3; process++) {
            newProcess();
            Robolectric.buildActivity(Activity.class).setup();
            drainWorker();
        }
        await("two end_session", 10000, () -> countEvents("end_session") == 2);
    }

    @Test
    public void aPauseAfterAResumeReplacesTheEarlierTimeout() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        drainWorker();
        activity.pause();
        drainWorker();
        // The pause time under key 25 is read after the first pause; the 5 ms sleep makes the
        // second pause record a later time.
        long firstPause = PreferenceStore.preferences.getLong(ConfigKeys.getKey(25), 0L);
        Thread.sleep(5);
        activity.resume();
        drainWorker();
        activity.pause();
        drainWorker();
        // The timeout for the outdated first pause runs before the one for the latest; only one
        // end_session may result.
        runSessionTimeout(firstPause);
        runSessionTimeout();
        drainWorker();
        long lastPause = PreferenceStore.preferences.getLong(ConfigKeys.getKey(25), 0L);
        Robolectric.buildActivity(Activity.class).setup();
        await("basic_open", 10000, () -> countEvents("start_session") == 2);
        assertEquals(1, countEvents("end_session"));
        // Matching the exact formatted string shows end_session is dated at the last pause, not
        // the first.
        assertEquals(DateUtils.getDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(lastPause)),
                lastEvent("end_session").getString("event_datetime"));
    }

    @Test
    public void coldStartOpenTypeFollowsTheDeepLinkAndIgnoresAReportedOne() throws Exception {
        sessionWith(null);
        sessionWith(deepLink("myapp://promo?abx_tid=t2"));
        // the same abx_tid again, on a cold start and within a session, is not reported again
        sessionWith(deepLink("myapp://promo?abx_tid=t2"));
        ActivityController<Activity> running = Robolectric.buildActivity(Activity.class).setup();
        // The same abx_tid while a session runs is ignored as well.
        Robolectric.buildActivity(Activity.class, deepLink("myapp://promo?abx_tid=t2")).setup();
        // a link the legacy app link already reported is ignored too
        Robolectric.buildActivity(Activity.class, deepLink("myapp://promo?abx_tid=t3&is_used_abx_applink=true")).setup();
        drainWorker();
        running.pause();
        drainWorker();
        // A cold start after the pause starts the fourth session.
        Robolectric.buildActivity(Activity.class).setup();

        await("four sessions", 10000, () -> countEvents("start_session") == 4);
        org.json.JSONArray events = receivedEvents();
        StringBuilder openTypes = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            if ("start_session".equals(events.getJSONObject(i).getString("event_name"))) openTypes.append(openType(events.getJSONObject(i))).append(' ');
        }
        // Only the first t2 link sets the open type; every later session opens as basic_open.
        assertEquals("string:first_open string:deeplink_open string:basic_open string:basic_open ", openTypes.toString());
        // None of these links produces a separate deeplink_open event.
        assertEquals(0, countEvents("deeplink_open"));
    }
}
