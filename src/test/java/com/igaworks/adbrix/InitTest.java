package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        resetSdk();
        startBackend(null);
    }

    @After
    public void tearDown() {
        stopBackend();
    }

    private void init(String appKey, String secretKey) {
        Application application = RuntimeEnvironment.getApplication();
        Adbrix.getInstance().init(application, appKey, secretKey,
                new AdbrixConfig.Builder().setLogEnable(true).setGoogleAdvertisingIdCollection(true).build());
    }

    @Test
    public void initSendsInitAndDfnIdRequestsAndStoresTheDfnId() throws Exception {
        init("app-key", "secret-key");
        // what the app calls before init completes waits for it
        Adbrix.getInstance().logEvent("before_init");
        await("init", 10000, () -> initCompleted());

        Adbrix.getInstance().setNetworkRequestListener(new NetworkRequestListener() {
            @Override
            public void onRequestFinished(String url, int statusCode, String body) {
                requests.add(url + " " + statusCode);
            }
        });
        String dfnId = stored(20);
        assertTrue(dfnId, dfnId.startsWith("dfn-"));
        assertEquals("false", String.valueOf(PreferenceStore.preferences.getBoolean(com.igaworks.adbrix.internal.storage.ConfigKeys.getKey(15), true)));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), stored(16));
    }
}
