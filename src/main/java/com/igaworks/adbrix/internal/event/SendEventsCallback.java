/*
 * Handles the response to a postponed-events upload. On failure, it writes the request's evts back
 * into the Events table, then moves every batch queued during the upload into the table. After
 * each response it clears sendingPostponed so the next upload can start.
 */
package com.igaworks.adbrix.internal.event;

import com.igaworks.adbrix.internal.body.RequestBody;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.network.RequestCallback;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONArray;

public final class SendEventsCallback implements RequestCallback {
    public final EventHandler handler;
    public final int eventsLength;
    public final int payloadSize;

    public SendEventsCallback(EventHandler eventHandler, int eventsLength, int payloadSize) {
        this.handler = eventHandler;
        this.eventsLength = eventsLength;
        this.payloadSize = payloadSize;
    }

    @Override
    public final void onResponse(Request request, HttpResponse response) {
        handler.logger.i("EventHandler", StringUtils.concat("sendEvents. lengths: ", eventsLength), false);
        // A successful response only clears the flag; queued batches stay in pendingQueue for the
        // next upload.
        if (!response.isSuccess()) {
            if (413 == response.code) {
                handler.logger.w("EventHandler", StringUtils.concat("Payload is too big to send. size: ", StringUtils.formatBytes(payloadSize)), false);
            }

            if (request == null) {
                handler.logger.w("EventHandler", "request is null", false);
            } else {
                RequestBody requestBody = request.getBody();
                if (requestBody == null) {
                    handler.logger.w("EventHandler", "request body is null", false);
                } else {
                    // These are the events that sendPostponedEvents removed from the table before
                    // enqueueing, so they are written back for a later attempt.
                    JSONArray events = requestBody.json.optJSONArray("evts");
                    handler.logger.w("EventHandler", "saving failed events. size: " + events.length(), false);
                    if (!StringUtils.isEmpty(events)) {
                        handler.eventsDao.insertEvents(events);
                    }
                }
            }

            while (true) {
                JSONArray eventsQueue = (JSONArray) handler.pendingQueue.poll();
                if (eventsQueue == null) {
                    break;
                }

                handler.eventsDao.insertEvents(eventsQueue);
            }
        }

        // Cleared last, after the failed and queued batches are in the table, so an upload started
        // afterwards finds them there.
        handler.sendingPostponed.set(false);
    }
}
