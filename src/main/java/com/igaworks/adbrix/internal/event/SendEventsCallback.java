package com.igaworks.adbrix.internal.event;

import com.igaworks.adbrix.internal.body.RequestBody;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.network.RequestCallback;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONArray;

/**
 * Handles the reply to a batch upload. The database rows were deleted before sending, so on
 * failure the batch has to be written back here.
 */
public final class SendEventsCallback implements RequestCallback {
    public final EventHandler handler;
    public final int eventsLength;
    public final int payloadSize;

    public SendEventsCallback(EventHandler eventHandler, int i, int i2) {
        super();
        this.handler = eventHandler;
        this.eventsLength = i;
        this.payloadSize = i2;
    }

    @Override
    public final void onResponse(Request request, HttpResponse icResponse) {
        Logger logger = handler.logger;
        logger.i("EventHandler", StringUtils.concat("sendEvents. lengths: ", Integer.valueOf(this.eventsLength)), false);
        // On success nothing is written back.
        if (!icResponse.isSuccess()) {
            int i = icResponse.code;
            if (413 == i) {
                Logger logger2 = this.handler.logger;
                logger2.w("EventHandler", StringUtils.concat("Payload is too big to send. size: ", StringUtils.formatBytes(payloadSize)), false);
            }

            EventHandler eventHandler = handler;
            if (request == null) {
                eventHandler.logger.w("EventHandler", "request is null", false);
            } else {
                RequestBody requestBody = request.getBody();
                if (requestBody == null) {
                    eventHandler.logger.w("EventHandler", "request body is null", false);
                } else {
                    // The failed batch returns to the database, so the next flush retries it.
                    JSONArray jSONArray = requestBody.json.optJSONArray("evts");
                    Logger logger3 = eventHandler.logger;
                    StringBuilder builder3 = new StringBuilder();
                    builder3.append("saving failed events. size: ");
                    builder3.append(jSONArray.length());
                    logger3.w("EventHandler", builder3.toString(), false);
                    if (!StringUtils.isEmpty(jSONArray)) {
                        eventHandler.eventsDao.insertEvents(jSONArray);
                    }
                }
            }

            // Batches that arrived in memory while this upload was in flight are moved into the
            // database.
            while (true) {
                JSONArray eventsQueue = (JSONArray) handler.pendingQueue.poll();
                if (eventsQueue == null) {
                    break;
                }

                handler.eventsDao.insertEvents(eventsQueue);
            }
        }

        // Cleared after both success and failure, so the next receiveEvents call or timer tick can
        // start a new upload.
        handler.sendingPostponed.set(false);
    }
}
