/*
 * Owns the SDK's collaborators and turns each dispatched Task into work on the DelayedExecutor's
 * single thread, so tasks run one at a time in dispatch order. runTask picks the work by task
 * type: the init request, a session start with the daily-first-open step, a session pause, event
 * logging, and switching the SDK off or on again through a stored flag. Init is a chain: the INIT
 * answer goes to runInit, which stores the server config and hands on to the advertising ID or
 * install referrer step. Most shared state lives in the preference store, which the event and
 * request objects here are also given.
 */
package com.igaworks.adbrix.internal.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.callback.FinishedCallback;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.device.AdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.GoogleAdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.InstallReferrerProvider;
import com.igaworks.adbrix.internal.device.PlayInstallReferrerProvider;
import com.igaworks.adbrix.internal.device.StoreHolder;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.DelayedTask;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.eventparam.DefaultEventParamProvider;
import com.igaworks.adbrix.internal.eventparam.LoginEventParamProvider;
import com.igaworks.adbrix.internal.eventparam.LogoutEventParamProvider;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.json.JSONWrapper;
import com.igaworks.adbrix.internal.listener.Component;
import com.igaworks.adbrix.internal.listener.ListenerHolder;
import com.igaworks.adbrix.internal.network.HttpV1Client;
import com.igaworks.adbrix.internal.network.RequestCallback;
import com.igaworks.adbrix.internal.request.CommonRequest;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.state.Stoppable;
import com.igaworks.adbrix.internal.storage.ConfigKeys;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the tasks that Adbrix dispatches, in order, on the executor.
 */
public final class DefaultController extends Stoppable implements Controller {
    private static final String TAG = "DefaultController";

    public final Context context;
    public final Dispatcher executor;
    public final KeyValueStore preference;
    public final Component clientManager;
    public final DeviceProfile deviceInfo;
    public final UserPropertyProvider userPropertyProvider;
    public final IdentityProvider identityProvider;
    public final InstallReferrerProvider installReferrerProvider;
    public final AdvertisingIdProvider advertisingIdProvider;
    public final SessionManager sessionManager;
    public final EventHandler eventManager;
    public final StoreHolder remoteConfigs;
    public final Logger logger;
    public boolean initialized;

