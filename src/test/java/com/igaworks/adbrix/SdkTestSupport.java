/*
 * Static helpers shared by the Robolectric SDK tests. They start, stop and query the StubBackend,
 * reset the Adbrix singleton by reflection, read its private fields, and synchronize with the
 * SDK's DelayedExecutor worker and the main looper. Tests call resetSdk, startBackend and
 * initAndWait in that order, then drive activities and use drainWorker or await before asserting.
 * backend holds the server most recently started and is shared by every test in the JVM.
 */
package com.igaworks.adbrix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import static org.junit.Assert.assertTrue;

import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.DelayedTask;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.session.SessionTimeoutJob;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.StubBackend;

/**
 * Starts the back end's stand-in, gives each test a new SDK and waits on the SDK's worker thread.
 */
final class SdkTestSupport {
    /**
     * Replaced by each startBackend call; stopBackend stops whichever server it holds.
     */
    static HttpServer backend;

    static String startBackend(String configPath) throws Exception {
        // Port 0 asks for any free port; the restart in EventsTest passes a fixed one instead.
        return startBackend(0, configPath);
    }

    static String startBackend(int port, String configPath) throws Exception {
        backend = StubBackend.start(port, configPath);
        String url = "http://127.0.0.1:" + backend.getAddress().getPort();
        // The SDK and http() both take the base URL from this property, so it must be set before
        // init.
        System.setProperty("adbrix.server.url", url);
        return url;
    }

    static void stopBackend() {
        if (backend != null) backend.stop(0);
    }

    /** The singleton lives on in the test JVM: its state is set back to that of a new one. */
    static void resetSdk() throws Exception {
        Adbrix adbrix = Adbrix.getInstance();
        for (Field field : Adbrix.class.getDeclaredFields()) {
            // Static fields, the logger and the executor are kept, so the worker thread carries
            // over between tests.
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("logger") || field.getName().equals("executor")) continue;
            field.setAccessible(true);
            // Final fields cannot be reassigned, so they are cast to List and emptied in place;
            // booleans become false and all other fields null.
            if (Modifier.isFinal(field.getModifiers())) ((List<?>) field.get(adbrix)).clear();
            else if (field.getType() == boolean.class) field.setBoolean(adbrix, false);
            else field.set(adbrix, null);
        }
        // Nulling the preferences makes the next init load them again.
        PreferenceStore.preferences = null;
        ((AdbrixLogger) adbrix.getLogger()).debugMode = false;
    }

    static Object sdkField(String name) throws Exception {
        Field field = Adbrix.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Adbrix.getInstance());
    }

    /** Init against the stand-in, with logs on, and wait until it completes. */
    static void initAndWait(AdbrixConfig config) throws Exception {
        Adbrix.getInstance().init(RuntimeEnvironment.getApplication(), "app-key", "secret-key",
                config != null ? config : new AdbrixConfig.Builder().setLogEnable(true).build());
        await("init", 15000, () -> initCompleted());
    }

    /**
     * The session timeout as SessionManager schedules it after the last pause, run now on the
     * SDK's worker with the session started over a minute ago.
     */
    static void runSessionTimeout() throws Exception {
        // The pause time defaults to the value stored under config key 25.
        runSessionTimeout(PreferenceStore.preferences.getLong(ConfigKeys.getKey(25), 0L));
    }

    static void runSessionTimeout(long pauseTime) throws Exception {
        // commit writes the value synchronously, so it is in place before the job is scheduled;
        // 61000 ms puts the session start more than a minute back.
        PreferenceStore.preferences.edit().putLong(ConfigKeys.getKey(26), System.currentTimeMillis() - 61000L).commit();
        SessionManager sessionManager = (SessionManager) sdkField("sessionManager");
        ((DelayedExecutor) Adbrix.getInstance().getExecutor()).schedule(new DelayedTask(new SessionTimeoutJob(sessionManager, new Date(pauseTime))), 0L);
    }

    /** Waits until everything scheduled on the SDK's worker so far has run. */
    static void drainWorker() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        ((DelayedExecutor) Adbrix.getInstance().getExecutor()).schedule(new DelayedTask(latch::countDown), 0L);
        // The 20 s bound turns a stuck worker into a failed assertion; idling the main looper then
        // runs anything the worker posted to it.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a config file for the stand-in's init answer. */
    static String configFile(String json) throws Exception {
        // The temp file is deleted when the JVM exits.
        java.io.File file = java.io.File.createTempFile("config", ".json");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    static int storedRows() throws Exception {
        EventHandler handler = (EventHandler) sdkField("eventHandler");
        // Counts every row of the Events table through the handler's DAO; try-with-resources
        // closes the cursor.
        try (android.database.Cursor cursor = handler.eventsDao.dbHelper.getReadableDatabase().query("Events", null, null, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    static boolean initCompleted() throws Exception {
        Field field = Adbrix.class.getDeclaredField("isInitCompleted");
        field.setAccessible(true);
        return field.getBoolean(Adbrix.getInstance());
    }

    static String stored(int configKey) {
        // Returns null when nothing is stored under that key.
        return PreferenceStore.preferences.getString(ConfigKeys.getKey(configKey), null);
    }

    /** Idles the main looper and polls until the condition holds, failing after timeoutMs. */
    static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check lets main-thread work posted by the SDK run before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Polls every 50 ms, so a condition is seen at most about 50 ms after it holds.
            Thread.sleep(50);
        }
    }

    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("adbrix.server.url") + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read in that case.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The events the stand-in received, oldest first. */
    static JSONArray receivedEvents() throws Exception {
        return new JSONArray(http("GET", "/events", null));
    }

    static int countEvents(String name) throws Exception {
        JSONArray events = receivedEvents();
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            // optString gives "" for an event without event_name, so such events never match.
            if (name.equals(events.getJSONObject(i).optString("event_name"))) count++;
        }
        return count;
    }

    static JSONObject lastEvent(String name) throws Exception {
        JSONArray events = receivedEvents();
        // Scanning from the end returns the most recent match; null is returned when none matches.
        for (int i = events.length() - 1; i >= 0; i--) {
            if (name.equals(events.getJSONObject(i).optString("event_name"))) return events.getJSONObject(i);
        }
        return null;
    }
}
