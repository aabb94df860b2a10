/*
 * Builds the per-event payload as a one-element JSON array. The event object combines stored id
 * references from the preference store, the AdEvent category, name and properties, the log id and
 * the formatted request time. Session id, session interval and session length come from
 * overridable methods. SessionEndEventParamProvider replaces two of these to read a different
 * stored session id and to compute a length from stored times; here both numeric values are 0.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.json.BaseJSONArray;
import com.igaworks.adbrix.internal.json.BaseJSONObject;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPropertyProvider {

    public final KeyValueStore preference;
    public final Logger logger;
    public final Date requestTime;
    /**
     * Written as log_id, which the Events table declares NOT NULL, so an event without one is
     * skipped when EventsDao inserts it.
     */
    public final String logId;
    public final AdEvent eventInfo;

    public EventPropertyProvider(Date requestTime, String logId, AdEvent eventInfo, KeyValueStore preference) {
        this.requestTime = requestTime;
        this.logId = logId;
        this.eventInfo = eventInfo;
        this.preference = preference;

        logger = Adbrix.getInstance().getLogger();
    }


    public String getLastSessionId() {
        return ((PreferenceStore) preference).getString("U1RSSU5HX0xBU1RfU1RBUlRfU0VTU0lPTl9JRA==");
    }

    public BaseJSONArray buildEventPayload() {
        BaseJSONArray events = new BaseJSONArray();
        BaseJSONObject event = new BaseJSONObject();

        // Uses the same pattern as the request envelope, so event_datetime and request_datetime
        // match when built from the same Date.
        String eventDateString = DateUtils.getDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(requestTime);
        try {
            event.put("last_firstopen_id", ((PreferenceStore) preference).getString("U1RSSU5HX0xBU1RfRklSU1RfT1BFTl9JRA=="));
            event.put("last_deeplink_id", ((PreferenceStore) preference).getString("U1RSSU5HX0xBU1RfREVFUExJTktfSUQ="));
            event.put("last_open_id", ((PreferenceStore) preference).getString("U1RSSU5HX0xBU1RfT1BFTl9JRA=="));
            event.put("prev_id", ((PreferenceStore) preference).getString("U1RSSU5HX1BSRVZfSUQ="));
            event.put("event_datetime", eventDateString);
            event.put("group", eventInfo.category);
            event.put("event_name", eventInfo.name);
            event.put("param", eventInfo.properties);
            // These values go through overridable methods, so a subclass changes them without
            // touching this builder.
            event.put("session_interval", getSessionInterval());
            event.put("session_length", getSessionLength());
            event.put("log_id", logId);
            event.put("session_id", getLastSessionId());
            event.put("location", null);
            event.put("user_snapshot_id", null);
            event.put("user_properties", new JSONObject());
            event.put("ci", new JSONObject());

        } catch (JSONException e) {
            logger.w("EvtsPropertyProvider", e, true);
        }

        // The event is added even after a failed put, so the array always holds exactly one
        // object.
        events.put(event);
        return events;
    }

    /**
     * Fixed at 0 in this class; SessionEndEventParamProvider leaves it at 0 as well.
     */
    public long getSessionInterval() {
        return 0;
    }

    public long getSessionLength() {
        return 0;
    }
}
