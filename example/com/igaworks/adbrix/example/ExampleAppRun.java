/*
 * Drives the SDK end to end under Robolectric. Because of @Config, Robolectric creates
 * ExampleApplication first, so init runs before the activity logs anything. The Activity logs two
 * custom events in onCreate, and the test then sends the activity to the background. It then polls
 * the back end's /events endpoint until the purchase event and a daily_first_open event both
 * appear, or 20 seconds pass. The back end's address comes from the adbrix.server.url system
 * property, the same one AdbrixProperties reads.
 */
package com.igaworks.adbrix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixConfig;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app's part, run under Robolectric: an Application that initialises the SDK and an Activity
 * that logs two events. It then prints what the back end (the stand-in in stubs/) received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleAppRun.ExampleApplication.class)
public class ExampleAppRun {
    public static class ExampleApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Turning logging on makes the SDK's log lines show in the test output; the other two
            // options stay at the unset marker.
            Adbrix.getInstance().init(this, "example-app-key", "example-secret-key",
                    new AdbrixConfig.Builder().setLogEnable(true).build());
        }
    }

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Adbrix.getInstance().logEvent("tutorial_complete", new JSONObject().put("step", 3));
                Adbrix.getInstance().logEvent("purchase", new JSONObject().put("item", "sword").put("price", 1200).put("first", true));
            } catch (Exception e) {
                // JSONObject.put declares a checked JSONException, which onCreate cannot throw, so
                // it is rethrown unchecked and fails the activity's creation.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so both logEvent calls have
        // been made by the time it returns.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // the app goes to the background: the stored events are uploaded
        activity.pause().stop();

        String url = System.getProperty("adbrix.server.url") + "/events";
        JSONArray events = new JSONArray();
        // Polls every 200 ms for up to 20 s; on timeout the loop just ends and whatever was
        // fetched last is printed. The sleep sits in the update clause, so it runs only when the
        // break was not taken.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // Runs the work posted to the paused Robolectric main looper, which would otherwise
            // never execute in this test.
            shadowOf(Looper.getMainLooper()).idle();
            try (InputStream in = new URL(url).openStream()) {
                events = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Both names must be present: purchase is the second event logged, and
            // daily_first_open comes from the session-start task.
            if (events.toString().contains("\"purchase\"") && events.toString().contains("\"daily_first_open\"")) break;
        }
        System.out.println("The back end received " + events.length() + " events:");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Each event must have group, event_name and param, or getString or getJSONObject
            // throws and the test fails.
            System.out.println("  " + event.getString("group") + ":" + event.getString("event_name") + " " + event.getJSONObject("param"));
        }
    }
}
