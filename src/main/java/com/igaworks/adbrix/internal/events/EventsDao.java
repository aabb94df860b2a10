/*
 * Stores event payloads as rows of the Events SQLite table and turns stored row text back into
 * JSON. insertEvents flattens each event object of the shape built by EventPropertyProvider into
 * one row, moving the abx:items array out of param into its own items column. parseEvent parses a
 * row's event text and attaches the items text under abx:items on the top-level object.
 * deleteAllEvents empties the table. Rows are inserted one at a time with no enclosing
 * transaction, so earlier events in a batch stay stored if a later one fails.
 */
package com.igaworks.adbrix.internal.events;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.json.BaseJSONArray;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.json.JSONWrapper;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventsDao {
    public final SQLiteOpenHelper dbHelper;
    public final Logger logger;

    public EventsDao(EventsSqliteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        logger = Adbrix.getInstance().getLogger();
    }

    /**
     * events must not be null, since its length is read for the log line before the loop.
     */
    public final void insertEvents(JSONArray events) {
        logger.d("EventsDao", StringUtils.join("insertEvents. length: ", events.length()), true);

        for (int i = 0; i < events.length(); i++) {
            //-- json object
            JSONObject json = events.optJSONObject(i);

            //-- validation
            if (StringUtils.isEmpty(json)) {
                // optJSONObject gives null for elements that are not objects, so strings, numbers
                // or nulls in the array are skipped with a warning instead of stopping the batch.
                logger.w("EventsDao", "event is null or empty", true);
                continue;
            }

            //-- wrap
            BaseJSONObject event = JSONWrapper.wrap(json);

            //-- do insert
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLiteOpenHelper caches the open database, so fetching it for each event reuses the
            // same connection.
            ContentValues values = new ContentValues();

            //-- param
            String eventName = event.optString("event_name", null);
            String eventDatetime = event.optString("event_datetime", null);

            //-- set

            values.put("last_firstopen_id", event.optString("last_firstopen_id", null));
            // The null fallback makes absent keys SQL NULL rather than empty strings.
            values.put("last_deeplink_id", event.optString("last_deeplink_id", null));
            values.put("last_open_id", event.optString("last_open_id", null));
            values.put("prev_id", event.optString("prev_id", null));

            values.put("event_datetime", eventDatetime);
            values.put("event_group", event.optString("group", null));
            values.put("event_name", eventName);
            //--param
            JSONObject param = event.optJSONObject("param");
            BaseJSONObject newParam = new BaseJSONObject();
            if (StringUtils.isEmpty(param)) {
                // An empty or missing param stores {} and leaves the items column NULL.
                values.put("param", newParam.toString()); //-- {} object
            } else {
                try {
                    Iterator<String> keys = param.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        //-- skip abx:items
                        if ("abx:items".equals(key)) {
                            // Items are kept out of param so they can go in their own column. For
                            // example, param {a:1, abx:items:[...]} stores param {a:1} and items
                            // [...].
                            continue;
                        }
                        //-- copy param entry
                        newParam.put(key, param.get(key));
                    }
                } catch (Exception e) {
                    // A failure partway through the copy stores only the entries copied so far;
                    // items is still written.
                    Adbrix.getInstance().getLogger().w("EventsDao", e, true);
                }
                values.put("param", newParam.toString());
                //--items
                JSONArray items = param.optJSONArray("abx:items");
                // An empty items array is stored as NULL rather than [].
                values.put("items", StringUtils.isEmpty(items) ? null : items.toString());
            }

            // optLong gives 0 for a missing key. The column has TEXT affinity, so SQLite keeps the
            // number as text.
            values.put("session_interval", event.optLong("session_interval"));
            values.put("session_length", event.optLong("session_length"));
            values.put("log_id", event.optString("log_id", null));
            values.put("session_id", event.optString("session_id", null));
            values.put("user_snapshot_id", event.optString("user_snapshot_id", null));

            String user_properties = null;
            // Read from the raw json rather than the wrapped copy. An empty user_properties
            // object, as EventPropertyProvider always builds, is stored as NULL rather than {}.
            if (!StringUtils.isEmpty(json) && !StringUtils.isEmpty(json.optJSONObject("user_properties")))
                user_properties = json.optJSONObject("user_properties").toString();
            values.put("user_properties", user_properties);

            //-- insert
            long result = db.insertWithOnConflict("Events", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // CONFLICT_IGNORE makes a constraint violation, such as a missing log_id against the
            // NOT NULL column, skip the row instead of throwing; the -1 check logs it.
            if (result == -1) {
                logger.w("EventsDao", StringUtils.join("Insert event is failed. name: ", eventName, ", when: ", eventDatetime), true);
            }
        }
    }

    public final void deleteAllEvents() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Passing no where clause removes every row in the table.
        int deletedRows = db.delete("Events", null, null);
        logger.d("EventsDao", StringUtils.join("All events are deleted. deletedRowCount: ", deletedRows), true);
    }

    /**
     * An empty eventPayload gives null, and an empty or unparsable itemsPayload gives the parsed
     * event without abx:items. Items go on the top level: eventPayload {"a":1} with itemsPayload
     * [{"b":2}] gives {"a":1,"abx:items":[{"b":2}]}.
     */
    public final BaseJSONObject parseEvent(String eventPayload, String itemsPayload) {
        //-- validation
        if (StringUtils.isEmpty(eventPayload)) return null;

        BaseJSONObject json = null;
        //-- eventPayload
        try {
            json = new BaseJSONObject(eventPayload);
        } catch (JSONException e) {
            logger.w("EventsDao", e, true);
        }
        //-- empty param
        if (StringUtils.isEmpty(itemsPayload)) return json;
        //-- itemsPayload param
        BaseJSONArray items = null;
        try {
            items = new BaseJSONArray(itemsPayload);
        } catch (JSONException e) {
            logger.w("EventsDao", e, true);
        }
        //-- empty param
        if (StringUtils.isEmpty(items)) return json;
        try {
            json.put("abx:items", items);
        } catch (JSONException e) {
            logger.w("EventsDao", e, true);
        }
        return json;
    }
}
