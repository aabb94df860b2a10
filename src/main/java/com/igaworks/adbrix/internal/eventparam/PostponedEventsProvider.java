/*
 * Collects events that have not been sent yet. Every row of the Events table becomes a JSON event
 * object. Then every batch waiting in the event handler's pending queue is drained and appended
 * after those rows. The handler supplies both the DAO (its database helper and param parser) and
 * the queue. A call therefore empties the in-memory queue, while the database rows are only read
 * here. The result lists database rows first, then queued events in the order the queue hands them
 * out.
 */
package com.igaworks.adbrix.internal.eventparam;

import android.database.Cursor;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.events.EventsDao;
import com.igaworks.adbrix.internal.json.BaseJSONArray;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostponedEventsProvider {
    public final EventHandler eventHandler;
    public final Logger logger;

    public PostponedEventsProvider(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Builds the combined list in two passes: first the cursor rows into a plain JSONArray, then,
     * unless both sources are empty, those rows plus every polled batch into the returned
     * BaseJSONArray.
     */
    public final BaseJSONArray getPostponedEvents() {
        final BaseJSONArray res = new BaseJSONArray();
        final EventsDao eventsDao = eventHandler.eventsDao;
        // read all stored events and map each row to the payload format
        final Cursor cursor = eventsDao.dbHelper.getReadableDatabase()
                .query("Events",
                new String[]{"last_firstopen_id", "last_deeplink_id", "last_open_id", "prev_id", "event_datetime",
                "event_group", "event_name", "param", "items", "session_interval", "session_length", "log_id",
                "session_id", "user_snapshot_id", "user_properties"}, null, null, null, null, null);
        final JSONArray eventsInDB = new JSONArray();
        // Each row produces exactly one event object, even when filling it fails part way.
        while (cursor.moveToNext()) {
            final BaseJSONObject event = new BaseJSONObject();
            try {
                event.put("last_firstopen_id", cursor.getString(cursor.getColumnIndexOrThrow("last_firstopen_id")));
                event.put("last_deeplink_id", cursor.getString(cursor.getColumnIndexOrThrow("last_deeplink_id")));
                event.put("last_open_id", cursor.getString(cursor.getColumnIndexOrThrow("last_open_id")));
                event.put("prev_id", cursor.getString(cursor.getColumnIndexOrThrow("prev_id")));
                event.put("event_datetime", cursor.getString(cursor.getColumnIndexOrThrow("event_datetime")));
                // The stored column is event_group, but the payload key is just "group".
                event.put("group", cursor.getString(cursor.getColumnIndexOrThrow("event_group")));
                event.put("event_name", cursor.getString(cursor.getColumnIndexOrThrow("event_name")));
                // The param value is rebuilt by the DAO from two columns together, the raw params
                // and the items.
                event.put("param",
                        eventsDao.parseEvent(cursor.getString(cursor.getColumnIndexOrThrow("param")),
                        cursor.getString(cursor.getColumnIndexOrThrow("items"))));
                event.put("session_interval", cursor.getLong(cursor.getColumnIndexOrThrow("session_interval")));
                event.put("session_length", cursor.getLong(cursor.getColumnIndexOrThrow("session_length")));
                event.put("log_id", cursor.getString(cursor.getColumnIndexOrThrow("log_id")));
                event.put("session_id", cursor.getString(cursor.getColumnIndexOrThrow("session_id")));
                // These four keys get fixed values that do not depend on the row. A null passed to
                // BaseJSONObject.put is stored as JSONObject.NULL, so location and
                // user_snapshot_id appear as explicit JSON nulls.
                event.put("location", null);
                event.put("user_snapshot_id", null);
                event.put("user_properties", new JSONObject());
                event.put("ci", new JSONObject());
            } catch (Exception e) {
                // A failing column read is only logged; the object keeps the keys set before the
                // failure and is still appended below.
                eventsDao.logger.w("EventsDao", e, true);
            }
            eventsInDB.put(event);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // The queued batches are taken whether or not the database had rows; the array is empty
        // only when both are.
        if (!StringUtils.isEmpty(eventsInDB) || !eventHandler.pendingQueue.isEmpty()) {
            for(int i = 0; i < eventsInDB.length(); i++) {
                res.put( eventsInDB.optJSONObject(i));
            }
            while (true) {
                // poll removes the batch, so queued events are handed out once. Every queued
                // element must be a JSONArray, or this cast throws.
                final JSONArray eventsInMemory = (JSONArray) eventHandler.pendingQueue.poll();
                if(eventsInMemory == null) { break; }
                for (int j = 0; j < eventsInMemory.length(); j++) {
                    res.put(eventsInMemory.optJSONObject(j));
                }
            }
        } else {
            // Reached only when the table had no rows and the queue was empty; an empty array is
            // returned.
            logger.e("PostponedEventsPropertyProvider", "postponedEvents is empty", true);
        }
        return res;
    }
}
