/*
 * Tests that events logged while the SDK is disabled are dropped rather than stored, that enabling
 * it again sends a new /init request and resumes uploads, and that enable and disable calls made
 * before init take effect once init completes. Each test resets the singleton SDK and starts a
 * fresh stub backend in setUp, and stops that backend in tearDown.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnableDisableTest {
    @Before
    public void setUp() throws Exception {
        resetSdk();
        startBackend(null);
    }

    @After
    public void tearDown() {
        stopBackend();
    }

    @Test
    public void eventsAreDroppedWhileDisabledAndSentAfterEnable() throws Exception {
        initAndWait(null);
        // The listener is called from the SDK's network work, so the list is synchronized; it
        // keeps each finished request's URL so the test can wait for the /init call.
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        Adbrix.getInstance().setNetworkRequestListener(new NetworkRequestListener() {
            @Override
            public void onRequestFinished(String url, int statusCode, String body) {
                requests.add(url);
            }
        });
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Waiting for start_session means the first upload is finished before disabling, so the
        // later counts start from a known state.
        await("start_session", 10000, () -> countEvents("start_session") == 1);

        Adbrix.getInstance().disableSDK();
        Adbrix.getInstance().logEvent("while_disabled");
        activity.pause();
        // drainWorker lets the queued logEvent and pause work finish first; zero stored rows then
        // shows the disabled event was dropped, not kept for later.
        drainWorker();
        assertEquals(0, storedRows());

        Adbrix.getInstance().enableSDK();
        // The base URL is the system property that startBackend set, so this matches the init
        // request sent after enableSDK.
        await("init after enable", 10000, () -> requests.contains(System.getProperty("adbrix.server.url") + "/init"));
        Adbrix.getInstance().logEvent("after_enable");
        // Resuming and pausing sends the app to the background again, which is what triggers the
        // upload of after_enable.
        activity.resume().pause();
        await("after_enable", 10000, () -> countEvents("after_enable") == 1);
        assertEquals(0, countEvents("while_disabled"));
    }

    @Test
    public void callsBeforeInitRunInOrderOnceItCompletes() throws Exception {
        // Both calls come before init; afterwards the boolean under config key 4 must be true, the
        // state the later disableSDK call leaves, which shows the calls ran in order.
        Adbrix.getInstance().enableSDK();
        Adbrix.getInstance().disableSDK();
        initAndWait(null);
        drainWorker();
        assertTrue(PreferenceStore.preferences.getBoolean(ConfigKeys.getKey(4), false));
    }
}
