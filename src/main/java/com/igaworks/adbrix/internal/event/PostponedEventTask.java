/*
 * A TimerTask that, on each tick, flushes the handler's stored events through flushPostponedEvents
 * unless sending has been disabled.
 */
package com.igaworks.adbrix.internal.event;

import java.util.TimerTask;

public final class PostponedEventTask extends TimerTask {
    public final EventHandler eventHandler;

    public PostponedEventTask(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public final void run() {
        if (eventHandler.sendingEnabled) {
            eventHandler.logger.v("EventHandler", "checking postponed events...", true);
            eventHandler.flushPostponedEvents();
        }
    }
}