    public DefaultController(Context context, Dispatcher executor, KeyValueStore preference, Component clientManager,
                             DeviceProfile deviceInfo, UserPropertyProvider userPropertyProvider,
                             IdentityProvider identityProvider, InstallReferrerProvider installReferrerProvider,
                             AdvertisingIdProvider advertisingIdProvider, SessionManager sessionManager,
                             EventHandler eventManager, StoreHolder remoteConfigs) {
        super(preference);
        this.context = context;
        this.executor = executor;
        this.preference = preference;
        this.clientManager = clientManager;
        this.deviceInfo = deviceInfo;
        this.userPropertyProvider = userPropertyProvider;
        this.identityProvider = identityProvider;
        this.installReferrerProvider = installReferrerProvider;
        this.advertisingIdProvider = advertisingIdProvider;
        this.sessionManager = sessionManager;
        this.eventManager = eventManager;
        this.remoteConfigs = remoteConfigs;
        // Read once from the Adbrix singleton; a logger swapped in later is not seen by this
        // controller.
        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * FLUSH_JOB_QUEUE copies the queued tasks before it returns, since the caller clears the queue
     * right after, and dispatches each in order. Every other task runs on the executor.
     */
    public void dispatch(final Task task) {
        logger.v(TAG, "dispatch " + task, true);
        // A type 1 task carries its queued tasks in args[0]. The recursion keeps their original
        // order and flattens a nested type 1 task the same way.
        if (task.type == 1) {
            List<?> tasks = new ArrayList<Object>((List<?>) task.args[0]);
            for (Object queued : tasks) {
                dispatch((Task) queued);
            }
            return;
        }

        // The cast ties this controller to DelayedExecutor; holding its lock here uses the same
        // lock as its synchronized start and schedule.
        DelayedExecutor delayedExecutor = (DelayedExecutor) executor;
        synchronized (delayedExecutor) {
            delayedExecutor.schedule(new DelayedTask(new Runnable() {
                @Override
                public void run() {
                    runTask(task);
                }
            }), 0L);
        }
    }

    private void runTask(Task task) {
        // Types with no case here, such as 6 to 8, are silently ignored.
        switch (task.type) {
            case 2:
                sendRequest(CommonRequest.INIT, new InitCallback(this, (FinishedCallback) task.args[0]));
                break;
            case 3:
                sessionManager.startSession((Activity) task.args[0], (Intent) task.args[1]);
                // Runs inline on the worker thread, after startSession and before any later task.
                new DailyFirstOpenRunnable(this).run();
                break;
            case 4:
                sessionManager.pauseSession();
                // Also runs inline, so it finishes before the next dispatched task starts.
                new ControllerRunnable(this).run();
                break;
            case 5:
                logEvent((String) task.args[0], (JSONObject) task.args[1]);
                break;
            case 9:
                ((PreferenceStore) preference).putBoolean(ConfigKeys.getKey(4), true);
                // Type 9 stores the flag as true before stopping the event manager. Type 10 stores
                // it as false and re-sends INIT, with EnableCallback handling the answer.
                eventManager.stop();
                break;
            case 10:
                ((PreferenceStore) preference).putBoolean(ConfigKeys.getKey(4), false);
                sendRequest(CommonRequest.INIT, new EnableCallback(this));
                break;
        }
    }

    /**
     * Chooses a param provider by the event name and builds the params. An event that config
     * blocks or sampling rejects returns without any request; any other event goes to the event
     * manager as an EventRequest.
     */
    private void logEvent(String name, JSONObject properties) {
        DefaultEventParamProvider paramProvider;
        // Login and logout properties are wrapped with JSONWrapper, while every other event passes
        // the raw JSONObject.
        if ("abx:login".equals(name)) {
            paramProvider = new LoginEventParamProvider(preference, JSONWrapper.wrap(properties));
        } else if ("abx:logout".equals(name)) {
            paramProvider = new LogoutEventParamProvider(preference, JSONWrapper.wrap(properties), userPropertyProvider);
        } else {
            paramProvider = new DefaultEventParamProvider(preference, properties);
        }

        AdEvent event = new AdEvent(name, paramProvider.buildParams(), preference);
        // A blocked event returns here, before any EventRequest is built.
        if (event.isBlockedByConfig(preference) || event.isSamplingBlocked(preference)) return;

        // Taken on the worker thread when the task runs, not when the app called logEvent, so time
        // spent in the queue moves the timestamp later.
        Date now = new Date(System.currentTimeMillis());
        EventRequest request = new EventRequest(event, preference, deviceInfo, userPropertyProvider, identityProvider);
        // receiveEvents dates the request, which builds its body
        eventManager.receiveEvents(request, request.eventId, now, false, true);
    }

    private void sendRequest(String path, RequestCallback callback) {
        CommonRequest request = new CommonRequest(path, preference, deviceInfo, identityProvider);
        // Each call builds a new HttpV1Client around the shared executor and the ListenerHolder's
        // listener, so every request sent here reports to that same listener.
        new HttpV1Client(executor, ((ListenerHolder) clientManager).listener).enqueue(request, callback, 0);
    }

    /**
     * Stores the server config of a successful answer, then goes on to the advertising ID step (when
     * collected) or the install referrer step, success or not.
     */
    public static void runInit(DefaultController controller, Request request, HttpResponse response, FinishedCallback callback) {
        // A failed or empty answer skips storing but not the next step, so init goes on with
        // whatever config was stored before.
        if (response.isSuccess() && !StringUtils.isEmpty(response.body)) {
            try {
                // A body with no config object gives null, which storeConfig ignores.
                storeConfig((PreferenceStore) controller.preference, new BaseJSONObject(response.body).optJSONObject("config"));
            } catch (JSONException e) {
                // A JSON error is only logged; keys written before the failing one stay stored.
                controller.logger.w(TAG, e, true);
            }
        }

        // Exactly one of the two next steps starts here, and each is handed the original callback.
        if (Adbrix.getInstance().isCollectGoogleAdvertisingId()) {
            ((GoogleAdvertisingIdProvider) controller.advertisingIdProvider).scheduleIdentityFetch(new InitHolder(controller, callback));
        } else {
            ((PlayInstallReferrerProvider) controller.installReferrerProvider).refreshReferrer(new PostFinishedListener(controller, callback));
        }
    }

    private static void storeConfig(PreferenceStore store, JSONObject config) throws JSONException {
        // Only keys present in config are written, so an absent key keeps its earlier value.
        // Example: with {"pause": true, "all_stop": "x"}, pause is stored, then getBoolean throws
        // on all_stop and runInit logs the error.
        if (config == null) return;
        if (config.has("max_property_keys")) store.putLong(ConfigKeys.getKey(7), config.getLong("max_property_keys"));
        if (config.has("event_sampling")) store.putJsonObject(ConfigKeys.getKey(8), config.optJSONObject("event_sampling"));
        // Unlike the other keys, this array goes to putJsonArray with no key argument.
        if (config.has("blocked_events")) store.putJsonArray(config.optJSONArray("blocked_events"));
        if (config.has("pause")) store.putBoolean(ConfigKeys.getKey(5), config.getBoolean("pause"));
        if (config.has("all_stop")) store.putBoolean(ConfigKeys.getKey(6), config.getBoolean("all_stop"));
    }

    /**
     * Fetches the dfn id, then goes on with next.
     */
    public static void runStep(DefaultController controller, FinishedCallback next) {
        // next is handed to GetDfnIdCallback rather than called here.
        controller.sendRequest(CommonRequest.DFN_ID, new GetDfnIdCallback(controller, next));
    }

    public void setAdvertisingId(String advertisingId, Boolean limitAdTracking) {
        // A null or empty ID leaves the stored one in place, while the limit-ad-tracking flag is
        // written on every call.
        if (!StringUtils.isEmpty(advertisingId)) {
            ((PreferenceStore) preference).putString(ConfigKeys.getKey(13), advertisingId);
        }
        ((PreferenceStore) preference).putBoolean(ConfigKeys.getKey(15), limitAdTracking);
    }
}
