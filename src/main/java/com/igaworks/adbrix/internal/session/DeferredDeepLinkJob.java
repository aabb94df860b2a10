/*
 * Runs as a task that sends its DeferredDeepLinkEventRequest through a new HttpV1Client, then acts
 * as that request's callback. The reply must be a success with a non-empty JSON body that holds a
 * non-empty deeplink string; in every other case it logs and stops. If Adbrix reports launching
 * blocked, the link goes to the app's listener. Otherwise it becomes an ACTION_VIEW activity
 * started from the application context.
 */
package com.igaworks.adbrix.internal.session;

import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixDeferredDeepLinkListener;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.listener.ListenerHolder;
import com.igaworks.adbrix.internal.network.HttpV1Client;
import com.igaworks.adbrix.internal.network.RequestCallback;
import com.igaworks.adbrix.internal.request.DeferredDeepLinkEventRequest;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONException;

/**
 * Asks the back end for the deep link of the click that led to this install. The link is handed to
 * the app's listener when launching is blocked, else started as an ACTION_VIEW intent.
 */
public final class DeferredDeepLinkJob implements Runnable, RequestCallback {
    public final SessionManager sessionManager;
    public final DeferredDeepLinkEventRequest request;

    public DeferredDeepLinkJob(SessionManager sessionManager, DeferredDeepLinkEventRequest request) {
        this.sessionManager = sessionManager;
        this.request = request;
    }

    @Override
    public void run() {
        // Requires the session's client manager to be a ListenerHolder; any other type throws
        // ClassCastException here.
        ListenerHolder listenerHolder = (ListenerHolder) sessionManager.clientManager;
        // Starts at retry count 0, with this job as the callback.
        new HttpV1Client(sessionManager.executor, listenerHolder.listener).enqueue(request, this, 0);
    }

    @Override
    public void onResponse(Request request, HttpResponse response) {
        // Status is checked before content. For example, a 404, or a 200 with an empty body, is
        // logged with its code and dropped.
        if (!response.isSuccess() || StringUtils.isEmpty(response.body)) {
            Adbrix.getInstance().getLogger().w("DeferredDeepLinkJob", "deferred deep link request failed: " + response.code, false);
            return;
        }

        String deepLink;
        try {
            // A missing deeplink key yields null instead of throwing, and the empty check below
            // catches it. Malformed JSON goes to the catch.
            deepLink = new BaseJSONObject(response.body).optString("deeplink", null);
        } catch (JSONException e) {
            Adbrix.getInstance().getLogger().w("DeferredDeepLinkJob", e, false);
            return;
        }
        if (StringUtils.isEmpty(deepLink)) {
            Adbrix.getInstance().getLogger().i("DeferredDeepLinkJob", "no deferred deep link", false);
            return;
        }

        Adbrix adbrix = Adbrix.getInstance();
        if (adbrix.isDeferredDeepLinkLaunchBlocked()) {
            AdbrixDeferredDeepLinkListener listener = adbrix.getDeepLinkListener();
            // With launching blocked and no listener registered, the link is dropped without a
            // log.
            if (listener != null) listener.onReceiveDeferredDeepLink(deepLink);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // startActivity from a context that is not an activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sessionManager.applicationContext.startActivity(intent);
    }
}
