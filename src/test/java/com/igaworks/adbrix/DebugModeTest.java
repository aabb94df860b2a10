/*
 * Robolectric tests that switch on debug mode through a DEBUG_MODE_AUTHORIZATION extra on the
 * intent that launches an activity. Each test begins with a reset SDK, a running backend and a
 * finished init. The accepted key is HashUtils.hash of the package name plus the current minute's
 * hash code, together with the activity's canonical name plus app-key. With that key, debug mode
 * holds and comes back after a reset and a new init. A wrong key leaves the logger, the stored
 * preference and the debug-only log line unchanged.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.igaworks.adbrix.internal.crypto.HashUtils;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {
    public static class AppActivity extends Activity {
    }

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

    private static void openWithKey(String key) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("DEBUG_MODE_AUTHORIZATION", key);
        // setup drives the activity through create, start and resume, so the SDK sees a launch
        // carrying this intent.
        Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    private static boolean debugLinePrinted() {
        // Used as evidence that debug-only logging is active: the test expects this EventHandler
        // line after an event only when debug mode is on.
        return ShadowLog.getLogsForTag("EventHandler").stream().anyMatch(log -> log.msg.equals("events are saved in database"));
    }

    @Test
    public void theDerivedKeyTurnsDebugModeOnForThisAndTheNextInit() throws Exception {
        // the key is the current minute's: not at a minute's very end
        while (System.currentTimeMillis() % 60000 > 57000) Thread.sleep(500);
        // Twelve digits from year to minute; the String hashCode of that text, not the text
        // itself, is appended to the package name.
        String minute = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date());
        openWithKey(HashUtils.hash(RuntimeEnvironment.getApplication().getPackageName() + minute.hashCode(),
                AppActivity.class.getCanonicalName() + "app-key"));
        assertTrue(Adbrix.getInstance().getLogger().isDebugMode());
        Adbrix.getInstance().logEvent("debugged");
        drainWorker();
        assertTrue(debugLinePrinted());

        // Debug mode reads false right after the reset, so its return after init shows it was kept
        // across inits.
        resetSdk();
        assertFalse(Adbrix.getInstance().getLogger().isDebugMode());
        initAndWait(null);
        assertTrue(Adbrix.getInstance().getLogger().isDebugMode());
    }

    @Test
    public void aWrongKeyChangesNothing() throws Exception {
        openWithKey("wrong");
        Adbrix.getInstance().logEvent("not_debugged");
        drainWorker();
        assertFalse(Adbrix.getInstance().getLogger().isDebugMode());
        // Nothing was stored under this preference key either.
        assertFalse(PreferenceStore.preferences.getBoolean(ConfigKeys.getKey(2), false));
        assertFalse(debugLinePrinted());
    }
}
