/*
 * Robolectric tests of the deferred deep link on a first open. Each test resets the SDK, starts a
 * backend, and fakes the Play Store's install referrer service with a referrer carrying abx_tid
 * click42. The shared helper runs init, opens an activity, waits for the session start and past
 * the delayed link request, then scans started activities for an ACTION_VIEW. The tests check four
 * outcomes: a matching click launches its link, a blocked launch goes to the listener, a click for
 * another tid launches nothing, and init survives a referrer that fails or cannot be decoded.
 */
package com.igaworks.adbrix;

import static com.igaworks.adbrix.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeepLinkTest {
    /**
     * A custom-scheme link used both in the back end's reply and as the expected intent data.
     */
    private static final String LINK = "myapp://products/42";

    @Before
    public void setUp() throws Exception {
        resetSdk();
        startBackend(null);
        // Installed before any init so the first referrer read succeeds; one test replaces it with
        // a failing stub.
        installPlayStoreWithReferrer("abx_tid=click42&utm_source=ad");
    }

    @After
    public void tearDown() {
        stopBackend();
    }

    /** Stands in for the Play Store's install referrer service; with no referrer, reading it fails. */
    private static void installPlayStoreWithReferrer(final String referrer) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.setLongVersionCode(90000000L);
        shadowOf(application.getPackageManager()).installPackage(playStore);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // Registers the service component and an intent filter for the bind action, so a bind with
        // that action resolves to the fake service.
        shadowOf(application.getPackageManager()).addOrUpdateService(new android.content.pm.ServiceInfo() {{
            packageName = service.getPackageName();
            name = service.getClassName();
        }});
        shadowOf(application.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to that component returns this stub. Each call builds a fresh bundle with the
        // referrer and two fixed timestamps, or throws RemoteException when the referrer is null.
        shadowOf(application).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                if (referrer == null) throw new RemoteException("referrer service failed");
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });
    }

    private static Intent firstOpenAndNextStartedActivity() throws Exception {
        initAndWait(null);
        // The referrer's abx_tid, click42, must already be stored under 47 once init returns.
        assertEquals("click42", stored(47));
        Robolectric.buildActivity(Activity.class).setup();
        // Waits up to 10000 ms for exactly one start_session event.
        await("first_open", 10000, () -> countEvents("start_session") == 1);
        // the deferred deep link is asked for one second after the first open
        Thread.sleep(1500);
        // Lets the worker finish, so the callback's startActivity has run before the scan.
        drainWorker();
        Intent started;
        // Pops started activities in order and skips any that are not ACTION_VIEW, so an earlier
        // launch does not hide the deep link. It returns null once the queue is empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) return started;
        }
        return null;
    }

    @Test
    public void firstOpenLaunchesTheDeepLinkOfTheInstallClick() throws Exception {
        // Sets the fake back end's reply for POST /clicks, naming click42, the tid the referrer
        // carries.
        http("POST", "/clicks", "{\"abx_tid\": \"click42\", \"deeplink\": \"" + LINK + "\"}");
        Intent started = firstOpenAndNextStartedActivity();
        assertNotNull(started);
        assertEquals(LINK, started.getDataString());
        // The install click's tid also reaches the session start event's parameters, with a
        // string: type prefix.
        assertEquals("string:click42", lastEvent("start_session").getJSONObject("param").getString("abx:click_adkey"));
    }

    @Test
    public void blockedLaunchHandsTheDeepLinkToTheListener() throws Exception {
        http("POST", "/clicks", "{\"abx_tid\": \"click42\", \"deeplink\": \"" + LINK + "\"}");
        final List<String> received = new ArrayList<>();
        // Registered before the first open, so launching is already blocked when the link reply
        // arrives.
        Adbrix.getInstance().blockDeferredDeepLinkLaunch(new AdbrixDeferredDeepLinkListener() {
            @Override
            public void onReceiveDeferredDeepLink(String deepLink) {
                received.add(deepLink);
            }
        });
        // Launching is blocked, so no ACTION_VIEW starts, and the listener receives the link
        // exactly once.
        assertNull(firstOpenAndNextStartedActivity());
        assertEquals(List.of(LINK), received);
    }

    @Test
    public void noMatchingClickLaunchesNothing() throws Exception {
        http("POST", "/clicks", "{\"abx_tid\": \"other\", \"deeplink\": \"" + LINK + "\"}");
        // The reply names a tid other than the referrer's click42, so no ACTION_VIEW is expected.
        assertNull(firstOpenAndNextStartedActivity());
    }

    @Test
    public void initGoesOnWhenTheReferrerCannotBeRead() throws Exception {
        // Replaces the working stub from setUp with one that throws RemoteException on every call.
        installPlayStoreWithReferrer(null);
        initAndWait(null);
        // A referrer that cannot be read leaves nothing under 40, yet init still completes.
        assertNull(stored(40));
    }

    @Test
    public void initGoesOnWhenTheReferrerCannotBeDecoded() throws Exception {
        // "%of" is not a valid percent escape, since o is not a hex digit, so URL decoding of this
        // referrer fails.
        installPlayStoreWithReferrer("utm_source=ad&utm_content=50%off");
        initAndWait(null);
        // The raw referrer text is still stored under 40. It carries no abx_tid, so nothing is
        // expected under 47.
        assertEquals("utm_source=ad&utm_content=50%off", stored(40));
        assertNull(stored(47));
    }
}
