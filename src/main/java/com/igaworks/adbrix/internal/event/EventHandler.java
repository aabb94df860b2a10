/*
 * Buffers event batches in a local Events table and uploads them in bulk. receiveEvents decodes
 * each request body and stores its evts array. In the foreground it then calls sendPostponedEvents
 * once the table holds more than 30 rows or an immediate send is asked for. A daemon Timer started
 * by setForeground also flushes every 30 seconds through PostponedEventTask. The sendingPostponed
 * flag lets one upload run at a time: while it is set, new batches wait in pendingQueue instead of
 * the table, and SendEventsCallback clears it when the response arrives.
 */
package com.igaworks.adbrix.internal.event;

import android.database.Cursor;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.body.RequestBody;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.eventparam.CommonPropertyProvider;
import com.igaworks.adbrix.internal.eventparam.PostponedEventsProvider;
import com.igaworks.adbrix.internal.events.EventsDao;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.listener.Component;
import com.igaworks.adbrix.internal.listener.ListenerHolder;
import com.igaworks.adbrix.internal.network.HttpV1Client;
import com.igaworks.adbrix.internal.network.RequestPriority;
import com.igaworks.adbrix.internal.request.EventRequest;
import com.igaworks.adbrix.internal.request.PostponedRequest;
import com.igaworks.adbrix.internal.state.Stoppable;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.Encoder;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventHandler extends Stoppable {
    public Timer timer;
    /**
     * Gates only the timer's flushes; receiveEvents and flushPostponedEvents do not read it.
     */
    public boolean sendingEnabled;
    /**
     * Set from the moment an upload claims the send until SendEventsCallback handles the response.
     * storeEvents reads it to choose between the queue and the table.
     */
    public final AtomicBoolean sendingPostponed = new AtomicBoolean(false);
    /**
     * Holds JSONArray batches stored while an upload is in flight. A failed response drains them
     * into the table. A non-empty queue lets sendPostponedEvents run even when the table has no
     * rows.
     */
    public final ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
    public final EventsDao eventsDao;
    public final Dispatcher dispatcher;
    public final DeviceProfile deviceProfile;
    public final IdentityProvider deviceIdProvider;
    public final KeyValueStore store;
    public final Logger logger;
    public PostponedEventTask timerTask;
    public final Component component;

    /**
     * Serves as both the timer's first delay and its period.
     */
    public static final int POSTPONED_INTERVAL_MS = 30 * 1000;

    public EventHandler(KeyValueStore keyValueStore, EventsDao eventsDao, Dispatcher dispatcher,
                        Component component, DeviceProfile deviceProfile,
                        IdentityProvider deviceIdProvider) {
        super(keyValueStore);
        store = keyValueStore;
        this.eventsDao = eventsDao;
        this.dispatcher = dispatcher;
        this.component = component;
        this.deviceProfile = deviceProfile;
        this.deviceIdProvider = deviceIdProvider;
        logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Synchronized so that the store, count and send steps of concurrent calls do not interleave.
     * sendNow asks for an immediate send; savePrevId allows eventId to be saved.
     */
    public final synchronized void receiveEvents(EventRequest eventRequest, String eventId,
                                                 Date date, boolean sendNow, boolean savePrevId) {
        if (!isStopped()) {
            RequestBody requestBody = eventRequest.getBody();
            if (requestBody == null) {
                logger.w("EventHandler", "request body is null", false);
                return;
            }

            eventRequest.setEventDate(date);
            // When the body is flagged encoded, its JSON text goes through Encoder.encode before
            // the evts array is read from it.
            String json = requestBody.encoded ? Encoder.encode(requestBody.json.toString()) : requestBody.json.toString();
            try {
                JSONArray events = new BaseJSONObject(json).optJSONArray("evts");
                if (StringUtils.isEmpty(events)) {
                    logger.e("EventHandler", "events is null or empty", false);
                    return;
                }

                storeEvents(eventId, events, savePrevId);
                // Rows are counted after the store, so with sendingPostponed unset the count
                // includes this batch. While an upload is in flight, the batch sits in
                // pendingQueue and is not counted.
                Cursor query = eventsDao.dbHelper.getReadableDatabase().query("Events", new String[]{"ID"}, null, null, null, null, null);
                int count = query.getCount();
                if (!query.isClosed()) {
                    query.close();
                }

                // A send happens only in the foreground, and only when there are more than 30 rows
                // or sendNow is set.
                if (shouldSend(count, sendNow)) {
                    sendPostponedEvents(date, count);
                }

            } catch (JSONException e) {
                logger.w("EventHandler", e, true);
            }
        }
    }

    /**
     * Called by the timer task. Unlike receiveEvents, it sends without the foreground or row-count
     * check, though sendPostponedEvents still skips when nothing is stored or an upload is in
     * flight.
     */
    public final void flushPostponedEvents() {
        Cursor query = eventsDao.dbHelper.getReadableDatabase().query("Events", new String[]{"ID"}, null, null, null, null, null);
        int count = query.getCount();
        if (!query.isClosed()) {
            query.close();
        }

        sendPostponedEvents(new Date(System.currentTimeMillis()), count);
    }

    /**
     * Sending is disabled first, so a timer task that is already running skips its flush. The
     * timer reference is copied and then re-checked inside its own lock, so two concurrent stops
     * cancel and purge it once and leave it null.
     */
    public final void stop() {
        setSendingEnabled(false);
        PostponedEventTask postponedEventTask = this.timerTask;
        if (postponedEventTask != null) {
            postponedEventTask.cancel();
            this.timerTask = null;
        }

        Timer timer = this.timer;
        if (timer != null) {
            synchronized (timer) {
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer.purge();
                    this.timer = null;
                }
            }
        }
    }

    /**
     * In the foreground, sending is enabled and the timer flushes the stored events every
     * POSTPONED_INTERVAL_MS; in the background both stop.
     */
    public final void setForeground(boolean foreground) {
        if (!foreground) {
            stop();
            return;
        }

        setSendingEnabled(true);
        // Locked on this so that concurrent calls create a single timer. The task first runs 30 s
        // after creation and then every 30 s.
        synchronized (this) {
            if (this.timer == null) {
                // The timer thread is a daemon, so it does not keep the process alive.
                this.timer = new Timer("adbrix-events", true);
                this.timerTask = new PostponedEventTask(this);
                this.timer.schedule(this.timerTask, POSTPONED_INTERVAL_MS, POSTPONED_INTERVAL_MS);
            }
        }
    }

    public final void setSendingEnabled(boolean enabled) {
        sendingEnabled = enabled;
        if (enabled) {
            logger.i("EventHandler", "sendingEventTask is started", true);
        } else {
            logger.i("EventHandler", "sendingEventTask is stopped", true);
        }
    }

    public final void storeEvents(String eventId, JSONArray events, boolean savePrevId) {
        int size = StringUtils.byteLength(events.toString());
        int length = events.length();
        // While an upload is in flight the batch goes to the queue. This keeps it out of the table
        // that sendPostponedEvents clears before enqueueing.
        if (sendingPostponed.get()) {
            pendingQueue.add(events);
            logger.v("EventHandler", "events are saved in queue", true);
        } else {
            eventsDao.insertEvents(events);
            logger.v("EventHandler", "events are saved in database", true);
        }

        // eventId is saved only when it is non-empty and savePrevId is true. commit() writes
        // synchronously.
        if (!StringUtils.isEmpty(eventId) && savePrevId) {
            ((PreferenceStore) store).putString("U1RSSU5HX1BSRVZfSUQ=", eventId);
            PreferenceStore.preferences.edit().commit();
        }

        logger.i("EventHandler", StringUtils.concat("events are saved. size: ", StringUtils.formatBytes(size), " lengths: ", length), false);
    }

    /**
     * rowCount is the stored row count. Nothing is sent when both the database and the queue are
     * empty, or while another upload is in flight.
     */
    public final void sendPostponedEvents(Date date, int rowCount) {
        if (rowCount == 0 && pendingQueue.isEmpty()) {
            logger.v("EventHandler", "postponedEvents is empty", true);
        } else if (!sendingPostponed.compareAndSet(false, true)) {
            // Set in the same step as the check, before the request is built, so other callers,
            // the timer's among them, back off and queue their events.
            logger.v("EventHandler", "sending postponedEvents...", true);
        } else {
            ListenerHolder listenerHolder = (ListenerHolder) component;
            HttpV1Client client = new HttpV1Client(dispatcher, listenerHolder.listener);
            // The upload uses low priority both for the first try and for retries.
            client.priority = client.retryPriority = RequestPriority.LOW;

            PostponedRequest postponedRequest = new PostponedRequest(this, store, deviceProfile,
                    deviceIdProvider);

            // If building common or evts throws, the error is logged and the request goes out with
            // whatever was put before the failure.
            BaseJSONObject properties = new BaseJSONObject();
            CommonPropertyProvider commonPropertyProvider = new CommonPropertyProvider(date,
                    postponedRequest.keyValueStore, postponedRequest.deviceProfile, postponedRequest.deviceIdProvider);
            PostponedEventsProvider postponedEventsProvider = new PostponedEventsProvider(postponedRequest.eventHandler);
            try {
                properties.put("common", commonPropertyProvider.buildRequestInfo());
                properties.put("evts", postponedEventsProvider.getPostponedEvents());
            } catch (JSONException e) {
                postponedRequest.logger.w("SendPostponedEventRequest", e, true);
            }

            RequestBody requestBody = postponedRequest.body;
            requestBody.json = properties;
            requestBody.encoded = true;
            postponedRequest.setEventDate(date);

            // The size is measured on the same text form the body's encoded flag selects. It
            // reaches the callback only for the log line written on a 413 response.
            int payloadSize = StringUtils.byteLength(requestBody.encoded ? Encoder.encode(requestBody.json.toString()) : requestBody.json.toString());

            // The table is cleared after the body is built and before the request is enqueued. If
            // the response fails, SendEventsCallback writes the request's evts back into the
            // table.
            eventsDao.deleteAllEvents();
            logger.v("EventHandler", "postponed events are clear", true);
            // rowCount goes to the callback for its log line only.
            client.enqueue(postponedRequest, new SendEventsCallback(this, rowCount, payloadSize), 0);
        }
    }

    public final boolean shouldSend(int rowCount, boolean sendNow) {
        boolean send = false;
        // In the background nothing is sent here, even with sendNow set, and the rows wait for a
        // later foreground send.
        if (!Adbrix.getInstance().isInForeground()) {
            return false;
        }

        // The threshold is strict: 31 rows trigger a send, while 30 wait unless sendNow is set.
        if (rowCount > 30) {
            logger.v("EventHandler", StringUtils.concat("Sending because the number of events exceeded a certain amount. length: ", rowCount), false);
            send = true;
        } else if (sendNow) {
            logger.v("EventHandler", "Sending this event immediately.", false);
            send = true;
        }

        return send;
    }
}
