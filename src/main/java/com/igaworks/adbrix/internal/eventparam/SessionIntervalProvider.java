/*
 * Supplies the session interval for an event: the milliseconds since a timestamp kept in shared
 * preferences, or 0 when none is stored. Payload building is left to the parent.
 */
package com.igaworks.adbrix.internal.eventparam;

import com.igaworks.adbrix.internal.event.AdEvent;
import com.igaworks.adbrix.internal.json.BaseJSONArray;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;

import java.util.Date;

public final class SessionIntervalProvider extends EventPropertyProvider {
    public SessionIntervalProvider(Date eventTime, String logId, AdEvent adEvent, KeyValueStore store) {
        super(eventTime, logId, adEvent, store);

    }

    @Override
    public final long getSessionInterval() {
        long storedTime = PreferenceStore.preferences.getLong("TE9OR19MQVNUX09OX1BBVVNFX1RJTUU=", 0L);
        // 0 is both the missing-key default and a stored zero, and both mean no earlier time is
        // known. Example: a stored 1000 with the clock at 61000 gives 60000.
        if (storedTime == 0L) {
            return 0;
        }
        return (System.currentTimeMillis() - storedTime);
    }

    @Override
    public final BaseJSONArray buildEventPayload() {
        return super.buildEventPayload();
    }
}
