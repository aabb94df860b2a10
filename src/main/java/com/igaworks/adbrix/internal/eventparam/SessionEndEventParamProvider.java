/*
 * Session-end variant of the event payload. It reads the session id from a separate stored key and
 * reports the session length as the difference of two stored times.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.json.BaseJSONArray;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import java.util.Date;

public final class SessionEndEventParamProvider extends EventPropertyProvider {
    public SessionEndEventParamProvider(Date requestTime, String logId, AdEvent eventInfo, KeyValueStore preference) {
        super(requestTime, logId, eventInfo, preference);
    }

    @Override
    public final String getLastSessionId() {
        return ((PreferenceStore) preference).getString("U1RSSU5HX0xBU1RfRU5EX1NFU1NJT05fSUQ=");
    }

    @Override
    public final long getSessionLength() {
        // Both times default to 0 when missing. For example, end 5000 and start 2000 give 3000. A
        // missing start yields the whole end value, and a missing end gives a negative length.
        long endTime = PreferenceStore.preferences.getLong("TE9OR19MQVNUX09OX1BBVVNFX1RJTUU=", 0L);
        long startTime = PreferenceStore.preferences.getLong("TE9OR19MQVNUX1NFU1NJT05fU1RBUlRfVElNRQ==", 0L);
        long sessionLength = endTime - startTime;

        return sessionLength;
    }

    @Override
    public final BaseJSONArray buildEventPayload() {
        return super.buildEventPayload();
    }
}
