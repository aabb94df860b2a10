/*
 * Tests SDK init: what it stores from the backend's init answer, that an empty app key or a null
 * secret key is rejected with an error log, that a new app key clears stored events and keys, and
 * that init still completes when the backend cannot be reached. init passes a config with verbose
 * logging and advertising ID collection on, and tests poll the isInitCompleted flag through await.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.util.Log;

import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Before
    public void setUp() throws Exception {
        resetSdk();
    }

    @After
    public void tearDown() {
        stopBackend();
    }

    private static void init(String appKey, String secretKey) {
        Application application = RuntimeEnvironment.getApplication();
        Adbrix.getInstance().init(application, appKey, secretKey,
                new AdbrixConfig.Builder().setLogEnable(true).setLogLevel(Log.VERBOSE).setGoogleAdvertisingIdCollection(true).build());
    }

    @Test
    public void initStoresTheServerConfigAndTheDfnId() throws Exception {
        startBackend(configFile("{\"max_property_keys\": 7, \"blocked_events\": [\"custom:x\"], \"pause\": false}"));
        init("app-key", "secret-key");
        await("init", 10000, () -> initCompleted());

        // The 7 comes from max_property_keys in the config file; key 9 holds the blocked event
        // list as JSON text.
        assertEquals(7L, PreferenceStore.preferences.getLong(ConfigKeys.getKey(7), 0L));
        assertEquals("[\"custom:x\"]", stored(9));
        assertTrue(stored(20).startsWith("dfn-"));
        // the advertising ID step ran: Play services are absent, so the ID is none and not opted out
        assertNull(stored(13));
        assertFalse(PreferenceStore.preferences.getBoolean(ConfigKeys.getKey(15), true));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), stored(16));
    }

    @Test
    public void anEmptyKeyLogsItsErrorAndStartsNothing() throws Exception {
        startBackend(null);
        init("", "secret-key");
        init("app-key", null);
        // There is no completion to wait for, so a fixed sleep gives any queued work time to run
        // before checking that nothing started.
        Thread.sleep(500);
        assertFalse(initCompleted());
        assertNull(sdkField("controller"));
        // One error log is expected for each rejected call.
        assertEquals(2, ShadowLog.getLogsForTag("Adbrix").stream().filter(log -> log.type == Log.ERROR).count());
    }

    @Test
    public void aNewAppKeyClearsTheStoredEventsAndTrackingKeys() throws Exception {
        startBackend(null);
        init("first-key", "secret-key");
        await("init", 10000, () -> initCompleted());
        Adbrix.getInstance().logEvent("stored");
        drainWorker();
        assertEquals(1, storedRows());
        String dfnId = stored(20);

        resetSdk();
        init("second-key", "secret-key");
        // Checked before waiting on init: the rows are already gone when the init call with the
        // new key returns.
        assertEquals(0, storedRows());
        await("init", 10000, () -> initCompleted());
        // The value under key 20 is made anew for the new app key.
        assertNotEquals(dfnId, stored(20));
    }

    @Test
    public void initCompletesWhenTheBackEndIsUnreachable() throws Exception {
        startBackend(null);
        stopBackend();
        init("app-key", "secret-key");
        await("init", 20000, () -> initCompleted());
        // With no answer from the backend nothing is stored under key 20, but init still
        // completes.
        assertNull(stored(20));
    }
}
