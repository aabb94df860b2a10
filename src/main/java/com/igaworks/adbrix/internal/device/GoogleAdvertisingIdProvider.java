/*
 * Starts the advertising ID lookup asynchronously. scheduleIdentityFetch wraps an
 * AdvertisingIdTask in a DelayedTask and queues it on the dispatcher. That task reads this
 * provider's context and logger fields when it runs.
 */
package com.igaworks.adbrix.internal.device;

import android.content.Context;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.controller.InitHolder;
import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.DelayedTask;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.support.logger.Logger;

/**
 * Requires the dispatcher to be a DelayedExecutor, or the cast in scheduleIdentityFetch throws
 * ClassCastException.
 */
public final class GoogleAdvertisingIdProvider implements AdvertisingIdProvider {

    public final Context context;
    public final Dispatcher dispatcher;
    public final Logger logger;

    public GoogleAdvertisingIdProvider(Context context, Dispatcher dispatcher) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.logger = Adbrix.getInstance().getLogger();
    }

    public final void scheduleIdentityFetch(InitHolder holder) {
        DelayedTask task = new DelayedTask(new AdvertisingIdTask(this, holder));
        DelayedExecutor dispatcher = (DelayedExecutor) this.dispatcher;
        // Scheduling happens while holding the executor's monitor, the same pattern
        // PlayInstallReferrerProvider.refreshReferrer uses.
        synchronized (dispatcher) {
            dispatcher.schedule(task, 0L);
        }
    }
}
